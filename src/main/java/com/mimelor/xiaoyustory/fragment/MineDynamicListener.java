/*
 * Passes CommentFragment's page-request outcome to its handler. Success becomes message 101
 * carrying the response text, and an error reopens load-more and becomes message 99.
 */
package com.mimelor.xiaoyustory.fragment;

import android.os.Message;

import com.mimelor.retrofit.interfaces.Listener;

final class MineDynamicListener extends Listener {
    final CommentFragment fragment;

    MineDynamicListener(CommentFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(Object result) {
        // The cast relies on the request having asked for String.class.
        String resultStr = (String) result;
        if (fragment.presenter != null) {
            // Uses the handler's obtainMessage so the message comes from the shared pool.
            Message msg = fragment.presenter.handler.obtainMessage();
            msg.what = 101;
            msg.obj = resultStr;
            fragment.presenter.sendMessage(msg);
        }
    }

    @Override
    public final void onError(Throwable throwable) {
        super.onError(throwable);
        // Set here and again by message 99, so load-more is allowed even before the handler runs.
        fragment.canLoadMore = true;
        fragment.presenter.sendEmptyMessage(99);
    }
}
