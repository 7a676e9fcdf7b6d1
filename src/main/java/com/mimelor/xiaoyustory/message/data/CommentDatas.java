/*
 * Read-only, Serializable holder of one comment on a post, with its text and the users whoReply
 * and replyWho; MessageDatas holds these in its commentReplies list.
 */
package com.mimelor.xiaoyustory.message.data;

import java.io.Serializable;

public class CommentDatas implements Serializable {
    private String commentId;
    private int postId;
    private String content;
    private User whoReply;
    private User replyWho;

    public String getCommentId() {
        return commentId;
    }

    public int getPostId() {
        return postId;
    }

    public String getContent() {
        return content;
    }

    public User getWhoReply() {
        return whoReply;
    }

    public User getReplyWho() {
        return replyWho;
    }
}
