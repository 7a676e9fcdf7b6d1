/*
 * Volume indicator that draws barCount rounded bars with random heights, all ending at the bottom
 * edge and starting 20% in from the left. While isPlaying is true, each onDraw schedules message
 * 111 on a SafeHandler 300 ms later. The handler's callback calls postInvalidate, so the bars
 * redraw with new heights about every 300 ms. release() drops the handler and ends the cycle.
 */
package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.common.commontool.util.DensityUtils;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.SafeHandler;

/**
 * Description：音量view
 */
public class VolumeView extends View {

    /** 控件宽 */
    private int viewWidth = 0;

    /** 控件高 */
    private int viewHeight = 0;
    /** 音量条的宽度 */
    private int barWidth = 0;

    private Paint paint = null;
    /** 音量条的数量 */
    private int barCount = 4;

    // 条与条之间的间隔
    private int barGap = 2;

    // 音量条高度比例
    private double randomLevel = 0;

    private int barColor = 0;

    private LinearGradient gradient = null;

    public boolean isPlaying = false;

    private Context context = null;

    private SafeHandler player = null;

    /**
     * Once release() has cleared player, a message already queued triggers no more redraws.
     */
    private Handler.Callback callback = new Handler.Callback() {
        public boolean handleMessage(Message msg) {
            if (player == null) {
                return true;
            }
            if (msg.what == 111) {
                postInvalidate();
            }
            return false;
        }
    };

    public VolumeView(Context context) {
        this(context, null);
        this.context = context;
    }

    /**
     * Creates the handler and the paint and reads the styleable attributes:
     * index 0 is the bar count, index 1 the playing flag, index 2 the color.
     */
    public VolumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The handler is created before any drawing, so onDraw can schedule the next frame from
        // the start.
        player = new SafeHandler(callback);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VolumeView);
        barColor = typedArray.getColor(2, 0);
        isPlaying = typedArray.getBoolean(1, false);
        barCount = typedArray.getInt(0, 4);
        this.context = context;
        paint = new Paint();
        paint.setColor(barColor);
        // The 2 dp default gap is turned into pixels once, here.
        barGap = DensityUtils.dp2px(this.context, barGap);
        typedArray.recycle();
    }

    public VolumeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        player = new SafeHandler(callback);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.VolumeView, defStyleAttr, 0);
        barColor = typedArray.getColor(2, 0);
        isPlaying = typedArray.getBoolean(1, false);
        barCount = typedArray.getInt(0, 4);
        this.context = context;
        paint = new Paint();
        paint.setColor(barColor);
        barGap = DensityUtils.dp2px(this.context, barGap);
        typedArray.recycle();
    }

    public void setPlaying(boolean playing) {
        // Redraws when starting from a stopped state or when stopping. Setting true while already
        // playing needs no extra redraw because the draw loop is already running.
        if (!isPlaying || !playing) {
            this.isPlaying = playing;
            postInvalidate();
        }
        this.isPlaying = playing;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        viewWidth = w;
        viewHeight = h;

        // Up to four bars share 80% of the width; for example, 100 px with 4 bars gives bars 20 px
        // wide. More bars share 60%.
        if (barCount <= 4) {
            // 控件宽度的80%除以条的数量得到每个条的宽度
            barWidth = (int) ((viewWidth * 0.8) / barCount);
        } else {
            barWidth = (int) ((viewWidth * 0.6) / barCount);
        }

        // Both gradient colors are barColor, so the shader paints a solid color, and it takes over
        // from the paint's color.
        gradient = new LinearGradient(0, 0, barWidth, viewHeight, barColor, barColor, Shader.TileMode.CLAMP);
        paint.setShader(gradient);

    }

    @Override
    protected void onDraw(Canvas canvas) {//绘制view
        super.onDraw(canvas);

        for (int i = 0; i < barCount; i++) {

            randomLevel = Math.random();
            // The top falls between 0 and half the height, so each bar covers half to all of the
            // height; for example, a height of 40 and a level of 0.5 give a top of 10.
            float rtTop = (float) ((viewHeight * randomLevel) / 2);// 计算音量条矩形的top值

            if (barCount <= 4) {
                // Bars start 20% in from the left with barGap trimmed from both sides; for
                // example, with 100 px, 20 px bars and a 2 px gap, bar 0 spans 22 to 38.
                canvas.drawRoundRect(new RectF((float) (viewWidth * 0.4 / 2 + (barWidth * i) + barGap),// left
                        rtTop,// top
                        (float) (viewWidth * 0.4 / 2 + (barWidth * (i + 1)) - barGap),// right
                        viewHeight),// bottom
                        5,// rx
                        5,// ry
                        paint);// paint
            } else {
                // Above four bars, only the left side is trimmed by barGap.
                canvas.drawRoundRect(new RectF((float) (viewWidth * 0.4 / 2 + (barWidth * i) + barGap),// left
                        rtTop,// top
                        (float) (viewWidth * 0.4 / 2 + (barWidth * (i + 1))),// right
                        viewHeight),// bottom
                        5,// rx
                        5,// ry
                        paint);// paint
            }

        }

        if (isPlaying) {
            if (player != null) {
                // Removing the pending message first keeps at most one redraw message queued,
                // however often onDraw runs.
                player.removeMessages(111);
                player.sendEmptyMessageDelayed(111, 300);
            }
        }

    }

    /**
     * After release, onDraw no longer schedules redraws, and a later setPlaying(true) only draws
     * once.
     */
    public final void release() {
        if (player != null) {
            player.removeAllCallbacks();
            player = null;
        }

    }
}
