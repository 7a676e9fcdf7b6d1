/*
 * Implement onRationale alone; the inherited default showRationale passes the activity on to it.
 */
package com.common.commontool.permisssion;

/**
 * The onRationale form of {@link RationaleHandler}.
 */
public interface RationaleListener extends RationaleHandler {
    void onRationale(PermissionActivity activity);

    @Override
    default void showRationale(PermissionActivity activity) {
        onRationale(activity);
    }
}
