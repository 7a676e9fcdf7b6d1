/*
 * Animator listener that, when its animation ends, dismisses the given CacheClearPopup and shows a
 * short toast using the popup's activity context.
 */
package com.mimelor.xiaoyustory.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.widget.Toast;

import com.mimelor.xiaoyustory.R;

public final class PopupDismissListener extends AnimatorListenerAdapter {
    /**
     * The popup is given at construction and dismissed when the animation ends.
     */
    final CacheClearPopup popup;

    public PopupDismissListener(CacheClearPopup popup) {
        super();
        this.popup = popup;
    }

    @Override
    public final void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // Hide the popup
        popup.dismiss();
        // Display message
        Toast.makeText(popup.activityContext, R.string.clear_toast, Toast.LENGTH_SHORT).show();
    }
}
