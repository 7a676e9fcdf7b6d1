package com.mimelor.xiaoyustory.activity;

import com.common.commontool.permisssion.PermissionCallback;
import com.mimelor.xiaoyustory.R;

/**
 * Storage permission result: a grant downloads the program held in selectedProgram, and a denial
 * shows a toast and clears the row's downloading mark.
 */
final class PermissionResultListener implements PermissionCallback {
    final PoetryActivity activity;

    PermissionResultListener(PoetryActivity poetryActivity) {
        activity = poetryActivity;
    }

    @Override
    public final void onGranted() {
        activity.downloadProgram();
    }

    @Override
    public final void onDenied() {
        activity.toast.show(R.string.permission_message_permission_failed);
        activity.adapter.downloading = false;
        activity.adapter.notifyDataSetChanged();
    }
}
