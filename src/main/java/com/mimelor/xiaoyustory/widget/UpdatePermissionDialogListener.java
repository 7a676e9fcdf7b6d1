/*
 * Passes a cancelled permission rationale dialog back to the permission flow: when the user
 * cancels, it calls notifyDenied on the PermissionActivity that was showing the rationale.
 */
package com.mimelor.xiaoyustory.widget;

import com.common.commontool.permisssion.PermissionActivity;
import com.common.commontool.permisssion.PermissionDialog;

final class UpdatePermissionDialogListener implements PermissionDialog.CancelCallback {
    final UpdatePermissionRequestListener outer;
    final PermissionActivity activity;

    UpdatePermissionDialogListener(UpdatePermissionRequestListener outer, PermissionActivity activity) {
        this.outer = outer;
        this.activity = activity;
    }

    @Override
    public void onCancel() {
        this.activity.notifyDenied();
    }
}
