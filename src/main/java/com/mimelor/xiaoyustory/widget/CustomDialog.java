/*
 * Builds a message dialog from the custom_dialog layout: the Builder collects resource ids and
 * listeners, and create inflates the layout, applies only the non-zero ids and wires both buttons
 * through setButton. An id of 0 means "not set" throughout, so a builder with nothing set gives
 * the layout's own message and no buttons. A button click passes the dialog and the matching
 * DialogInterface button constant to its listener. Nothing here dismisses the dialog, so a
 * listener has to do that itself.
 */
package com.mimelor.xiaoyustory.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;

/**
 * Message dialog with up to two buttons, built with CustomDialog.Builder from custom_dialog.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context, R.style.Dialog);
    }

    public static class Builder {
        private Context context = null;
        /** Background picture of the dialog; 0 keeps the layout's own. */
        public int backgroundRes = 0;
        private int messageRes = 0;
        private int positiveTextRes = 0;
        private int negativeTextRes = 0;
        private DialogInterface.OnClickListener positiveListener = null;
        private DialogInterface.OnClickListener negativeListener = null;

        /** The byte argument is not used; callers pass 0. */
        public Builder(Context context, byte unused) {
            this.context = context;
        }

        public void setMessage(int resId) {
            messageRes = resId;
        }

        public void setPositiveButton(int textRes, DialogInterface.OnClickListener listener) {
            positiveTextRes = textRes;
            positiveListener = listener;
        }

        public void setNegativeButton(int textRes, DialogInterface.OnClickListener listener) {
            negativeTextRes = textRes;
            negativeListener = listener;
        }

        /** A button whose text was never set is hidden. */
        public CustomDialog create() {
            final CustomDialog dialog = new CustomDialog(context);
            View view = View.inflate(context, R.layout.custom_dialog, null);
            if (backgroundRes != 0) {
                view.setBackgroundResource(backgroundRes);
            }
            if (messageRes != 0) {
                ((TextView) view.findViewById(R.id.tv_dialog_message)).setText(messageRes);
            }
            // Positive maps to btn_dialog_commit and negative to btn_dialog_cancel; the constant
            // passed along is what the listener receives as which.
            setButton(dialog, (Button) view.findViewById(R.id.btn_dialog_commit), positiveTextRes,
                    positiveListener, DialogInterface.BUTTON_POSITIVE);
            setButton(dialog, (Button) view.findViewById(R.id.btn_dialog_cancel), negativeTextRes,
                    negativeListener, DialogInterface.BUTTON_NEGATIVE);
            dialog.setContentView(view);
            return dialog;
        }

        private static void setButton(final CustomDialog dialog, Button button, int textRes,
                final DialogInterface.OnClickListener listener, final int which) {
            // Text id 0 is the hide marker, so a listener given together with text 0 is never
            // attached.
            if (textRes == 0) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(textRes);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A button with text but a null listener stays visible and does nothing when
                    // tapped.
                    if (listener != null) {
                        listener.onClick(dialog, which);
                    }
                }
            });
        }
    }
}
