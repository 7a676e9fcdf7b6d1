/*
 * Callbacks a message list uses to report selecting a message or a comment, passing a comment
 * configuration, requesting a refresh and removing a message.
 */
package com.mimelor.xiaoyustory.message;

import com.mimelor.xiaoyustory.message.data.CommentConfig;
import com.mimelor.xiaoyustory.message.data.CommentDatas;
import com.mimelor.xiaoyustory.message.data.MessageDatas;

public interface MessageActionCallback {
    void onMessageSelected(MessageDatas messageDatas);

    void onCommentSelected(MessageDatas messageDatas, CommentDatas commentDatas);

    void onCommentConfig(CommentConfig commentConfig);

    void onRefresh();

    void onMessageRemoved(MessageDatas messageDatas);
}
