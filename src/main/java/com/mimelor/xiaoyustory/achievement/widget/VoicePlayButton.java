/*
 * A compound view that plays one bundled audio clip and animates a speaker icon while it plays.
 * Both child icons route clicks to togglePlayback. That method creates the MediaPlayer on first
 * use and then pauses or starts it. Before starting, it sends a local broadcast. Pausing and
 * natural completion both go through resetPlayState, which rewinds the animation and shows the
 * play icon again. When playback finishes and firstPlayPending was set by the owner, a preference
 * flag is recorded once.
 */
package com.mimelor.xiaoyustory.achievement.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.common.commontool.util.PreferenceUtil;
import com.mimelor.xiaoyustory.R;

/**
 * <li>声音播放按钮控件</li>
 */
public class VoicePlayButton extends RelativeLayout implements MediaPlayer.OnCompletionListener,View.OnClickListener{
    
    /**
     * Kept for inflating, creating the player, sending the broadcast and writing preferences.
     */
    private Context context = null;
    /** 声音按钮图标 */
    public ImageView voiceIcon = null;
    /** 播放按钮 */
    public ImageView playIcon = null;
    /** 语音播放器 */
    public MediaPlayer mediaPlayer = null;
    /** 声音帧动画 */
    public AnimationDrawable playAnimation = null;
    /** 播放完成后是否记录首次进入成就页的标志 */
    public boolean firstPlayPending = false;

    public VoicePlayButton(Context context) {
        super(context);
        this.context = context;
        // initViews must run before setListeners, because setListeners uses the icons that
        // initViews looks up. Each constructor repeats this order.
        initViews();
        setListeners();
    }

    public VoicePlayButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
        setListeners();
    }

    public VoicePlayButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
        setListeners();
    }

    /**
     * 设置布局
     */
    private void initViews() {
        // Passing this as the root attaches the inflated layout directly as children of this
        // RelativeLayout.
        View view = LayoutInflater.from(context).inflate(R.layout.voice_play_button, this);
        voiceIcon = (ImageView) view.findViewById(R.id.iv_play_voice);
        playIcon = (ImageView) view.findViewById(R.id.iv_play);
        // The cast requires the voice icon's background to be an AnimationDrawable. A null
        // background leaves playAnimation null, which the null checks below tolerate.
        playAnimation = (AnimationDrawable) voiceIcon.getBackground();
    }

    /**
     * 设置监听
     */
    private void setListeners() {
        playIcon.setOnClickListener(this);
        voiceIcon.setOnClickListener(this);
    }

    /**
     * <li>暂停语音播放</li>
     */
    public final void pausePlayback(){
        // Does nothing when no player exists yet or it is already paused.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            resetPlayState();
        }
    }

    /**
     * 点击播放暂停按钮
     */
    public final void togglePlayback() {
        if (mediaPlayer == null) {
            // Created lazily, so no audio resource is held until the first click.
            mediaPlayer = MediaPlayer.create(context, R.raw.achievement);
            mediaPlayer.setOnCompletionListener(this);
        }
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            resetPlayState();
        } else {
            Intent intent = new Intent();
            // Sent before start, so any receiver registered for this action can react before this
            // clip begins.
            intent.setAction("pausePlayBroadcast");
            LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
            mediaPlayer.start();
            // The play icon is hidden only when an animation exists. Without one, the icon stays
            // visible during playback.
            if (playAnimation != null) {
                playAnimation.start();
                playIcon.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 重置播放状态
     */
    private void resetPlayState() {
        if (playAnimation != null) {
            playAnimation.stop();
            // Rewinds to frame 0, so the icon rests on its first frame instead of wherever the
            // animation stopped.
            playAnimation.selectDrawable(0);
        }
        playIcon.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_play:
            case R.id.iv_play_voice:
                togglePlayback();
                break;
        }
    }

    /**
     * 声音播放完成
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only a full playback to the end records the flag; pausing does not. Clearing
        // firstPlayPending makes the preference write happen at most once per pending request.
        if (firstPlayPending) {
            firstPlayPending = false;
            PreferenceUtil.putBoolean(context, "isFirstEnterAchieve", true);
        }
        resetPlayState();
    }
}
