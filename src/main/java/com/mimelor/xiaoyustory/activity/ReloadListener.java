/*
 * Handles taps on a LoadSir state view of PoetryActivity. Only while the error view is shown does
 * a tap switch to the loading view and request the program list again; taps on any other view do
 * nothing.
 */
package com.mimelor.xiaoyustory.activity;

import android.view.View;

import com.mimelor.xiaoyustory.loadviewcallback.ErrorCallback;
import com.mimelor.xiaoyustory.loadviewcallback.LoadingCallback;
import com.kingja.loadsir.callback.Callback;

final class ReloadListener implements Callback.OnReloadListener {
    final PoetryActivity activity;

    ReloadListener(PoetryActivity poetryActivity) {
        activity = poetryActivity;
    }

    @Override
    public final void onReload(View view) {
        if (ErrorCallback.class.equals(activity.loadService.getCurrentCallback())) {
            activity.loadService.showCallback(LoadingCallback.class);
            activity.requestProgramList();
        }
    }
}
