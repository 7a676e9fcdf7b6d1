/*
 * Confirm handler for the rationale dialog that PermissionRequestListener shows. Pressing confirm
 * asks the permission library to repeat its pending request through the PermissionActivity this
 * listener was built with.
 */
package com.mimelor.xiaoyustory.activity;

import com.common.commontool.permisssion.PermissionActivity;
import com.common.commontool.permisssion.PermissionDialog;

final class PermissionDialogListener implements PermissionDialog.OnConfirmListener {
    final PermissionRequestListener outer;
    final PermissionActivity permissionActivity;

    PermissionDialogListener(PermissionRequestListener permissionrequestlistener, PermissionActivity permissionactivity) {
        outer = permissionrequestlistener;
        permissionActivity = permissionactivity;
    }

    @Override
    public final void onConfirm() {
        permissionActivity.requestAgain();
    }
}
