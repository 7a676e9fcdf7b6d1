/*
 * A layout that shows a countdown in seconds. For 24 hours or more, setEndTime shows a fixed
 * day-and-hour text. Otherwise it starts a one-thread scheduler that decrements endTime each
 * second and messages a SafeHandler, whose callback redraws the text or, at zero, calls the
 * listener and stop(). stop() discards the handler, so ticks that arrive afterwards are ignored;
 * setEndTime builds a new handler when needed.
 */
package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.commontool.util.TimeUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.SafeHandler;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class CountDownTime extends LinearLayout {

    private Context context = null;

    private TextView timeText = null;
    /**
     * Remaining seconds. The scheduler thread writes it and the handler callback reads it.
     */
    private long endTime = 0L;
    private ScheduledExecutorService scheduler = null;
    private CountDownTask countDownTask = null;
    private TimeEndListener timeEndListener = null;

    private SafeHandler tickTimer = null;
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            // After stop() clears the handler, any queued tick is swallowed.
            if (tickTimer == null) {
                return true;
            }
            switch (msg.what) {
                case 1000:
                    if (timeText != null) {
                        final String time = TimeUtil.formatSecondsFixed(endTime);
                        timeText.setText(time);
                    }
                    break;
                case 1111:
                    if (timeEndListener != null) {
                        timeEndListener.onTimeEnd();
                    }
                    // stop() also clears the listener, so it fires once per countdown; a later
                    // countdown needs setTimeEndListener again.
                    stop();
                    break;
            }
            return false;
        }

    };

    public CountDownTime(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
        tickTimer = new SafeHandler(handlerCallback);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.time_view_countdown,this);

        timeText = (TextView) findViewById(R.id.tv_time);

    }

    public void setEndTime(long endRestTime) {
        if (scheduler != null) {
            scheduler.shutdownNow();
            scheduler = null;
        }
        countDownTask = null;
        endTime = endRestTime;
        // The argument is in seconds: 3600 per hour, 86400 per day.
        long hour = endRestTime / 3600;

        if (hour >= 24) { // 大于24个小时显示 day
            int days = (int) (endRestTime / 86400);
            String dayText = String.format(context.getString(R.string.day), days);
            long minutes = (endRestTime / 60) - days * 24 * 60;
            long hours = hour - days * 24;
            // Holds the minutes left over after whole days and hours; 30 or more rounds the hour
            // count up.
            long seconds = minutes - hours * 60;
            long temp = hours % 24;

            // Example: 88,200 s is 24.5 hours, giving 1 day, 0 hours and 30 leftover minutes, so
            // one hour is appended. 23 hours with 30 or more minutes rolls into one more day with
            // no hour part, and 0 hours under 30 minutes shows days only.
            if (temp == 0 && seconds >= 30) {
                dayText += String.format(context.getString(R.string.hour), 1);
            } else if (temp == 23 && seconds >= 30) {
                dayText = String.format(context.getString(R.string.day), days + 1);
            } else if (temp != 0) {
                if (seconds >= 30) {
                    dayText += String.format(context.getString(R.string.hour), hours + 1);
                } else {
                    dayText += String.format(context.getString(R.string.hour), hours);
                }
            }
            // This branch starts no scheduler, so the text stays fixed until setEndTime is called
            // again.
            timeText.setText(dayText);
        } else if (endRestTime > 0) {
            String temp = TimeUtil.formatSecondsFixed(endRestTime);
            timeText.setText(temp);
            countDownTask = new CountDownTask();
            // First tick comes after 1 s. Any earlier scheduler is shut down above.
            if (tickTimer == null) {
                tickTimer = new SafeHandler(handlerCallback);
            }
            // The pool runs the task on one thread with a one-second period.
            scheduler = new ScheduledThreadPoolExecutor(1, new ThreadPoolExecutor.AbortPolicy());
            scheduler.scheduleAtFixedRate(countDownTask, 1, 1, TimeUnit.SECONDS);
        }
        // The view becomes visible even for zero or negative input, when nothing is redrawn or
        // scheduled.
        setVisibility(VISIBLE);
    }

    /**
     * 关闭定时器
     */
    public final void stop() {
        if (scheduler != null) {
            scheduler.shutdownNow();
        }
        scheduler = null;

        timeEndListener = null;
        if (tickTimer != null) {
            // Pending messages are dropped before the handler reference is cleared.
            tickTimer.removeAllCallbacks();
            tickTimer = null;
        }
        countDownTask = null;
    }

    public void setTimeEndListener(TimeEndListener timeEndListener) {
        this.timeEndListener = timeEndListener;
    }


    /**
     * 定时执行的任务类
     */
    private final class CountDownTask implements Runnable {
        @Override
        public final void run() {
            // Runs on the scheduler thread. The tick that reaches zero sends the end message
            // instead of a redraw.
            endTime--;
            if (tickTimer != null) {
                if (endTime > 0) {
                    tickTimer.sendEmptyMessage(1000);
                } else {
                    tickTimer.sendEmptyMessage(1111);
                }
            }
        }

    }


    public interface TimeEndListener {
        void onTimeEnd();
    }
}
