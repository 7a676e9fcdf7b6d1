/*
 * Builds the dialog in code without a layout file: a padded message sits above a row of two
 * equal-width buttons. PermissionActivity passes itself in, and every click dismisses the dialog
 * before anything else runs, so a single click ends the dialog once and then hands control on.
 */
package com.common.commontool.permisssion;

import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Rationale dialog shown over {@link PermissionActivity}. Yes calls confirmListener (by default
 * the permissions are asked again), no calls cancelCallback (by default a denial is reported).
 */
public class PermissionDialog extends Dialog implements View.OnClickListener {

    public enum FOCUS_DIR {
        FOCUS_YES, FOCUS_NO
    }

    public interface CancelCallback {
        void onCancel();
    }

    public interface OnConfirmListener {
        void onConfirm();
    }

    public CancelCallback cancelCallback;
    public OnConfirmListener confirmListener;
    private final PermissionActivity activity;
    private final Button yesButton;
    private final Button noButton;

    public PermissionDialog(PermissionActivity activity) {
        super(activity);
        this.activity = activity;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Back presses and outside taps cannot close it, so the dialog ends only through a click
        // on one of its two buttons.
        setCancelable(false);
        // This is 16 dp turned into pixels and truncated: at density 2.0 it is 32 px, and at 1.5
        // it is 24 px.
        int padding = (int) (16 * activity.getResources().getDisplayMetrics().density);
        TextView messageView = new TextView(activity);
        messageView.setText("该功能需要您授予相应权限，是否重新申请？");
        messageView.setPadding(padding, padding, padding, padding);
        yesButton = new Button(activity);
        yesButton.setText("确定");
        yesButton.setOnClickListener(this);
        noButton = new Button(activity);
        noButton.setText("取消");
        noButton.setOnClickListener(this);
        LinearLayout buttonLayout = new LinearLayout(activity);
        // A width of 0 with weight 1 splits the row evenly between the buttons, and -2 is
        // wrap-content height. No is added first, so it sits to the left of yes.
        buttonLayout.addView(noButton, new LinearLayout.LayoutParams(0, -2, 1));
        buttonLayout.addView(yesButton, new LinearLayout.LayoutParams(0, -2, 1));
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(messageView);
        layout.addView(buttonLayout);
        setContentView(layout);
    }

    /**
     * Gives input focus to the yes button for FOCUS_YES and to the no button otherwise.
     */
    public void setFocus(FOCUS_DIR focus) {
        (focus == FOCUS_DIR.FOCUS_YES ? yesButton : noButton).requestFocus();
    }

    @Override
    public void onClick(View v) {
        // The dialog is gone before requestAgain or notifyDenied runs. notifyDenied also finishes
        // the activity that owns this dialog.
        dismiss();
        if (v == yesButton) {
            if (confirmListener != null) {
                confirmListener.onConfirm();
            } else {
                activity.requestAgain();
            }
        } else if (cancelCallback != null) {
            cancelCallback.onCancel();
        } else {
            activity.notifyDenied();
        }
    }
}
