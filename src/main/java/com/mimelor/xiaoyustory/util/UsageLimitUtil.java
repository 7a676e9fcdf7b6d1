/*
 * Keeps usage-limit state in preferences: switches for mobile-data playback, a use limit and a
 * rest period, plus timestamps for app open, app finish, rest start and timed audio stop. Elapsed
 * use is now minus the stored open time plus the accumulated already_use_time total. Until
 * recordOpenApkTime has run, the open time defaults to now and that elapsed part is zero. Rest
 * counts from begin_rest_time for getRestTime milliseconds. The only in-memory state is the shared
 * network dialog.
 */
package com.mimelor.xiaoyustory.util;

import android.content.Context;

import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.PreferenceUtil;
import com.common.commontool.widget.CustomToast;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.widget.DialogNetSetActivity;

/**
 * @描述: 使用时间限制工具类
 */
public final class UsageLimitUtil {
    /**
     * Kept across calls so repeated checks can reuse one dialog.
     */
    private static DialogNetSetActivity netSetDialog;

    /**
     * Returns true when the network is up and either not mobile, or mobile with the one-time or
     * permanent mobile switch on. With no network it shows a toast and returns false.
     */
    public static boolean checkMobileNet(Context context) {
        if (NetworkUtils.isNetworkAvailable(context)) {
            final boolean isMobileNetwork = NetworkUtils.isMobileNetwork(context);
            if (isMobileNetwork) {
                if (PreferenceUtil.getBoolean(context, "mobileNetSwitchOnece", false)) {
                    return true;
                }
                if (!PreferenceUtil.getBoolean(context, "mobile_net_switch", false)) {
                    // Builds a fresh dialog when none exists, the previous one is not showing, or
                    // it belongs to another activity.
                    if (netSetDialog == null || !netSetDialog.isShowing() || netSetDialog.getOwnerActivity() != context) {
                        netSetDialog = new DialogNetSetActivity(context);
                    }
                    if (!netSetDialog.isShowing()) {
                        netSetDialog.show();
                    }
                    // Re-reads the one-time flag after the dialog is shown, so the caller proceeds
                    // only if that flag is set at this point.
                    return PreferenceUtil.getBoolean(context, "mobileNetSwitchOnece", false);
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            new CustomToast(context).show(context.getString(R.string.network_invalid));
            return false;
        }
    }

    /**
     * 设置移动网络数据开关
     */
    public static void setMobileNetSwitch(Context context, boolean open) {
        PreferenceUtil.putBoolean(context.getApplicationContext(), "mobile_net_switch", open);
    }

    /**
     * 获得移动网络数据开关：开关开时播放
     */
    public static boolean isMobileNetSwitchOn(Context context) {
        return PreferenceUtil.getBoolean(context.getApplicationContext(), "mobile_net_switch", false);
    }


    /**
     * 设置使用时间开关
     */
    public static void setUseTimeSwitch(Context context, boolean open) {
        PreferenceUtil.putBoolean(context.getApplicationContext(), "use_time_switch", open);
    }

    /**
     * 获得使用时间开关：开关开时为开启
     */
    public static boolean isUseTimeSwitchOn(Context context) {
        return PreferenceUtil.getBoolean(context.getApplicationContext(), "use_time_switch", false);
    }

    /**
     * 设置休息时间开关
     */
    public static void setRestTimeSwitch(Context context, boolean open) {
        PreferenceUtil.putBoolean(context.getApplicationContext(), "rest_time_switch", open);
    }

    /**
     * 获得休息时间开关：开关开时为开启
     */
    public static boolean isRestTimeSwitchOn(Context context) {
        return PreferenceUtil.getBoolean(context.getApplicationContext(), "rest_time_switch", false);
    }

    /**
     * 设置使用时间上限: 单位是毫秒
     */
    public static void setUseTime(Context context, long useTime) {
        // Changing the limit clears the time already used, so the new limit starts from zero.
        resetAlreadyUseTime(context);
        PreferenceUtil.putLong(context.getApplicationContext(), "setting_ues_time", useTime);
    }

    /**
     * 获得使用时间上限：单位是毫秒
     */
    public static long getUseTime(Context context) {
        // The default limit is 15 minutes: 15 × 60 × 1000 = 900,000 ms.
        return PreferenceUtil.getLong(context, "setting_ues_time", 15 * 60 * 1000L);
    }

    /**
     * 设置休息时间限制: 单位是毫秒
     */
    public static void setRestTime(Context context, long restTime) {
        PreferenceUtil.putLong(context.getApplicationContext(), "setting_rest_time", restTime);
    }

    /**
     * 获得休息时间限制：单位是毫秒
     */
    public static long getRestTime(Context context) {
        return PreferenceUtil.getLong(context.getApplicationContext(), "setting_rest_time", 15 * 60 * 1000L);
    }


    /**
     * 记录应用被启动的时间
     */
    public static void recordOpenApkTime(Context context) {
        PreferenceUtil.putLong(context.getApplicationContext(), "openApkTime", System.currentTimeMillis());
    }

    private static long getOpenApkTime(Context context) {
        return PreferenceUtil.getLong(context.getApplicationContext(), "openApkTime", System.currentTimeMillis());
    }


    /**
     * 记录应用被销毁的时间
     */
    public static void recordFinishApkTime(Context context) {
        PreferenceUtil.putLong(context.getApplicationContext(), "finishApkTime", System.currentTimeMillis());
    }


    /**
     * 刷新应用使用情况
     */
    public static void refreshUsageState(Context context) {
        // Gap between this open and the last finish. With no finish recorded, the default 0 makes
        // the gap the whole open timestamp, so usage resets. Example with the default 15-minute
        // rest: reopening 20 minutes after closing gives 1,200,000 > 900,000, which clears the
        // used time.
        long interval = getOpenApkTime(context) - PreferenceUtil.getLong(context.getApplicationContext(), "finishApkTime", 0L);
        // Used time is also cleared whenever the rest switch is off, whatever the gap.
        if (!UsageLimitUtil.isRestTimeSwitchOn(context) || interval > UsageLimitUtil.getRestTime(context)) {
            UsageLimitUtil.resetAlreadyUseTime(context);
        }
    }


    /**
     * 退出息屏时记录休息状态：已用时间清零
     */
    public static void refreshRestState(Context context) {
        resetAlreadyUseTime(context);
    }

    /**
     * 累计到目前为止，用户使用的时间
     */
    public static void accumulateUseTime(Context context) {
        if (isUseTimeSwitchOn(context)) {
            // Adds the time since the stored open time to the running total. When the use switch
            // is off, the total is held at zero.
            long totalUseTime = System.currentTimeMillis() - getOpenApkTime(context) + PreferenceUtil.getLong(context.getApplicationContext(), "already_use_time", 0L);
            PreferenceUtil.putLong(context.getApplicationContext(), "already_use_time", totalUseTime);
        } else {
            PreferenceUtil.putLong(context.getApplicationContext(), "already_use_time", 0L);
        }
    }

    public static void resetAlreadyUseTime(Context context) {
        PreferenceUtil.putLong(context.getApplicationContext(), "already_use_time", 0L);
    }

    /**
     * 重置休息开始时间
     */
    public static void resetBeginRestTime(Context context) {
        PreferenceUtil.putLong(context.getApplicationContext(), "begin_rest_time", 0L);
    }

    /**
     * 开始休息
     */
    public static void startRest(Context context) {
        // Rest is tracked only when both switches are on; otherwise the start time is cleared.
        if (!isUseTimeSwitchOn(context) || !isRestTimeSwitchOn(context)) {
            resetBeginRestTime(context);
            return;
        }
        // An ongoing rest keeps its original start time instead of restarting.
        if (isResting(context)) {
            return;
        }
        PreferenceUtil.putLong(context.getApplicationContext(), "begin_rest_time", System.currentTimeMillis());
    }

    /**
     * 根据休息的开始时间和休息时间的总量来判断是不是正处于休息中<br>
     * 使用时间与休息时间的开关只有在都开启的情况下，点击开始就进入休息，也才有性质的意义。
     */
    public static boolean isResting(Context context) {
        if (!isUseTimeSwitchOn(context) || !isRestTimeSwitchOn(context)) {
            return false;
        }
        // With the default 0, the elapsed time equals the current timestamp, far above any rest
        // length, so no recorded start means not resting.
        long beginTime = PreferenceUtil.getLong(context.getApplicationContext(), "begin_rest_time", 0L);
        long restTime = UsageLimitUtil.getRestTime(context);
        return System.currentTimeMillis() - beginTime <= restTime;
    }


    /**
     * 获得应用的使用情况
     *
     * @return 0未开启使用时间限制；1正常使用；2限制使用
     */
    public static int getUsageState(Context context) {
        if (!isUseTimeSwitchOn(context)) {
            return 0;
        }
        boolean isUse = false;
        long totalUseTime;
        if (isUseTimeSwitchOn(context)) {
            // Example with a 15-minute limit: 10 minutes already stored plus 6 minutes since open
            // gives 16 minutes, above 900,000 ms, so the state is 2.
            totalUseTime = (System.currentTimeMillis() - UsageLimitUtil.getOpenApkTime(context)) + PreferenceUtil.getLong(context.getApplicationContext(), "already_use_time", 0L);
            isUse = totalUseTime <= UsageLimitUtil.getUseTime(context);
        }
        return isUse ? 1 : 2;
    }


    /**
     * Integer division truncates to whole minutes. Each full 15 minutes is one step, minus one,
     * with a floor of 0. Example: 2,700,000 ms is 45 minutes, step 3, level 2; anything under 30
     * minutes gives level 0.
     */
    public static int getTimeLevel(long useTime) { // 毫秒数
        int minute = (int) Math.floor(useTime / 1000 / 60 * 1d);
        int index = minute / 15;
        int level = index - 1;
        if (level <= 0) {
            level = 0;
        }
        return level;
    }


    /**
     * 设置听故事的定时时间
     */
    public static void setAudioPlayTime(Context context, long time) {
        PreferenceUtil.putLong(context, "settingAudioPlayTime", time);
    }

    /**
     * 获得听故事的定时时间
     */
    public static long getAudioPlayTime(Context context) {
        return PreferenceUtil.getLong(context, "settingAudioPlayTime", 0L);
    }

    /**
     * 设置停止（暂停或完成）听故事时的时间
     */
    public static void setStopAudioPlayTime(Context context, long stopTime) {
        PreferenceUtil.putLong(context, "stopAudioPlayTime", stopTime);

    }


    /**
     * 定时播放的时间到了
     */
    public static boolean isAudioPlayTimeUp(Context context) {
        long playTime = getAudioPlayTime(context);
        long stopTime = 0L;
        // Not up when no timer is set or no positive stop time is stored. The stop time is read
        // only when the timer is positive, then compared with the current wall-clock milliseconds.
        if (playTime <= 0 || (playTime > 0 && (stopTime = PreferenceUtil.getLong(context, "stopAudioPlayTime", 0L)) <= 0)) {
            return false;
        }
        final long nowTime = System.currentTimeMillis();
        return stopTime <= nowTime;
    }

    /**
     * Maps a picker index to minutes and returns milliseconds. The setting list runs one step
     * lower than the other list (0, 15, 30, 45, 60 versus 15, 30, 45, 60, 90). Example: index 2
     * with isSetting false is 45 minutes, or 2,700,000 ms; any index outside 0–4 gives 15 minutes.
     */
    public static long getTimeOptionMillis(int index, boolean isSetting) {
        final long timeOption;
        switch (index) {
            case 0:
                timeOption = isSetting ? 0L : 15L;
                break;
            case 1:
                timeOption = isSetting ? 15L : 30L;
                break;
            case 2:
                timeOption = isSetting ? 30L : 45L;
                break;
            case 3:
                timeOption = isSetting ? 45L : 60L;
                break;
            case 4:
                timeOption = isSetting ? 60L : 90L;
                break;

            default:
                timeOption = 15L;
                break;
        }
        return timeOption * 1000L * 60L;
    }

}
