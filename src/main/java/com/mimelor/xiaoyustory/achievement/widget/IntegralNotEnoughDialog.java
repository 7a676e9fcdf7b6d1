/*
 * Reuses the generic custom_dialog layout, hiding its cancel button and relabelling its commit
 * button, so a single button is left in the view.
 */
package com.mimelor.xiaoyustory.achievement.widget;

import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;

/**
 * Tells the user the points are too few for the card; OK closes it and calls onSureClick.
 */
public class IntegralNotEnoughDialog extends DialogFragment implements View.OnClickListener {

    public IntegralDialogListener listener = null;

    public interface IntegralDialogListener {
        void onSureClick(View view);
    }

    public static IntegralNotEnoughDialog newInstance() {
        return new IntegralNotEnoughDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The frameless style with R.style.Dialog is set before the dialog exists.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.custom_dialog, container, false);
        ((TextView) rootView.findViewById(R.id.tv_dialog_message)).setText(R.string.achievement_integral_not_enough);
        rootView.findViewById(R.id.btn_dialog_cancel).setVisibility(View.GONE);
        Button button = (Button) rootView.findViewById(R.id.btn_dialog_commit);
        // R.string.ok replaces the layout's own commit label.
        button.setText(R.string.ok);
        button.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onClick(View view) {
        // The dialog is dismissed before the callback runs, and the callback receives the clicked
        // button. With no listener, the click only closes the dialog.
        dismiss();
        if (listener != null) {
            listener.onSureClick(view);
        }
    }
}
