/*
 * Shows a dialog that asks the user to turn on network access and offers two buttons: allow once,
 * or open SettingActivity. Both buttons store the "mobileNetSwitchOnece" preference before they
 * dismiss the dialog. onDismiss reads that preference back together with committed and calls
 * listener.onNotAllowed when neither choice is recorded, as when the dialog is cancelled. The
 * preference persists, so a true value stored by an earlier dialog also suppresses that callback.
 * The context must be an Activity, because the settings button casts it.
 */
package com.mimelor.xiaoyustory.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.common.commontool.util.PreferenceUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.activity.SettingActivity;

public class DialogNetSetActivity extends Dialog implements DialogInterface.OnDismissListener, View.OnClickListener {
    private Button cancelButton = null;
    private Button commitButton = null;
    private TextView titleView = null;
    private TextView messageView = null;
    private Context context = null;
    public NetSetListener listener = null;
    private boolean allowOnce = false;
    /**
     * Set true only by the settings button, so onDismiss skips onNotAllowed after that choice.
     */
    private boolean committed = false;

    public DialogNetSetActivity(Context context) {
        super(context, R.style.dialogstyle);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Has to come before setContentView for the window feature to take effect.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.custom_dialog);

        cancelButton = (Button) findViewById(R.id.btn_dialog_cancel);
        commitButton = (Button) findViewById(R.id.btn_dialog_commit);
        titleView = (TextView) findViewById(R.id.tv_dialog_title);
        messageView = (TextView) findViewById(R.id.tv_dialog_message);

        // The layout's cancel button is used as allow-once and its commit button opens the
        // settings.
        cancelButton.setText(R.string.allow_onece);
        commitButton.setText(R.string.set_net);
        titleView.setText(R.string.check_net);
        messageView.setText(R.string.open_net_switch);

        commitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        setOnDismissListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.btn_dialog_cancel:
                committed = false;
                allowOnce = true;
                // Stored before dismiss, because onDismiss runs afterwards and reads this value.
                PreferenceUtil.putBoolean(context, "mobileNetSwitchOnece", allowOnce);
                if (listener != null) {
                    listener.onAllowClick(v);
                }
                dismiss();
                break;
            case R.id.btn_dialog_commit:
                allowOnce = false;
                committed = true;
                PreferenceUtil.putBoolean(context, "mobileNetSwitchOnece", allowOnce);
                // The result goes to the hosting Activity's onActivityResult with request code
                // 888, not to this dialog.
                Intent i = new Intent(context, SettingActivity.class);
                ((Activity) context).startActivityForResult(i, 888);
                dismiss();
                break;
            default:
                break;
        }

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Fires only when settings was not chosen and no allow-once choice is stored.
        if (!committed && !PreferenceUtil.getBoolean(context, "mobileNetSwitchOnece", false)) {
            if (listener != null) {
                listener.onNotAllowed();
            }
        }

    }

    public interface NetSetListener {
        public void onNotAllowed();

        public void onAllowClick(View view);
    }
}
