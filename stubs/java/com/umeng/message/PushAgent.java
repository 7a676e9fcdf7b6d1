// Stand-in for Umeng push (a service, not served): registration succeeds locally; a host hands
// messages in with deliver and notification clicks with click, and they reach the handlers the
// app set.
package com.umeng.message;

import android.content.Context;

import com.umeng.message.entity.UMessage;

public class PushAgent {
    private static PushAgent instance;
    private final Context context;
    private UmengMessageHandler messageHandler;
    private UmengNotificationClickHandler clickHandler;

    private PushAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) { // a new application
            instance = new PushAgent(context);
        }
        return instance;
    }

    public void setDisplayNotificationNumber(int number) {
    }

    public void setNotificationPlaySound(int mode) {
    }

    public void register(IUmengRegisterCallback callback) {
        callback.onSuccess("local-device-token");
    }

    public void setMessageHandler(UmengMessageHandler handler) {
        messageHandler = handler;
    }

    public void setNotificationClickHandler(UmengNotificationClickHandler handler) {
        clickHandler = handler;
    }

    public void onAppStart() {
    }

    /** Host hook: a push message arrives. */
    public void deliver(UMessage msg) {
        if (messageHandler != null) {
            messageHandler.getNotification(context, msg);
        }
    }

    /** Host hook: the user taps the message's notification (it opens the app). */
    public void click(UMessage msg) {
        if (clickHandler != null) {
            clickHandler.launchApp(context, msg);
        }
    }
}
