/*
 * Binds a list of CardPageList items to inflated card rows. Each holder looks up its picture, name
 * and score views once. Every bind fills those views from one card and installs a click handler
 * that passes the row view and that card to the listener.
 */
package com.mimelor.xiaoyustory.achievement.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.achievement.data.CardPageList;

import java.util.List;

/**
 * 成就卡片列表，点击卡片回调所点的View和卡片
 */
public final class AchievementCardAdapter extends RecyclerView.Adapter<AchievementCardAdapter.CardViewHolder> {
    /**
     * The list is used as given, not copied. A null list shows no rows, and later changes to it
     * appear only after a notify call.
     */
    public List<CardPageList> cardList = null;
    public CardAdapterListener listener = null;
    private Context context = null;

    public AchievementCardAdapter(Context context, List<CardPageList> cardList) {
        this.context = context;
        this.cardList = cardList;
    }

    @Override
    public CardViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated against the parent to get its layout params but is not attached, as
        // RecyclerView requires.
        return new CardViewHolder(LayoutInflater.from(context).inflate(R.layout.item_achievement_card, parent, false));
    }

    @Override
    public void onBindViewHolder(CardViewHolder holder, int position) {
        final CardPageList card = cardList.get(position);
        // With a null address setImageURI is not called, so the view keeps the image it already
        // had.
        if (card.getCardPictureUrl() != null) {
            holder.picture.setImageURI(card.getCardPictureUrl());
        }
        holder.name.setText(card.getCardName());
        holder.scores.setText(String.valueOf(card.getScores()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read when the click happens, so it may be set or replaced after
                // rows are bound. With no listener, clicks do nothing.
                if (listener != null) {
                    listener.onCardClick(v, card);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return cardList == null ? 0 : cardList.size();
    }

    public interface CardAdapterListener {
        void onCardClick(View view, CardPageList card);
    }

    static final class CardViewHolder extends RecyclerView.ViewHolder {
        final SimpleDraweeView picture;
        final TextView name;
        final TextView scores;

        CardViewHolder(View view) {
            super(view);
            picture = (SimpleDraweeView) view.findViewById(R.id.iv_card_picture);
            name = (TextView) view.findViewById(R.id.tv_card_name);
            scores = (TextView) view.findViewById(R.id.tv_card_scores);
        }
    }
}
