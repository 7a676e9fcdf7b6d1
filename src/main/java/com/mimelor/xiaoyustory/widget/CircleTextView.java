/*
 * A TextView that draws a filled circle behind its text and measures itself as a square. The
 * circle's color comes from index 0 of the CircleTextView styleable and is copied into the paint
 * by initPaint. setBackgroundColor is overridden to change that paint instead of the view's
 * background. readAttributes must run before initPaint, so the one-argument constructor, which
 * skips attributes, leaves the color at 0, fully transparent.
 */
package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;

public class CircleTextView extends TextView
{

    private Paint paint = new Paint();
    private Context context = null;
    private int color = 0;

    PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0,
            Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    public CircleTextView(Context context)
    {
        super(context);
        initPaint(context);
    }

    public CircleTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        readAttributes(context,attrs);
        initPaint(context);
    }

    public CircleTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        readAttributes(context,attrs);
        initPaint(context);
    }

    private void initPaint(Context context)
    {
        this.context = context;

        paint.setAntiAlias(true);
        paint.setColor(color);
    }

    private void readAttributes(Context context, AttributeSet attrs)
    {
        TypedArray attributes = context.obtainStyledAttributes(attrs,R.styleable.CircleTextView);
        if (attributes != null)
        {
            // The default 0x000000 has zero alpha, so a missing attribute gives an invisible
            // circle.
            color = attributes.getColor(0,0x000000);
            attributes.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The larger side wins: a measured 80 by 40 becomes 80 by 80.
        int d = Math.max(getMeasuredWidth(), getMeasuredHeight());
        setMeasuredDimension(d, d);
    }

    @Override
    public void setBackgroundColor(int color)
    {
        // super is not called, so the view's own background stays as it was and the new circle
        // color appears on the next draw.
        paint.setColor(color);
    }

    @Override
    public void draw(Canvas canvas)
    {
        canvas.setDrawFilter(drawFilter);
        // The circle is drawn before super.draw so the text lands on top; the integer division
        // gives width 81 a center of 40 and a radius of 40.
        canvas.drawCircle(getWidth() / 2, getHeight() / 2, Math.max(getWidth(), getHeight()) / 2, paint);
        super.draw(canvas);
    }
}
