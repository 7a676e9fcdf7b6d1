/*
 * Shows the rationale dialog for a runtime permission request started by PhoneLoginFragment, with
 * focus on the yes choice. It attaches PermissionDialogListener so that cancelling the dialog
 * counts as a denial.
 */
package com.mimelor.xiaoyustory.fragment;

import com.common.commontool.permisssion.PermissionActivity;
import com.common.commontool.permisssion.PermissionDialog;
import com.common.commontool.permisssion.RationaleHandler;

final class PermissionRequestCallback implements RationaleHandler {
    final PhoneLoginFragment fragment;

    PermissionRequestCallback(PhoneLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void showRationale(PermissionActivity activity) {
        PermissionDialog dialog = new PermissionDialog(activity);
        dialog.setFocus(PermissionDialog.FOCUS_DIR.FOCUS_YES);
        dialog.show();
        dialog.cancelCallback = new PermissionDialogListener(this, activity);
    }
}
