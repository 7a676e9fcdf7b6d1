/*
 * A text message row whose content stub is inflated with the text layout, keeping its TextView in
 * textView.
 */
package com.mimelor.xiaoyustory.message.holder.message;

import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;

/**
 * 文本消息ViewHolder
 */
public final class TextMessageViewHolder extends MessageViewHolder {
    public TextView textView = null;

    public TextMessageViewHolder(View itemView) {
        super(itemView);
        // This runs after the subclass field initializers, so the textView assigned during
        // inflation is not reset to null.
        inflateContentStub();
    }

    @Override
    public void inflateMessageView(ViewStub viewStub) {
        if (viewStub == null) throw new IllegalArgumentException("viewStub is null...");
        viewStub.setLayoutResource(R.layout.msg_text_viewstub_layout);
        View rootView = viewStub.inflate();
        TextView textView = (TextView) rootView.findViewById(R.id.tv_msg_content_type_text);
        // If the inflated layout lacks that id, textView stays null.
        if (null != textView) this.textView = textView;
    }
}
