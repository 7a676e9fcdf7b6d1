/*
 * Shows a centred dialog with copy and delete actions for one comment on a message. Copy puts the
 * comment's content on the clipboard directly. Delete is handed to the MessageActionCallback
 * together with both the message and the comment, and either action closes the dialog.
 */
package com.mimelor.xiaoyustory.message.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.message.MessageActionCallback;
import com.mimelor.xiaoyustory.message.data.CommentDatas;
import com.mimelor.xiaoyustory.message.data.MessageDatas;

/**
 * 评论对话框
 */
public final class CommentDialog extends Dialog implements View.OnClickListener {
    private Context context = null;
    private MessageDatas messageData = null;
    private CommentDatas commentData = null;
    private MessageActionCallback listener = null;

    /**
     * 构造函数
     */
    public CommentDialog(Context context, MessageActionCallback listener, MessageDatas messageData, CommentDatas commentData) {
        // Only stores the data here. The views are looked up in onCreate, which runs when the
        // dialog is first shown.
        super(context, R.style.Dialog);
        this.context = context;
        this.listener = listener;
        this.messageData = messageData;
        this.commentData = commentData;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_comment);
        Window dialogWindow = this.getWindow();
        // The width becomes 65% of the default display width, e.g. 702 px on a 1080 px wide
        // screen. The height keeps the layout's value.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay(); // 获取屏幕宽、高
        WindowManager.LayoutParams p = dialogWindow.getAttributes(); // 获取对话框当前的参数值
        p.width = (int) (d.getWidth() * 0.65); // 宽度设为屏幕的0.65
        dialogWindow.setGravity(Gravity.CENTER);
        dialogWindow.setAttributes(p);

        TextView copyText = (TextView)findViewById(R.id.tv_copy);
        copyText.setOnClickListener(this);
        TextView deleteText = (TextView)findViewById(R.id.tv_delete);
        deleteText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_copy:
                // A null comment skips the copy but still closes the dialog.
                if (commentData != null) {
                    ClipboardManager manager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                    manager.setText(commentData.getContent());
                }

                dismiss();
                break;
            case R.id.tv_delete:
                // The dialog deletes nothing itself. It passes the message and the comment to the
                // callback, which decides what to do.
                if (listener != null) {
                    listener.onCommentSelected(messageData, commentData);
                }

                dismiss();
                break;
        }
    }
}
