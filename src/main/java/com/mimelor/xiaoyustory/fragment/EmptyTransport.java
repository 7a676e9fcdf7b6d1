package com.mimelor.xiaoyustory.fragment;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;
import com.kingja.loadsir.core.Transport;

/**
 * Sets the empty-state text when LoadSir shows EmptyCallback; the view must contain tv_empty.
 */
final class EmptyTransport implements Transport {
    final CommentFragment fragment;

    EmptyTransport(CommentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void order(Context context, View view) {
        TextView emptyView = (TextView) view.findViewById(R.id.tv_empty);
        emptyView.setText(R.string.dynamic_empty_result);
    }
}
