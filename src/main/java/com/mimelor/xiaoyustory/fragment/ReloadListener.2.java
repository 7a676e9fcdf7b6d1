package com.mimelor.xiaoyustory.fragment;

import android.view.View;

import com.mimelor.xiaoyustory.loadviewcallback.ErrorCallback;
import com.mimelor.xiaoyustory.loadviewcallback.LoadingCallback;
import com.kingja.loadsir.callback.Callback;

final class ReloadListener implements Callback.OnReloadListener {
    final NotificationFragment fragment;

    ReloadListener(NotificationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onReload(View view) {
        if (ErrorCallback.class.equals(fragment.loadService.getCurrentCallback())) {
            fragment.loadService.showCallback(LoadingCallback.class);
            fragment.loadPushList();
        }
    }
}
