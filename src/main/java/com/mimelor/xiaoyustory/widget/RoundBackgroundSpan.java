/*
 * A text span that draws the text it covers on a rounded rectangle, with background and text
 * colors taken from invitation_reward_bg and invitation_reward. getSize and draw both use the text
 * width plus 40 pixels, so the box drawn matches the space reserved and leaves 20 pixels on each
 * side. draw restores the paint's original color because the same paint goes on to draw the text
 * after the span.
 */
package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.style.ReplacementSpan;

import com.mimelor.xiaoyustory.R;

/**
 * 圆角背景标签
 */
public final class RoundBackgroundSpan extends ReplacementSpan
{
    /**
     * 背景颜色
     */
    private int backgroundColor;

    /**
     * 文本颜色
     */
    private int textColor;

    public RoundBackgroundSpan(Context context)
    {
        this.backgroundColor = ContextCompat.getColor(context, R.color.invitation_reward_bg);
        this.textColor = ContextCompat.getColor(context, R.color.invitation_reward);
    }

    @Override
    public int getSize(@NonNull Paint paint,
                       CharSequence text,
                       int start,
                       int end,
                       Paint.FontMetricsInt fontMetricsInt)
    {
        // fontMetricsInt is left unchanged, so the span does not alter line height; text 60 pixels
        // wide reserves 100.
        return (int) paint.measureText(text, start, end) + 40;
    }

    @Override
    public void draw(@NonNull Canvas canvas,
                     CharSequence text,
                     int start,
                     int end,
                     float x,
                     int top,
                     int y,
                     int bottom,
                     @NonNull Paint paint)
    {
        int color = paint.getColor();
        paint.setColor(backgroundColor);

        // The box is inset one pixel from the line's top and bottom, and its width repeats the
        // getSize calculation.
        RectF oval = new RectF(x,
                top + 1,
                (int) paint.measureText(text, start, end) + 40 + x,
                bottom - 1);
        canvas.drawRoundRect(oval, 20, 20, paint);

        paint.setColor(textColor);

        // Starting at x + 20 puts the text in the middle of the 40 extra pixels, on the line's own
        // baseline y.
        canvas.drawText(text, start, end, x + 20, y, paint);

        paint.setColor(color);
    }
}
