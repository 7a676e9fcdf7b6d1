/*
 * Keeps the application context and at most one live toast. Each show cancels the previous toast,
 * so messages replace each other rather than queue.
 */
package com.common.commontool.widget;

import android.content.Context;
import android.widget.Toast;

/** One reusable short toast: a new text replaces the one showing. */
public class CustomToast {

    private static CustomToast instance;
    private final Context context;
    private Toast toast;

    public CustomToast(Context context) {
        this.context = context.getApplicationContext();
    }

    public static CustomToast getInstance(Context context) {
        // The instance is created on first use. Later calls ignore their context and reuse this
        // instance.
        if (instance == null) {
            instance = new CustomToast(context);
        }
        return instance;
    }

    public void show(int resId) {
        show(context.getString(resId));
    }

    public void show(String text) {
        cancel();
        toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    public void cancel() {
        if (toast != null) {
            toast.cancel();
        }
    }
}
