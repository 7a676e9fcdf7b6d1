/*
 * Plays one audio file at a time through a single shared MediaPlayer. play resets the player and
 * prepares the file asynchronously. The prepared callback starts playback, sets playing and sends
 * a local broadcast. Completion or stop clears playing and sourcePath and notifies the optional
 * listener. release frees the native player and drops the singleton, so the next getInstance
 * builds a new one.
 */
package com.mimelor.xiaoyustory.message;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

/**
 * 音频播放管理工具类 (单例模式)
 */
public class AudioPlayer implements MediaPlayer.OnCompletionListener {
    /**
     * 单例对象实例
     */
    private static AudioPlayer instance = null;

    private AudioPlayer(Context context) {
        this.context = context;
        initPlayer();
    }

    /**
     * 播放控制器
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * 播放状态监听器
     */
    public PlaybackListener listener = null;
    /**
     * 播放音频源路径
     */
    private String sourcePath = null;
    /**
     * 当前音频播放位置
     */
    public long position = 0;
    private String queuedPath = null;
    /**
     * 音频播放状态
     * 是否处于播放状态
     */
    public boolean playing = false;
    /**
     * 应用上下文 (用于发送本地广播)
     */
    private Context context = null;

    public static AudioPlayer getInstance(Context context) {
        // The context from the first call is kept for the singleton's whole life, and later
        // arguments are ignored until release clears instance.
        if (instance == null) {
            synchronized (AudioPlayer.class) {
                if (instance == null) {
                    instance = new AudioPlayer(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        playing = false;
        sourcePath = null;
        if (listener != null) {
            listener.onPlaybackCompleted();
        }
    }

    private void initPlayer() {
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // This runs as soon as asynchronous preparation finishes, so playback begins here
                // rather than in play.
                mediaPlayer.start();
                playing = true;

                // 发送本地广播
                Intent intent = new Intent();
                intent.setAction("pausePlayBroadcast");
                // The broadcast with action pausePlayBroadcast goes out through the application
                // context, so local receivers learn that playback has just started.
                LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
            }
        });
        // The player reports completion to this object's onCompletion, which sends
        // onPlaybackCompleted, while stop sends onPlaybackStopped instead.
        mediaPlayer.setOnCompletionListener(this);
    }

    public void play(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return;
        }
        sourcePath = filePath;
        String tempFilePath = sourcePath;
        if (TextUtils.isEmpty(tempFilePath)) {
            return;
        }
        try {
            if (mediaPlayer == null) {
                initPlayer();
            }
            // reset returns the player to the idle state, which MediaPlayer requires before
            // setDataSource, and it also halts any file that is still playing.
            mediaPlayer.reset();
            mediaPlayer.setDataSource(tempFilePath);
            // prepareAsync returns at once, and playing becomes true only in onPrepared. If
            // setDataSource throws, the exception is printed and playing keeps its previous value.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface PlaybackListener {
        /**
         * 播放完成时通知
         */
        void onPlaybackCompleted();

        /**
         * 播放被停止时通知
         */
        void onPlaybackStopped();
    }

    public void release() {
        playing = false;
        if (mediaPlayer != null) {
            // After stop and release the field is nulled, so a later play or stop calls initPlayer
            // to build a new player.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (listener != null) {
            listener = null;
        }
        // Clearing the singleton makes the next getInstance create a fresh instance with the
        // context it is given.
        instance = null;
    }

    public void stop() {
        if (mediaPlayer == null) {
            initPlayer();
        }
        mediaPlayer.stop();
        playing = false;
        sourcePath = null;
        if (listener != null) {
            listener.onPlaybackStopped();
        }
        sourcePath = null;
    }
}
