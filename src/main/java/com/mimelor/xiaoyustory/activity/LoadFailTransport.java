/*
 * Rewrites the text of the empty-state view that PoetryActivity registers with LoadSir, so an
 * empty program list shows the load_fail string in that view's tv_empty TextView.
 */
package com.mimelor.xiaoyustory.activity;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;
import com.kingja.loadsir.core.Transport;

final class LoadFailTransport implements Transport {
    final PoetryActivity activity;

    LoadFailTransport(PoetryActivity poetryActivity) {
        activity = poetryActivity;
    }

    @Override
    public final void order(Context context, View view) {
        ((TextView) view.findViewById(R.id.tv_empty)).setText(R.string.load_fail);
    }
}
