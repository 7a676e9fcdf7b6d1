/*
 * Static helpers that build the splash image path under the app data directory, derive a device
 * identifier from a chain of fallbacks, check whether the first pricing entry describes a free
 * trial window, and shorten yyyy-MM-dd dates for display. The methods share no state, so they can
 * be called in any order.
 */
package com.mimelor.xiaoyustory.util;

import android.content.Context;

import com.common.commontool.util.AppPathUtil;
import com.common.commontool.util.TimeUtil;
import com.common.commontool.util.DeviceUtil;
import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.datas.Charge;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public final class AppHelper {


    /**
     * Returns the path of the start image in a startPic folder of the app data directory. Only the
     * folder is created here; the image file itself may not exist yet.
     */
    public static String getStartPicPath(Context context) {
        String appFileRoot = AppPathUtil.getAppDataDir(context.getApplicationContext());
        if (StringUtil.isEmpty(appFileRoot)) {
            appFileRoot = "data/data/com.mimelor.xiaoyustory";
        }
        String dirPath;
        // Joins the parts with exactly one slash, whether or not the root already ends with one.
        if (appFileRoot.endsWith("/")) {
            dirPath = appFileRoot + "startPic/";
        } else {
            dirPath = appFileRoot + "/startPic/";
        }
        File dirFile = new File(dirPath);
        if (!dirFile.exists()) {
            dirFile.mkdirs();
        }
        final String filePath = dirPath + "xiaoYuStart.png";
        return filePath;
    }


    /**
     * 生成机器的唯一标识
     */
    public static String generateUniqueId(Context context) {
        // The instance is used only for getInstallationId; the other two lookups are static calls.
        DeviceUtil deviceUtil = new DeviceUtil();
        // 先取固定不变的Sim卡标识
        String deviceId = DeviceUtil.getSimSerial(context);
        if (StringUtil.isEmpty(deviceId)) {
            // 再取手机的机器码
            deviceId = DeviceUtil.getDeviceId(context);
        }
        if (StringUtil.isEmpty(deviceId)) {
            // 再取安装应用生成的唯一Id
            deviceId = deviceUtil.getInstallationId(context);
        }
        // As a last resort, takes the 10-character MMddHHmmss timestamp, appends the decimal text
        // of a random int (which may start with a minus sign), and keeps the first 15 characters.
        // For example, a 9-digit random value gives 19 characters, and the last four are dropped.
        if (StringUtil.isEmpty(deviceId)) {
            // 取当前时间拼接随机数，截取前15位
            String idStr = new SimpleDateFormat("MMddHHmmss", Locale.getDefault()).format(new Date());
            int idValue = new Random().nextInt();
            idStr += idValue;
            deviceId = idStr.substring(0, 15);
        }

        return deviceId;
    }

    /**
     * Looks only at the first entry. Returns true when it is marked free (free == 1), has activity
     * price 0, and has two non-empty, TimeUtil-valid times with the end strictly after the start.
     * The current time is not checked, and a null or empty list gives false.
     */
    public static boolean isFreeTrialValid(List<Charge> data) {
        if (data != null && data.size() > 0) {
            Charge freeCharge = data.get(0);
            if (freeCharge.getFree() != 1) {
                return false;
            }
            if (freeCharge.getActivityPrice() != 0) { // 不是免费试用
                return false;
            }
            if (StringUtil.isNullOrEmpty(freeCharge.getActivityEndTime())
                    || StringUtil.isNullOrEmpty(freeCharge.getActivityStartTime())) {
                return false;
            }
            if (!TimeUtil.isValidDate(freeCharge.getActivityEndTime()) || !TimeUtil.isValidDate(freeCharge.getActivityStartTime())) {
                return false;
            }
            long endDateTime = TimeUtil.parseMillis(freeCharge.getActivityEndTime());
            long startDateTime = TimeUtil.parseMillis(freeCharge.getActivityStartTime());
            return endDateTime > startDateTime;
        }
        return false;
    }


    /**
     * 将 yyyy-MM-dd 格式化成 yyyy-M-d，今年的日期省略年份，如 1991-10-6 或 10-6
     */
    public static String formatDate(String targetDate) {
        String date = null;
        if (StringUtil.isNullOrEmpty(targetDate)) {
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            Date newDate = dateFormat.parse(targetDate);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(newDate);
            int year = calendar.get(Calendar.YEAR);
            // Calendar months are zero-based, hence the +1. Month and day are ints, so leading
            // zeros disappear and 06 becomes 6.
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            date = "";
            // The year and its dash are added only for dates outside the current year.
            if (!TimeUtil.isThisYear(newDate)) {
                date += year + "-";
            }
            date += month + "-" + day;
        } catch (ParseException e) {
            // Unparseable input is logged and yields null, the same result as null or empty input.
            e.printStackTrace();
            date = null;
        }
        return date;
    }


}
