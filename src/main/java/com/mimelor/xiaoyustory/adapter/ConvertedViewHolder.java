/*
 * Holds the views of one converted-card row of a RecyclerView, found once by id so an adapter can
 * fill cover, content, date and validity icon cheaply.
 */
package com.mimelor.xiaoyustory.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mimelor.xiaoyustory.R;
import com.common.commontool.widget.FocusTextView;
import com.facebook.drawee.view.SimpleDraweeView;

public final class ConvertedViewHolder extends RecyclerView.ViewHolder {
    public RelativeLayout convertedLayout;
    public SimpleDraweeView cover;
    public FocusTextView contentText;
    public FocusTextView dateText;
    public ImageView validIcon;

    /**
     * Each cast assumes the layout holds that id with that view type; a wrong type throws
     * ClassCastException, and a missing id leaves the field null.
     */
    public ConvertedViewHolder(View view) {
        super(view);
        convertedLayout = (RelativeLayout) view.findViewById(R.id.rl_converted_item);
        cover = (SimpleDraweeView) view.findViewById(R.id.iv_listen_card_icon);
        contentText = (FocusTextView) view.findViewById(R.id.tv_listen_card_content);
        dateText = (FocusTextView) view.findViewById(R.id.tv_listen_card_date);
        validIcon = (ImageView) view.findViewById(R.id.iv_listen_card_valid);
    }
}
