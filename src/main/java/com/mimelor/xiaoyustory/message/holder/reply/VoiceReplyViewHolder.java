/*
 * A reply row of view type 1 whose dynamic stub holds an AudioPlaybackView for the voice being
 * replied to.
 */
package com.mimelor.xiaoyustory.message.holder.reply;

import android.view.View;
import android.view.ViewStub;

import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.message.widget.AudioPlaybackView;

/**
 * 语音消息回复ViewHolder
 */
public final class VoiceReplyViewHolder extends ReplyViewHolder {
    public AudioPlaybackView audioView = null;

    public VoiceReplyViewHolder(View itemView) {
        super(itemView, 1);
        // Called after the field initializers, so the audioView assigned during inflation is not
        // overwritten with null.
        inflateDynamicStub();
    }

    @Override
    public void inflateDynamicView(ViewStub viewStub) {
        if (viewStub == null) throw new IllegalArgumentException("viewStub is null...");
        viewStub.setLayoutResource(R.layout.dynamic_viewstub_voice);
        View rootView = viewStub.inflate();
        // The cast fails with ClassCastException if the view with this id is not an
        // AudioPlaybackView, and the field is null if the id is absent.
        this.audioView = (AudioPlaybackView) rootView.findViewById(R.id.view_byreply_audio);
    }
}
