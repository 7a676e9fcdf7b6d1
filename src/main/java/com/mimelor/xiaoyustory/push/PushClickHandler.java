/*
 * Routes Umeng notification clicks to one handler that clears the app's pending-notification state
 * and then opens the page described by the push payload. Custom actions, app launches, activity
 * opens and URL opens all go through handleClick; autoUpdate does nothing and dismissNotification
 * keeps the superclass behaviour.
 */
package com.mimelor.xiaoyustory.push;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.mimelor.xiaoyustory.ProApplication;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

public class PushClickHandler extends UmengNotificationClickHandler {
    private static final String TAG;

    /**
     * Left empty, so auto-update clicks trigger nothing.
     */
    public void autoUpdate(Context context, UMessage uMessage) {
    }

    public void dealWithCustomAction(Context context, UMessage uMessage) {
        handleClick(context, uMessage);
    }

    public void dismissNotification(Context context, UMessage uMessage) {
        super.dismissNotification(context, uMessage);
    }

    public void launchApp(Context context, UMessage uMessage) {
        handleClick(context, uMessage);
    }

    public void openActivity(Context context, UMessage uMessage) {
        handleClick(context, uMessage);
    }

    public void openUrl(Context context, UMessage uMessage) {
        handleClick(context, uMessage);
    }

    private static void handleClick(Context context, UMessage uMessage) {
        if (uMessage == null) {
            return;
        }

        // Tells local receivers of notificationPush that no notification is pending, and resets
        // the shared flag to match.
        Intent intent = new Intent();
        intent.putExtra("hasNotification", false);
        intent.setAction("notificationPush");
        LocalBroadcastManager.getInstance(ProApplication.getInstance()).sendBroadcast(intent);
        ProApplication.hasPendingNotification = false;
        // If the payload lacks pushInfoKey, the click only clears state and opens nothing.
        String str = uMessage.extra.get("pushInfoKey");
        if (str == null) {
            return;
        }
        PushNavigator.openByKey(context, str);
    }

    static {
        TAG = "com.mimelor.xiaoyustory.push.a";
    }
}
