/*
 * Receives the storage permission result for UpdateDialog: a grant starts the download with the
 * package info held statically in UpdateDialog, and a refusal shows a toast through the dialog's
 * toast.
 */
package com.mimelor.xiaoyustory.widget;

import com.common.commontool.permisssion.PermissionResultCallback;
import com.mimelor.xiaoyustory.R;

final class UpdatePermissionCallback implements PermissionResultCallback {
    final UpdateDialog outer;

    UpdatePermissionCallback(UpdateDialog outer) {
        this.outer = outer;
    }

    @Override
    public void onSuccess() {
        outer.startDownload(UpdateDialog.upgradeInfo);
    }

    @Override
    public void onFailure() {
        outer.toast.show(R.string.permission_message_permission_failed);
    }
}
