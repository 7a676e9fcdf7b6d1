/*
 * isServiceRunning scans the running services for a full class name; stopService stops a service
 * of this package given its simple class name.
 */
package com.mimelor.xiaoyustory.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

/**
 * 后台服务工具
 */
public final class ServiceUtil {

    /**
     * @param className 服务的完整类名
     */
    public static boolean isServiceRunning(Context context, String className) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // From Android 8 this list holds only the calling app's own services.
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (info.service.getClassName().equals(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param name 本包中服务的类名（各服务的 TAG）
     */
    public static void stopService(Context context, String name) {
        // The class name is built from this class's package, so name "Foo" becomes
        // com.mimelor.xiaoyustory.service.Foo; a service in another package cannot be stopped this
        // way.
        context.stopService(new Intent().setClassName(context, ServiceUtil.class.getPackage().getName() + "." + name));
    }
}
