/*
 * Shows a single-button dialog in the custom_dialog layout with the cancel button removed. Title,
 * message and button text are resource ids kept in fields and applied in onCreateView. The ids are
 * written to the saved state and read back in onCreate, so they survive the fragment being
 * recreated. The click listener lives only in its field and is not part of the saved state.
 */
package com.mimelor.xiaoyustory.widget;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;

/**
 * One-button tip dialog on custom_dialog; title, message and button are set before show.
 */
public class TipDialogFragment extends DialogFragment {

    private int titleRes = 0;
    private int messageRes = 0;
    private int buttonTextRes = 0;
    private View.OnClickListener buttonListener = null;

    public static TipDialogFragment newInstance(Context context) {
        // The context argument is not used.
        return new TipDialogFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called in onCreate so the frameless style and the app's Dialog theme are in place before
        // the dialog is built.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog);
        // Restores the ids only on recreation; a fresh instance keeps what the setters stored.
        if (savedInstanceState != null) {
            titleRes = savedInstanceState.getInt("titleRes");
            messageRes = savedInstanceState.getInt("messageRes");
            buttonTextRes = savedInstanceState.getInt("buttonTextRes");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("titleRes", titleRes);
        outState.putInt("messageRes", messageRes);
        outState.putInt("buttonTextRes", buttonTextRes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All three ids must be set before show, since they go straight to setText as resource
        // ids.
        View rootView = inflater.inflate(R.layout.custom_dialog, container, false);
        ((TextView) rootView.findViewById(R.id.tv_dialog_title)).setText(titleRes);
        ((TextView) rootView.findViewById(R.id.tv_dialog_message)).setText(messageRes);
        rootView.findViewById(R.id.btn_dialog_cancel).setVisibility(View.GONE);
        Button button = (Button) rootView.findViewById(R.id.btn_dialog_commit);
        button.setText(buttonTextRes);
        // The listener receives the button view, not the dialog, so any dismissing is up to it.
        button.setOnClickListener(buttonListener);
        return rootView;
    }

    public void setTitle(int resId) {
        titleRes = resId;
    }

    public void setMessage(int resId) {
        messageRes = resId;
    }

    public void setPositiveButton(int textRes, View.OnClickListener listener) {
        buttonTextRes = textRes;
        buttonListener = listener;
    }
}
