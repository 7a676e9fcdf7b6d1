/*
 * Adjusts the status bar across API levels: its color, whether its icons are drawn light, and
 * whether content is laid out beneath it. It also reads the bar's height from the platform's
 * internal dimension resource by reflection.
 */
package com.mimelor.xiaoyustory.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.ColorInt;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

/**
 * 状态栏颜色与透明状态的设置工具类
 */
public final class StatusBarUtil {
    public static int transparentColor = Color.parseColor("#00000000");

    /**
     * 至少5.0以上
     */
    public static void setStatusBarColor(Activity activity, @ColorInt int color) {
        // Below API 21 this does nothing. On 21 and 22 the requested color is replaced by
        // transparent, and only from 23 is it applied as given.
        if (Build.VERSION.SDK_INT >= 21) {
            if (Build.VERSION.SDK_INT < 23) {
                color = transparentColor;
            }
            activity.getWindow().setStatusBarColor(color);
        }
    }

    /**
     * 深色状态栏：浅色图标
     */
    public static void setDarkMode(Activity activity) {
        View decorView = activity.getWindow().getDecorView();
        // Clears only the light-status-bar bit and keeps the other visibility flags, so the icons
        // are drawn light.
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
    }

    /**
     * 让内容延伸到状态栏下，4.4 至 5.0 之间另设置透明状态栏
     */
    public static void setTranslucentStatus(Activity activity) {
        int visibilityOptions = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) ? View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN : View.SYSTEM_UI_FLAG_VISIBLE;
        int versionCode = Build.VERSION.SDK_INT;
        // Replaces all existing visibility flags rather than adding to them.
        activity.getWindow().getDecorView().setSystemUiVisibility(visibilityOptions);

        // On API 19–20 the bar is made translucent, and the content view's first child stops
        // fitting system windows so it runs beneath the bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup contentView = (ViewGroup) activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
            contentView.getChildAt(0).setFitsSystemWindows(false);
        }
    }

    /**
     * 获取状态栏高度
     */
    public static int getStatusBarHeight(Context context) {
        return getDimenPixelSize(context, "status_bar_height");
    }

    /**
     * 动态获取资源 R.dimen.status_bar_height
     */
    private static int getDimenPixelSize(Context context, String resName) {
        // Reads the resource id from the internal R$dimen class, then converts it to pixels. Any
        // failure returns -1, which callers of getStatusBarHeight must treat as unknown.
        int pixelSize = -1;
        try {
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            pixelSize = Integer.parseInt(clazz.getField(resName).get(object).toString());
            pixelSize = context.getResources().getDimensionPixelSize(pixelSize);
        } catch (Exception e) {
            e.printStackTrace();
            pixelSize = -1;
        }
        return pixelSize;
    }
}
