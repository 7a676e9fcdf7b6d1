/*
 * The caller sets cardPage, and optionally listener, before showing the fragment. onCreateView
 * fills the shared card layout from cardPage, and onDismiss notifies the listener. The card
 * survives recreation through the saved state, but the listener does not.
 */
package com.mimelor.xiaoyustory.achievement.widget;

import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.achievement.data.CardPageList;

/**
 * Shows an exchanged card (picture, name, description); closing it stops the card's speech.
 */
public class ExchangeConfirmDialog extends DialogFragment {

    /**
     * cardPage must be non-null by the time the view is created, because onCreateView reads it
     * without a check.
     */
    public CardPageList cardPage = null;
    public ExchangeDialogListener listener = null;

    public interface ExchangeDialogListener {
        void stopSpeaking();
    }

    public static ExchangeConfirmDialog newInstance(Context context) {
        return new ExchangeConfirmDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style is set in onCreate, before the dialog is built, so that it takes effect.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog);
        if (savedInstanceState != null) {
            cardPage = (CardPageList) savedInstanceState.getSerializable("cardPage");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The card is saved as a Serializable and read back in onCreate, so a recreated dialog
        // still shows the same card.
        outState.putSerializable("cardPage", cardPage);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.achievement_card_layout, container, false);
        ((SimpleDraweeView) rootView.findViewById(R.id.iv_card_picture)).setImageURI(cardPage.getCardPictureUrl());
        ((TextView) rootView.findViewById(R.id.tv_card_name)).setText(cardPage.getCardName());
        ((TextView) rootView.findViewById(R.id.tv_card_description)).setText(cardPage.getDescription());
        // The layout is shared with ExchangePopup, and here its exchange button stays hidden.
        rootView.findViewById(R.id.btn_card_exchange).setVisibility(View.GONE);
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // After recreation the listener is null until it is set again, and until then stopping the
        // speech is skipped.
        if (listener != null) {
            listener.stopSpeaking();
        }
    }
}
