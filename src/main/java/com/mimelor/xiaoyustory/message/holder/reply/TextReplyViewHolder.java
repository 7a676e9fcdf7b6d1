/*
 * A reply row of view type 0 whose dynamic stub is inflated with a text layout that quotes the
 * replied-to content.
 */
package com.mimelor.xiaoyustory.message.holder.reply;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;

/**
 * 文本回复消息ViewHolder
 */
public final class TextReplyViewHolder extends ReplyViewHolder {
    public TextView textContent = null;

    public TextReplyViewHolder(View itemView) {
        super(itemView, 0);
        // Inflation happens after field initializers have run, so textContent keeps the view found
        // here.
        inflateDynamicStub();
    }

    @Override
    public void inflateDynamicView(ViewStub viewStub) {
        if (viewStub == null) throw new IllegalArgumentException("viewStub is null...");
        viewStub.setLayoutResource(R.layout.dynamic_viewstub_text);
        View rootView = viewStub.inflate();
        // This is null when the layout lacks the id; it is not checked here.
        textContent = (TextView) rootView.findViewById(R.id.tv_byreply_content);
    }
}
