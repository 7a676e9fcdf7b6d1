package com.common.commontool.permisssion;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;

/**
 * Transparent activity that asks for the pending {@link PermissionRequest}'s permissions, shows
 * its rationale when the system advises one, then reports the outcome and finishes.
 */
public class PermissionActivity extends Activity implements PermissionRequest.Rationale {
    private PermissionRequest request;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A screen made again (after a turn) keeps its request, and the system still answers the
        // question already asked.
        request = savedInstanceState != null ? (PermissionRequest) getLastNonConfigurationInstance() : PermissionRequest.pending;
        PermissionRequest.pending = null;
        if (savedInstanceState == null) {
            requestAgain();
        }
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        return request;
    }

    public void requestAgain() {
        ActivityCompat.requestPermissions(this, request.permissions, 1);
    }

    @Override
    public void resume() {
        requestAgain();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Empty results mean the request was interrupted: treated as a denial.
        boolean denied = grantResults.length == 0;
        boolean rationale = false;
        for (int i = 0; i < grantResults.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                denied = true;
                rationale |= ActivityCompat.shouldShowRequestPermissionRationale(this, permissions[i]);
            }
        }
        RationaleHandler handler = request.rationaleHandler != null ? request.rationaleHandler : request.rationaleListener;
        if (!denied) {
            request.callback.onSuccess();
            finish();
        } else if (rationale && handler != null) {
            handler.showRationale(this);
        } else {
            notifyDenied();
        }
    }

    public void notifyDenied() {
        request.callback.onFailure();
        finish();
    }
}
