/*
 * Base holder for message rows. The constructor looks up the avatar, name, badge, date, like,
 * comment-list and delete views by id, and each subclass fills the shared content stub with its
 * own layout. A ViewStub can be inflated only once, after which it leaves the hierarchy, so
 * subclasses call inflateContentStub exactly once from their own constructor.
 */
package com.mimelor.xiaoyustory.message.holder.message;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.message.widget.CommentListView;
import com.facebook.drawee.view.SimpleDraweeView;

/**
 * 消息ViewHolder基类
 */
public abstract class MessageViewHolder extends RecyclerView.ViewHolder{
    // 头像
    public SimpleDraweeView headIcon;
    // 留言/点赞图标
    public ImageView messageIcon, likeIcon;
    // 精品标志
    public ImageView boutiqueIcon;
    // 日期/点赞数
    public TextView dateText, likeText;
    // 评论列表
    public CommentListView commentList;
    // 动态布局
    public ViewStub contentStub;
    // 用户名/删除按钮
    public TextView userName, deleteText;


    public MessageViewHolder(View itemView) {
        super(itemView);
        this.headIcon = (SimpleDraweeView) itemView.findViewById(R.id.iv_head_icon);
        this.userName = (TextView) itemView.findViewById(R.id.tv_msg_user_name);
        this.boutiqueIcon = (ImageView) itemView.findViewById(R.id.iv_msg_boutique);
        this.dateText = (TextView) itemView.findViewById(R.id.tv_msg_date);
        this.likeText = (TextView) itemView.findViewById(R.id.tv_msg_like);
        this.likeIcon = (ImageView) itemView.findViewById(R.id.iv_msg_like);
        this.messageIcon = (ImageView) itemView.findViewById(R.id.iv_msg_message);
        // findViewById returns null when the row layout has no such id, and the subclasses shown
        // then throw IllegalArgumentException on inflation.
        this.contentStub = (ViewStub) itemView.findViewById(R.id.viewStub);
        this.commentList = (CommentListView) itemView.findViewById(R.id.comment_list_view);
        this.deleteText = (TextView) itemView.findViewById(R.id.tv_delete_message);
    }

    protected final void inflateContentStub() {
        inflateMessageView(contentStub);
    }

    /**
     * Implementations set the layout resource, inflate the stub and keep references to the views
     * they need.
     */
    public abstract void inflateMessageView(ViewStub viewStub);
}
