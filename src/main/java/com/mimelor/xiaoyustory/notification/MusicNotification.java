/*
 * Lazily builds one notification for the whole process on the application context: a
 * low-importance channel on Android 8 and up, a custom layout whose play, next and close buttons
 * send broadcasts inside this app, and an ongoing notification built around that layout. The
 * public fields are shared state. service must be assigned by the code that posts the notification
 * before release is called.
 */
package com.mimelor.xiaoyustory.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.common.commontool.util.DensityUtils;
import com.mimelor.xiaoyustory.ProApplication;
import com.mimelor.xiaoyustory.R;

/**
 * 音乐播放通知栏：AudioPlayerService 更新 remoteViews 后以 foregroundNotification 前台显示
 */
public class MusicNotification {

    private static final String CHANNEL_ID = "music";

    private static MusicNotification instance = null;

    public NotificationManager notificationManager = null;
    public Service service = null;
    public RemoteViews remoteViews = null;
    public Context context = null;
    public int imageSize = 0;
    public Notification foregroundNotification = null;

    public static MusicNotification getInstance() {
        if (instance == null) {
            // Using the application context means the singleton keeps no Activity alive.
            instance = new MusicNotification(ProApplication.getInstance());
        }
        return instance;
    }

    private MusicNotification(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; creating a channel id that already exists
        // changes nothing, and IMPORTANCE_LOW shows it without sound.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
        }
        // 64 dp converted to pixels, for example 128 px at a density of 2.0.
        imageSize = DensityUtils.dp2px(context, 64);
        remoteViews = new RemoteViews(context.getPackageName(), R.layout.music_notification);
        // Each number serves as both the PendingIntent request code and the notificationType
        // extra, so a receiver can tell the buttons apart by that extra as well as by the action.
        remoteViews.setOnClickPendingIntent(R.id.img_play, broadcast("musicnotificaion.To.PLAY", 30001));
        remoteViews.setOnClickPendingIntent(R.id.img_next, broadcast("musicnotificaion.To.NEXT", 30002));
        remoteViews.setOnClickPendingIntent(R.id.img_close, broadcast("musicnotificaion.To.CLOSE", 30003));
        foregroundNotification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContent(remoteViews)
                .setOngoing(true)
                .build();
    }

    /**
     * setPackage limits delivery to this app's receivers. FLAG_UPDATE_CURRENT refreshes the extras
     * of a matching existing PendingIntent. FLAG_IMMUTABLE stops other apps that fire the intent
     * from changing it.
     */
    private PendingIntent broadcast(String action, int notificationType) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtra("notificationType", notificationType);
        return PendingIntent.getBroadcast(context, notificationType, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * 移除通知并退出前台
     */
    public void release() {
        // stopForeground(true) removes the notification that was attached when the service went
        // foreground; cancel(10001) then clears any notification posted under that id through the
        // manager.
        service.stopForeground(true);
        notificationManager.cancel(10001);
    }
}
