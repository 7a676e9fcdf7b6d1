package com.common.commontool.permisssion;

/**
 * The onGranted / onDenied form of {@link PermissionResultCallback}.
 */
public interface PermissionCallback extends PermissionResultCallback {
    void onGranted();

    void onDenied();

    @Override
    default void onSuccess() {
        onGranted();
    }

    @Override
    default void onFailure() {
        onDenied();
    }
}
