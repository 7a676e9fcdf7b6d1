package com.common.commontool.permisssion;

/**
 * Called by {@link PermissionActivity} when a permission was denied and the system advises
 * explaining why it is needed. The handler ends with activity.requestAgain() or
 * activity.notifyDenied().
 */
public interface RationaleHandler {
    void showRationale(PermissionActivity activity);
}
