/*
 * Receives the push history response for NotificationFragment and forwards it to the fragment's
 * handler: the body as message 99, a failure as message 97. Both outcomes first mark the fragment
 * loaded so pull-up loading is allowed. Nothing is sent once the handler has been nulled.
 */
package com.mimelor.xiaoyustory.fragment;

import android.os.Message;

import com.mimelor.retrofit.interfaces.Listener;

final class PushHistoryListener extends Listener<String> {
    final NotificationFragment fragment;

    PushHistoryListener(NotificationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(String result) {
        fragment.markLoaded();
        if (fragment.handler != null) {
            Message msg = fragment.handler.handler.obtainMessage();
            msg.what = 99;
            msg.obj = result;
            fragment.handler.sendMessage(msg);
        }
    }

    @Override
    public final void onError(Throwable throwable) {
        fragment.markLoaded();
        if (fragment.handler != null) {
            fragment.handler.sendEmptyMessage(97);
        }
    }
}
