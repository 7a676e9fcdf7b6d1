/*
 * An audio message row. The base constructor finds the shared views, then the content stub is
 * filled with the audio layout and its AudioPlaybackView is kept in audioView.
 */
package com.mimelor.xiaoyustory.message.holder.message;

import android.view.View;
import android.view.ViewStub;

import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.message.widget.AudioPlaybackView;

/**
 * 语音消息ViewHolder
 */
public final class AudioMessageViewHolder extends MessageViewHolder {
    public AudioPlaybackView audioView = null;

    public AudioMessageViewHolder(View itemView) {
        super(itemView);
        // This call is made here rather than from the base constructor because field initializers
        // such as audioView = null run after super() returns, and they would overwrite a value set
        // earlier.
        inflateContentStub();
    }

    @Override
    public void inflateMessageView(ViewStub viewStub) {
        if (viewStub == null) throw new IllegalArgumentException("viewStub is null...");

        viewStub.setLayoutResource(R.layout.msg_audio_viewstub_layout);
        View rootView = viewStub.inflate();
        AudioPlaybackView audioView = (AudioPlaybackView) rootView.findViewById(R.id.view_msg_content_type_audio);

        // If the inflated layout lacks that id, audioView stays null, so binding code has to check
        // it.
        if (audioView != null) this.audioView = audioView;
    }
}
