/*
 * Turns a push payload into a WebActivity launch, either from a JSON key or from an already parsed
 * CustomPushInfo.
 */
package com.mimelor.xiaoyustory.push;

import android.content.Context;
import android.content.Intent;

import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.activity.WebActivity;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.push.data.CustomPushInfo;

public final class PushNavigator {
    public static void openByKey(Context context, String key) {
        openPush(context, JsonParser.parseCustomPushInfo(key));
    }

    public static void openPush(Context context, CustomPushInfo info) {
        if (info == null) {
            return;
        }
        // Only types 0 and 1 open a page; any other type is ignored.
        if (!(info.getType() == 0 || info.getType() == 1)) {
            return;
        }
        String pushUrl = info.getPushUrl();
        // Any URL starting with http, which includes https, passes; an empty or other URL opens
        // nothing.
        if (StringUtil.isNullOrEmpty(pushUrl) || !(pushUrl.startsWith("http") || pushUrl.startsWith("https"))) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, WebActivity.class);
        intent.putExtra("webUrl", pushUrl);
        if (!StringUtil.isEmpty(info.getTitle())) {
            intent.putExtra("webTitle", info.getTitle());
        }
        // FLAG_ACTIVITY_NEW_TASK, needed because the context may not be an Activity.
        intent.setFlags(268435456);
        context.startActivity(intent);
    }
}
