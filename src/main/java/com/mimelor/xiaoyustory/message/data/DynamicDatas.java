/*
 * Read-only, Serializable record of one activity item on a post: post and comment ids, kinds as
 * integer codes (postType, dynamicType, contentType), content with a preContent, a voiceTime
 * number, the replying User and createTime as a string. With no setters or constructor, its fields
 * can be set only by reflection or deserialization.
 */
package com.mimelor.xiaoyustory.message.data;

import java.io.Serializable;

public class DynamicDatas implements Serializable {
    private int postId;
    private int postType;
    private String root_commentId;
    private String commentId;
    private int dynamicType;
    private int contentType;
    private String content;
    private String preContent;
    private int voiceTime;
    private User whoReply;
    private String createTime;

    public int getPostId() {
        return postId;
    }

    public int getPostType() {
        return postType;
    }

    public String getRoot_commentId() {
        return root_commentId;
    }

    public String getCommentId() {
        return commentId;
    }

    public int getDynamicType() {
        return dynamicType;
    }

    public int getContentType() {
        return contentType;
    }

    public String getContent() {
        return content;
    }

    public String getPreContent() {
        return preContent;
    }

    public int getVoiceTime() {
        return voiceTime;
    }

    public User getWhoReply() {
        return whoReply;
    }

    public String getCreateTime() {
        return createTime;
    }
}
