/*
 * Inflates the card layout once, keeps four of its views, and refreshes them on each setCardPage.
 * A click on the exchange button hands the last card set to the listener, and the popup itself
 * stays open.
 */
package com.mimelor.xiaoyustory.achievement.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.achievement.data.CardPageList;

/**
 * Popup with a card and, while it is not exchanged yet, a button that asks for the exchange.
 */
public class ExchangePopup extends PopupWindow implements View.OnClickListener {

    public ExchangePopupListener listener = null;
    private CardPageList cardPage = null;
    private SimpleDraweeView pictureView = null;
    private TextView nameView = null;
    private TextView descriptionView = null;
    private View exchangeButton = null;

    public interface ExchangePopupListener {
        void requestExchange(CardPageList card);
    }

    public ExchangePopup(Context context) {
        // The popup is wrap-content sized and focusable, so it receives key events such as back
        // while it is open.
        super(LayoutInflater.from(context).inflate(R.layout.achievement_card_layout, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        setOutsideTouchable(true);
        // A transparent background together with outside-touchable lets a tap outside or a back
        // press dismiss the popup. Without a background, older Android versions ignore both.
        setBackgroundDrawable(new ColorDrawable(0));
        View view = getContentView();
        pictureView = (SimpleDraweeView) view.findViewById(R.id.iv_card_picture);
        nameView = (TextView) view.findViewById(R.id.tv_card_name);
        descriptionView = (TextView) view.findViewById(R.id.tv_card_description);
        exchangeButton = view.findViewById(R.id.btn_card_exchange);
        exchangeButton.setOnClickListener(this);
    }

    public void setCardPage(CardPageList card) {
        // card must not be null. Each call overwrites the views, so one popup can be reused for
        // different cards.
        cardPage = card;
        pictureView.setImageURI(card.getCardPictureUrl());
        nameView.setText(card.getCardName());
        descriptionView.setText(card.getDescription());
        // A buyStatus of 0 shows the button, and any other value, such as 1, hides it.
        exchangeButton.setVisibility(card.getBuyStatus() == 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Only the exchange button has this handler, so every click here is an exchange request.
        // Before setCardPage is called, the card passed is null.
        if (listener != null) {
            listener.requestExchange(cardPage);
        }
    }
}
