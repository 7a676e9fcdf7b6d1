/*
 * Runs the fragment's anonymous login once READ_PHONE_STATE is granted; a denial does nothing, and
 * the user stays on the login screen.
 */
package com.mimelor.xiaoyustory.fragment;

import com.common.commontool.permisssion.PermissionResultCallback;

final class PhonePermissionCallback implements PermissionResultCallback {
    final PhoneLoginFragment fragment;

    PhonePermissionCallback(PhoneLoginFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess() {
        fragment.anonymousLogin();
    }

    @Override
    public final void onFailure() {
    }
}
