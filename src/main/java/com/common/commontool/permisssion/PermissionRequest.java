/*
 * Builder-style request: the static factories bind it to a Context and the permission setters
 * store the array. request() then either answers at once or parks the request in the shared
 * pending slot and starts PermissionActivity, which takes and clears that slot and reports to the
 * stored callback. The nested interfaces offer other callback and rationale shapes over
 * PermissionCallback and RationaleHandler.
 */
package com.common.commontool.permisssion;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Runtime permission request: create(ctx).addPermissions(..).request(callback). When all the
 * permissions are already granted the callback succeeds at once; otherwise PermissionActivity asks
 * for them. with / permission / rationaleListener are the other names the callers use.
 */
public class PermissionRequest {

    public interface PermissionListener extends PermissionCallback {
    }

    public interface Rationale {
        void resume();
    }

    public interface RationaleListener extends RationaleHandler {
        void onShowRationale(Rationale rationale);

        @Override
        default void showRationale(PermissionActivity activity) {
            onShowRationale(activity);
        }
    }

    /** The request PermissionActivity serves (same process). */
    static PermissionRequest pending;

    private final Context context;
    String[] permissions;
    PermissionResultCallback callback;
    public RationaleHandler rationaleHandler;
    public RationaleHandler rationaleListener;

    private PermissionRequest(Context context) {
        this.context = context;
    }

    public static PermissionRequest create(Context context) {
        return new PermissionRequest(context);
    }

    public static PermissionRequest with(Context context) {
        return create(context);
    }

    public PermissionRequest addPermissions(String... permissions) {
        // The array is kept as given and replaces any earlier call's permissions. It must be set
        // before request(), whose loop reads it.
        this.permissions = permissions;
        return this;
    }

    public PermissionRequest permission(String... permissions) {
        return addPermissions(permissions);
    }

    public void request(PermissionResultCallback callback) {
        // The loop stops at the first permission that is not yet granted, but the activity then
        // asks for the whole array. An empty array goes straight to onSuccess.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                this.callback = callback;
                pending = this;
                // NEW_TASK lets a context that is not an activity, such as the application, start
                // the activity.
                context.startActivity(new Intent(context, PermissionActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return;
            }
        }
        callback.onSuccess();
    }
}
