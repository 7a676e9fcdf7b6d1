/*
 * A reply row of view type 2 whose dynamic stub is filled with an empty layout. None of that
 * layout's views are kept.
 */
package com.mimelor.xiaoyustory.message.holder.reply;

import android.view.View;
import android.view.ViewStub;

import com.mimelor.xiaoyustory.R;

/**
 * 空回复消息ViewHolder
 */
public final class EmptyReplyViewHolder extends ReplyViewHolder {

    public EmptyReplyViewHolder(View itemView) {
        // Type 2 marks this holder apart from the text (0) and voice (1) reply holders.
        super(itemView, 2);
        inflateDynamicStub();
    }

    @Override
    public void inflateDynamicView(ViewStub viewStub) {
        if (viewStub == null) throw new IllegalArgumentException("viewStub is null...");
        viewStub.setLayoutResource(R.layout.dynamic_viewstub_empty);
        viewStub.inflate();
    }
}
