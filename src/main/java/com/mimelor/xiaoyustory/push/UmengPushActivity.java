/*
 * Receives the body of a clicked Umeng notification and relaunches the app with the push details
 * attached. onMessage passes a non-null body to pushHandler. The handler parses it with Gson as
 * UmengPushInfo, takes the CustomPushInfo under extra, and serializes it back to JSON. It then
 * starts the package's launch intent with that JSON as the UMessage extra and finishes this
 * activity.
 */
package com.mimelor.xiaoyustory.push;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.push.data.CustomPushInfo;
import com.mimelor.xiaoyustory.push.data.UmengPushInfo;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.umeng.message.UmengNotifyClickActivity;

public class UmengPushActivity extends UmengNotifyClickActivity {
    /**
     * Created in a field initializer, so it is bound to the looper of the thread that constructs
     * the activity.
     */
    private Handler pushHandler = new Handler(new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message message) {
            String str = (String) message.obj;
            Gson gson = new GsonBuilder().create();
            UmengPushInfo umengPushInfo = gson.fromJson(str, UmengPushInfo.class);
            CustomPushInfo customPushInfo;
            // A body that parses to nothing or has no extra leaves customPushInfo null.
            if (umengPushInfo == null || umengPushInfo.getExtra() == null) {
                customPushInfo = null;
            } else {
                customPushInfo = umengPushInfo.getExtra().getPushInfoKey();
            }
            String json = customPushInfo == null ? null : gson.toJson(customPushInfo);
            Intent launchIntentForPackage = UmengPushActivity.this.getPackageManager().getLaunchIntentForPackage("com.mimelor.xiaoyustory");
            // Without a launch intent the activity just closes.
            if (launchIntentForPackage == null || str == null) {
                UmengPushActivity.this.finish();
                return false;
            }

            // json may be null here, in which case the app starts with no push details.
            launchIntentForPackage.putExtra("UMessage", json);
            UmengPushActivity.this.startActivity(launchIntentForPackage);
            UmengPushActivity.this.finish();
            return false;
        }
    });

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_umeng_push);
    }

    public void onMessage(Intent intent) {
        super.onMessage(intent);
        String stringExtra = intent.getStringExtra("body");
        Message obtain;
        // A missing body sends nothing, and the activity stays open.
        if (stringExtra != null) {
            obtain = Message.obtain();
            obtain.obj = stringExtra;
            this.pushHandler.sendMessage(obtain);
        }
    }

    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
