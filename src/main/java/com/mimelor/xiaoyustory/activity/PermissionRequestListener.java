/*
 * Rationale step of the storage permission request started in PoetryActivity.onDownloadClick. When
 * the library calls for a rationale, a dialog with focus on its yes button is shown, and its
 * confirm action repeats the permission request.
 */
package com.mimelor.xiaoyustory.activity;

import com.common.commontool.permisssion.PermissionActivity;
import com.common.commontool.permisssion.PermissionDialog;
import com.common.commontool.permisssion.RationaleListener;

final class PermissionRequestListener implements RationaleListener {
    final PoetryActivity activity;

    PermissionRequestListener(PoetryActivity poetryActivity) {
        activity = poetryActivity;
    }

    @Override
    public final void onRationale(PermissionActivity permissionactivity) {
        PermissionDialog permissiondialog = new PermissionDialog(permissionactivity);
        permissiondialog.setFocus(PermissionDialog.FOCUS_DIR.FOCUS_YES);
        permissiondialog.show();
        permissiondialog.confirmListener = new PermissionDialogListener(this, permissionactivity);
    }
}
