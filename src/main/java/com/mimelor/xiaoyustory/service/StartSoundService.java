/*
 * A service that can only be bound, returning itself through LocalBinder so an in-process client
 * can set the public mediaPlayer directly; onDestroy releases that player.
 */
package com.mimelor.xiaoyustory.service;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

/**
 * 启动音效服务：WelcomeActivity 绑定后设置并播放 mediaPlayer，解绑时释放
 */
public class StartSoundService extends Service {

    public MediaPlayer mediaPlayer = null;

    public class LocalBinder extends Binder {
        public StartSoundService getService() {
            return StartSoundService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a service destroyed before any player was set; setting the field
        // to null afterwards keeps a released player from being reused.
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
}
