/*
 * Reports cancellation of the permission rationale dialog to the PermissionActivity as a denial,
 * so the request ends without the permission.
 */
package com.mimelor.xiaoyustory.fragment;

import com.common.commontool.permisssion.PermissionActivity;
import com.common.commontool.permisssion.PermissionDialog;

final class PermissionDialogListener implements PermissionDialog.CancelCallback {
    final PermissionRequestCallback owner;
    final PermissionActivity activity;

    PermissionDialogListener(PermissionRequestCallback owner, PermissionActivity activity) {
        this.owner = owner;
        this.activity = activity;
    }

    @Override
    public final void onCancel() {
        activity.notifyDenied();
    }
}
