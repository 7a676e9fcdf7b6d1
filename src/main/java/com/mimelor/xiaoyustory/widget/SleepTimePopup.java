/*
 * Shows a bottom sheet with a stepped seek bar for choosing how long audio keeps playing, and
 * stores the choice through UsageLimitUtil. The constructor sizes the popup to full width and a
 * quarter of the screen height. It fills the bar with five timing labels and moves it to the step
 * that matches the stored play time. Picking a step saves both the duration and the moment
 * playback should stop. The close button and toggle show or hide the popup at the bottom of the
 * root view.
 */
package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.PopupWindow;

import com.common.commontool.util.ScreenUtils;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.util.UsageLimitUtil;

import java.util.ArrayList;

/**
 * 播放时关闭播放的弹窗
 */

public final class SleepTimePopup extends PopupWindow implements View.OnClickListener, ApkConfig, CustomSeekbar.OnProgressSelectedListener {
    private Context context = null;
    private View anchorView = null;
    private View contentView = null;
    private CustomSeekbar seekBar = null;
    private Button closeButton = null;
    private ArrayList<String> timingOptions = new ArrayList<String>();

    public SleepTimePopup(final Context context, final View rootView) {
        this.context = context;
        this.anchorView = rootView;
        contentView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.set_time_popupwindow, null);

        // 设置PopupWindow的View
        this.setContentView(contentView);
        this.setWidth(LayoutParams.MATCH_PARENT);
        // A screen 1920 px tall gives a popup 480 px tall.
        this.setHeight(ScreenUtils.getScreenHeight(context) / 4);
        // 设置弹出窗体可获得焦点
        this.setFocusable(true);
        // 设置弹出窗体外部可触摸
        this.setOutsideTouchable(true);
        this.setBackgroundDrawable(new BitmapDrawable());
        // 设置弹出窗体动画效果
        this.setAnimationStyle(R.style.enterBottom);
        seekBar = (CustomSeekbar) contentView.findViewById(R.id.set_time_SeekBar);
        closeButton = (Button) contentView.findViewById(R.id.close_btn);

        // The order of these labels defines the step index, 0 to 4, that onProgressSelected
        // receives.
        timingOptions.add(context.getResources().getString(R.string.timing_ten));
        timingOptions.add(context.getResources().getString(R.string.timing_twenty));
        timingOptions.add(context.getResources().getString(R.string.timing_thirty));
        timingOptions.add(context.getResources().getString(R.string.timing_forty_five));
        timingOptions.add(context.getResources().getString(R.string.timing_sixty));

        if (timingOptions != null) {
            seekBar.labels = timingOptions;
        } else {
            seekBar.labels = new ArrayList<String>();
            seekBar.labels.add(seekBar.context.getResources().getString(R.string.timing_fiity_five));
            seekBar.labels.add(seekBar.context.getResources().getString(R.string.timing_thirty));
            seekBar.labels.add(seekBar.context.getResources().getString(R.string.timing_forty_five));
            seekBar.labels.add(seekBar.context.getResources().getString(R.string.timing_sixty));
            seekBar.labels.add(seekBar.context.getResources().getString(R.string.timing_ninty));
        }
        // The step chosen below uses integer division: milliseconds become whole minutes, then
        // minutes are divided by 15. So 1,800,000 ms is 30 minutes and gives step 2, while 10
        // minutes gives step 0.
        seekBar.setTouch(true);
        // 根据当前设置的播放时间的毫秒值，计算相应的progress
        seekBar.setProgress((int) Math.floor(UsageLimitUtil.getAudioPlayTime(context) / 1000L / 60L * 1.0) / 15);
        // Registers this popup to receive the chosen step in onProgressSelected.
        seekBar.setResponseOnTouch(this);

        closeButton.setOnClickListener(this);

    }


    /**
     * Shows the popup at the bottom of the root view's window, or dismisses it if it is already
     * showing.
     */
    public final void toggle() {
        if (!isShowing()) {
            this.showAtLocation(anchorView, Gravity.BOTTOM, 0, 0);
        } else {
            dismiss();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.close_btn) {
            toggle();
        }
    }

    @Override
    public void onProgressSelected(int progress) {
        // UsageLimitUtil turns the step index into milliseconds. A positive duration also stores
        // the stop time as now plus that duration; otherwise the stop time is cleared to 0.
        long playTime = UsageLimitUtil.getTimeOptionMillis(progress, true);
        UsageLimitUtil.setAudioPlayTime(context, playTime);
        UsageLimitUtil.setStopAudioPlayTime(context, playTime > 0 ? System.currentTimeMillis() + playTime : 0);

    }
}
