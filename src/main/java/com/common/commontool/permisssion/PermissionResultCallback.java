package com.common.commontool.permisssion;

/**
 * Outcome of a {@link PermissionRequest}: onSuccess when every permission is granted.
 */
public interface PermissionResultCallback {
    void onSuccess();

    void onFailure();
}
