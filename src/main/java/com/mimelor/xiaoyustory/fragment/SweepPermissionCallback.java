/*
 * Receives ConvertFragment's permission result: the scanner opens when the permissions are
 * granted, and otherwise a short toast appears.
 */
package com.mimelor.xiaoyustory.fragment;

import android.widget.Toast;

import com.common.commontool.permisssion.PermissionResultCallback;

final class SweepPermissionCallback implements PermissionResultCallback {
    final ConvertFragment fragment;

    SweepPermissionCallback(ConvertFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess () {
        fragment.openSweepCode();
    }

    @Override
    public final void onFailure() {
        Toast.makeText(fragment.getActivity(), "申请多个权限失败", Toast.LENGTH_SHORT).show();
    }
}
