/*
 * Serializable record of one post with its replies: ids, a contentType code with content and
 * voiceTime, the author, a tag, createTime, a like toggle, the liking users and commentReplies.
 * Only the content, voice and like fields have setters, so those are the only ones callers can
 * change once the object exists.
 */
package com.mimelor.xiaoyustory.message.data;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public class MessageDatas implements Serializable {
    private int postId;
    private int postType;
    private String rootCommentId;
    private int contentType;
    private String content;
    private String voiceTime;
    // local recording, not part of the JSON
    private transient File voice;
    private User user;
    private int tag;
    private String createTime;
    private int toggleLike;
    private List<String> likes;
    private List<CommentDatas> commentReplies;

    public int getPostId() {
        return postId;
    }

    public int getPostType() {
        return postType;
    }

    public String getRootCommentId() {
        return rootCommentId;
    }

    public int getContentType() {
        return contentType;
    }

    public void setContentType(int contentType) {
        this.contentType = contentType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getVoiceTime() {
        return voiceTime;
    }

    public void setVoiceTime(String voiceTime) {
        this.voiceTime = voiceTime;
    }

    public File getVoice() {
        return voice;
    }

    public void setVoice(File voice) {
        this.voice = voice;
    }

    public User getUser() {
        return user;
    }

    public int getTag() {
        return tag;
    }

    public String getCreateTime() {
        return createTime;
    }

    public int getToggleLike() {
        return toggleLike;
    }

    public void setToggleLike(int toggleLike) {
        this.toggleLike = toggleLike;
    }

    public List<String> getLikes() {
        return likes;
    }

    public void setLikes(List<String> likes) {
        this.likes = likes;
    }

    public List<CommentDatas> getCommentReplies() {
        return commentReplies;
    }

    /**
     * Returns false both when the list is null and when it is empty, so callers need no separate
     * null check.
     */
    public boolean hasCommentReplies() {
        return commentReplies != null && commentReplies.size() > 0;
    }
}
