/*
 * Shows a centred, frameless confirm and cancel dialog. Its title, message, button texts and click
 * handlers are stored by setters before it is shown, then copied into the views in
 * onActivityCreated. newInstance must run first, because it stores the application context that
 * every setter uses to resolve string resources. The setters only change fields, so calls made
 * after the views are filled do not change what is shown. Dismissing the dialog releases both
 * click listeners.
 */
package com.mimelor.xiaoyustory.widget;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.commontool.util.Logger;
import com.mimelor.xiaoyustory.R;

public final class CustomDialog2 extends DialogFragment {

    private View rootView = null;
    private TextView titleView = null;
    private TextView messageView = null;
    private Button confirmButton = null;
    private Button cancelButton = null;
    private ImageView iconView = null;

    private String title = null;
    private String message = null;
    private String confirmText = null;
    private String cancelText = null;
    private int titleBackgroundRes = 0;
    private int iconResource = 0;

    private View.OnClickListener confirmListener = null;
    private View.OnClickListener cancelListener = null;

    /**
     * This field is static, so all instances share it and each newInstance call replaces it. The
     * application context is kept, not the caller's context.
     */
    private static Context appContext = null;

    /**
     * Returns a fragment with an empty argument bundle; all of its content arrives through the
     * setters.
     */
    public static CustomDialog2 newInstance(Context context) {
        appContext = context.getApplicationContext();
        Logger.logWarn("newInstant");
        Bundle args = new Bundle();
        CustomDialog2 fragment = new CustomDialog2();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the layout root's own layout parameters are not resolved
        // against a container here.
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.custom_dialog, null, false);
        titleView = (TextView) rootView.findViewById(R.id.tv_dialog_title);
        messageView = (TextView) rootView.findViewById(R.id.tv_dialog_message);
        confirmButton = (Button) rootView.findViewById(R.id.btn_dialog_commit);
        cancelButton = (Button) rootView.findViewById(R.id.btn_dialog_cancel);
        iconView = (ImageView) rootView.findViewById(R.id.iv_dialog_icon);

        // Window setup happens here rather than in onCreate: no title bar, centred gravity and the
        // fade animation style.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams layoutParams = getDialog().getWindow().getAttributes();
        layoutParams.gravity = Gravity.CENTER;
        layoutParams.windowAnimations = R.style.Anim_fade;
        getDialog().getWindow().setAttributes(layoutParams);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fields whose setter was never called are still null, so that text is shown empty and
        // that button gets no click action.
        titleView.setText(title);
        messageView.setText(message);
        confirmButton.setText(confirmText);
        cancelButton.setText(cancelText);

        confirmButton.setOnClickListener(confirmListener);
        cancelButton.setOnClickListener(cancelListener);

        // Zero means unset for both resource fields: the title keeps its layout background and the
        // icon keeps its layout visibility.
        if (titleBackgroundRes != 0) {
            titleView.setBackgroundResource(titleBackgroundRes);
        }
        if (iconResource != 0) {
            iconView.setVisibility(View.VISIBLE);
            iconView.setImageResource(iconResource);
        }
    }

    /**
     * Needs newInstance to have run first, since appContext is null before that.
     */
    public void setMessage(int resourceId) {
        message = appContext.getResources().getString(resourceId);
    }

    public void setTitle(int resourceId) {
        title = appContext.getString(resourceId);
    }

    /**
     * Besides storing the listener, this gives the confirm button the standard "ok" text. Without
     * this call the button shows no text.
     */
    public void setConfirmListener(View.OnClickListener clickListener) {
        confirmText = appContext.getResources().getString(R.string.ok);
        this.confirmListener = clickListener;
    }

    /**
     * Likewise gives the cancel button the standard "no" text along with its listener.
     */
    public void setCancelListener(View.OnClickListener clickListener) {
        cancelText = appContext.getResources().getString(R.string.no);
        this.cancelListener = clickListener;
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // The listeners are cleared after dismissing, so the fragment no longer holds the caller's
        // handlers.
        if (confirmListener != null) {
            confirmListener = null;
        }
        if (cancelListener != null) {
            cancelListener = null;
        }
    }
}
