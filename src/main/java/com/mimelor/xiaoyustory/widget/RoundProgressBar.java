/*
 * Draws a light grey ring and, over it, an arc from the top whose sweep follows progress. Colour
 * and sweep come from the three fields, and each setter triggers a redraw.
 */
package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Download progress ring: a grey circle with an arc for progress (0-100), grey while paused and
 * red after an error.
 */
public class RoundProgressBar extends View {

    private int progress = 0;
    private boolean pause = false;
    private boolean error = false;
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF oval = new RectF();

    public RoundProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setProgress(int progress) {
        this.progress = progress;
        // A new progress value clears the error state, so progress updates after an error turn the
        // ring back from red.
        error = false;
        invalidate();
    }

    public void setPause(boolean pause) {
        this.pause = pause;
        invalidate();
    }

    public void setError(boolean error) {
        this.error = error;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is a tenth of the shorter side, and the oval is inset by it; e.g. 100×100
        // gives stroke 10 and an oval from 10 to 90.
        float stroke = Math.min(getWidth(), getHeight()) / 10f;
        paint.setStrokeWidth(stroke);
        oval.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
        paint.setColor(Color.LTGRAY);
        canvas.drawOval(oval, paint);
        paint.setColor(error ? Color.RED : (pause ? Color.GRAY : Color.rgb(0xFF, 0x8A, 0x00)));
        // An error draws the full circle; otherwise the sweep is 3.6 degrees per unit, e.g.
        // progress 25 sweeps 90 degrees clockwise from the top.
        canvas.drawArc(oval, -90, error ? 360 : 360 * progress / 100f, false, paint);
    }
}
