/*
 * Holds one pending comment or reply as public fields with no accessors or checks; the two
 * constants supply commentType values, though any string can be stored.
 */
package com.mimelor.xiaoyustory.message.data;

/**
 * 具体评论或者回复的实体类
 */
public class CommentConfig {
    public static final String TYPE_COMMENT_PUBLIC = "public";
    public static final String TYPE_MESSAGE_REPLY = "reply";
    /**
     * 评论类型：发表评论或回复评论*
     */
    public String commentType;
    public String comment_id;
    /**
     * 评论内容类型
     **/
    public int contentType;
    /**
     * 留言信息id*
     */
    public String root_comment_id;
    // 被回复评论在list中的位置
    public int messagePosition;
    // 回复示例在list中的位置
    public int commentPosition;
    // 回复内容
    public String content = null;
    //被回复对象
    public User replyWho = null;
}
