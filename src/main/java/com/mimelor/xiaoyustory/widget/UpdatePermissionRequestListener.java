/*
 * Shows the rationale step of UpdateDialog's storage permission request as a PermissionDialog with
 * the yes choice focused; cancelling that dialog reports a denial through
 * UpdatePermissionDialogListener.
 */
package com.mimelor.xiaoyustory.widget;

import com.common.commontool.permisssion.PermissionActivity;
import com.common.commontool.permisssion.PermissionDialog;
import com.common.commontool.permisssion.RationaleHandler;

final class UpdatePermissionRequestListener implements RationaleHandler {
    final UpdateDialog outer;

    UpdatePermissionRequestListener(UpdateDialog outer) {
        this.outer = outer;
    }

    @Override
    public void showRationale(PermissionActivity act) {
        final PermissionDialog permissionDialog;
        permissionDialog = new PermissionDialog(act);
        permissionDialog.setFocus(PermissionDialog.FOCUS_DIR.FOCUS_YES);
        permissionDialog.show();
        // The cancel callback is attached right after show on the same thread, before any user
        // input can reach the dialog.
        permissionDialog.cancelCallback = new UpdatePermissionDialogListener(this, act);
    }
}
