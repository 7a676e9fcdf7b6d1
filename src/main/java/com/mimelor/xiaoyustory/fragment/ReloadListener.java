/*
 * Handles LoadSir's retry tap for either fragment, picked by which constructor set its field. A
 * retry acts only while the error layout is current: it shows the loading layout and restarts the
 * request with requestDynamics or loadPushList. Taps on any other layout do nothing.
 */
package com.mimelor.xiaoyustory.fragment;

import android.view.View;

import com.mimelor.xiaoyustory.loadviewcallback.ErrorCallback;
import com.mimelor.xiaoyustory.loadviewcallback.LoadingCallback;
import com.kingja.loadsir.callback.Callback;

final class ReloadListener implements Callback.OnReloadListener {
    final CommentFragment fragment;
    final NotificationFragment notificationFragment;

    ReloadListener(CommentFragment fragment) {
        this.fragment = fragment;
        this.notificationFragment = null;
    }

    ReloadListener(NotificationFragment fragment) {
        this.fragment = null;
        this.notificationFragment = fragment;
    }

    @Override
    public final void onReload(View view) {
        if (notificationFragment != null) {
            reload(notificationFragment);
            return;
        }
        if (ErrorCallback.class.equals(fragment.loadService.getCurrentCallback())) {
            fragment.loadService.showCallback(LoadingCallback.class);
            // The error layout appears only when no items are held, so this request starts at
            // offset 0.
            fragment.requestDynamics();
        }
    }

    private void reload(NotificationFragment fragment) {
        if (ErrorCallback.class.equals(fragment.loadService.getCurrentCallback())) {
            fragment.loadService.showCallback(LoadingCallback.class);
            fragment.loadPushList();
        }
    }
}
