package com.mimelor.xiaoyustory.pay;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;

import com.mimelor.xiaoyustory.R;

/**
 * Spinner dialog kept up while an order is placed; it cannot be cancelled by the user.
 */
public class PayLoadingDialog extends Dialog {

    public PayLoadingDialog(Activity activity) {
        super(activity, R.style.Dialog);
        setContentView(new ProgressBar(activity));
        setCancelable(false);
    }

    public void showPayLoadingDialog() {
        if (!isShowing()) {
            show();
        }
    }

    public void hideLoadingDialog() {
        if (isShowing()) {
            dismiss();
        }
    }
}
