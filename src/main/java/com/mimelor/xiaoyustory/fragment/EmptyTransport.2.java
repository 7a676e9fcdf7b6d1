package com.mimelor.xiaoyustory.fragment;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;
import com.kingja.loadsir.core.Transport;

final class EmptyTransport implements Transport {
    final NotificationFragment fragment;

    EmptyTransport(NotificationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void order(Context context, View view) {
        //动态更改空状态文字
        TextView textView = (TextView) view.findViewById(R.id.tv_empty);
        textView.setText(R.string.notification_empty_result);
    }
}
