/*
 * Base holder for reply rows. It records a view type and finds the avatar, time, content and
 * dynamic-stub views by id. Each subclass inflates its own layout into the stub by calling
 * inflateDynamicStub once from its constructor.
 */
package com.mimelor.xiaoyustory.message.holder.reply;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewStub;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 回复ViewHolder基类
 */
public abstract class ReplyViewHolder extends RecyclerView.ViewHolder{
    /**
     * A type code supplied by the subclass constructor: 0 for text, 1 for voice and 2 for empty in
     * the holders shown.
     */
    public int viewType = 0;
    public SimpleDraweeView avatarIcon = null;
    public TextView timeText = null;
    public TextView contentText = null;
    public ViewStub contentStub = null;

    public ReplyViewHolder(View itemView, int viewType) {
        super(itemView);
        this.viewType = viewType;
        // This is null if the row layout has no vs_dynamic view, in which case subclass inflation
        // throws IllegalArgumentException.
        contentStub = (ViewStub) itemView.findViewById(R.id.vs_dynamic);
        avatarIcon = (SimpleDraweeView) itemView.findViewById(R.id.iv_reply_icon);
        contentText = (TextView) itemView.findViewById(R.id.tv_reply_content);
        timeText = (TextView) itemView.findViewById(R.id.tv_reply_time);
    }

    protected final void inflateDynamicStub() {
        inflateDynamicView(contentStub);
    }

    public abstract void inflateDynamicView(ViewStub viewStub);
}
