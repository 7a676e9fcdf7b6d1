/*
 * Holds the single text view of a load-more-messages row, looked up once when the holder is
 * created so binding can reuse it.
 */
package com.mimelor.xiaoyustory.message.holder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;

/**
 * 获取更多消息ViewHolder
 */
public final class MoreMessageViewHolder extends RecyclerView.ViewHolder {
    public TextView moreTextView = null;

    public MoreMessageViewHolder(View itemView) {
        super(itemView);
        this.moreTextView = (TextView) itemView.findViewById(R.id.more_msg_tv);
    }
}
