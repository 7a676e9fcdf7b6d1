/*
 * Picks a display name: the nickname if set, otherwise a masked mobile number taken from the user
 * id, otherwise the given default, which is also returned for a null user.
 */
package com.mimelor.xiaoyustory.util;

import android.text.TextUtils;

import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.message.data.User;

public final class UserNameUtil {


    /**
     * 获取当前的用户名
     */
    public static String getDisplayName(User user, String defaultName) {
        if (user == null) {
            return defaultName;
        }
        String name = defaultName;
        if (!StringUtil.isEmpty(user.getNickname())) {
            name = user.getNickname();
        } else if (!StringUtil.isNullOrEmpty(user.getUserId())) {
            int index = user.getUserId().indexOf("_XiaoYuStory");
            String subText;
            // The suffix is stripped only when it starts after position 0.
            if (index > 0)  // ** 为手机号，后面接上字符串_XiaoYuStory的情况
            {
                subText = user.getUserId().substring(0, index);
            } else {
                subText = user.getUserId();
            }
            // 是否是11位数字，并且符合手机号组数的规则
            if (TextUtils.isDigitsOnly(subText) && subText.length() == 11 && CommonUtil.isMobileNumber(subText)) {
                // Keeps the first three and last four of the 11 digits, with **** in between.
                name = user.getUserId().substring(0, 3) + "****" + subText.substring(7, subText.length());

            }
        }
        return name;
    }
}
