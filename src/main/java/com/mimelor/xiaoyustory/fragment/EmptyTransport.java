/*
 * Sets the empty layout's tv_empty text for whichever fragment it was built for: one constructor
 * sets the CommentFragment field and the other the NotificationFragment field, leaving the other
 * null. The non-null field picks the string.
 */
package com.mimelor.xiaoyustory.fragment;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;
import com.kingja.loadsir.core.Transport;

final class EmptyTransport implements Transport {
    final CommentFragment fragment;
    final NotificationFragment notificationFragment;

    EmptyTransport(CommentFragment fragment) {
        this.fragment = fragment;
        this.notificationFragment = null;
    }

    EmptyTransport(NotificationFragment fragment) {
        this.fragment = null;
        this.notificationFragment = fragment;
    }

    @Override
    public final void order(Context context, View view) {
        if (notificationFragment != null) {
            orderNotification(view);
            return;
        }
        // Reached only through the CommentFragment constructor, whose notificationFragment is
        // null.
        TextView emptyView = (TextView) view.findViewById(R.id.tv_empty);
        emptyView.setText(R.string.dynamic_empty_result);
    }

    private void orderNotification(View view) {
        //动态更改空状态文字
        TextView textView = (TextView) view.findViewById(R.id.tv_empty);
        textView.setText(R.string.notification_empty_result);
    }
}
