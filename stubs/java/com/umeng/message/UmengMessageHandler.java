// Stand-in for Umeng push (a service, not served): receives messages handed to PushAgent.deliver.
package com.umeng.message;

import android.app.Notification;
import android.content.Context;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {

    /** Called for each delivered message; the stand-in posts no status-bar notification. */
    public Notification getNotification(Context context, UMessage msg) {
        return null;
    }

    public void dealWithCustomMessage(Context context, UMessage msg) {
    }
}
