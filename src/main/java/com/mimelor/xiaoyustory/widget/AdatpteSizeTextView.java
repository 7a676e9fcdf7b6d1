package com.mimelor.xiaoyustory.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.TextView;

@SuppressLint("AppCompatCustomView")
public class AdatpteSizeTextView extends TextView implements ViewTreeObserver.OnGlobalLayoutListener {


    public AdatpteSizeTextView(Context context) {
        this(context, null);
    }

    public AdatpteSizeTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AdatpteSizeTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnGlobalLayoutListener(this);
        super.onDetachedFromWindow();
    }

    /**
     * Each layout pass with more than one line shrinks the text by 1 px. setTextSize triggers
     * another layout, so it repeats until the text fits one line. The listener is removed on detach.
     */
    @Override
    public void onGlobalLayout() {
        int lineCount = getLineCount();
        if (lineCount > 1) {
            float textSize = getTextSize();
            --textSize;
            setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        }
    }
}
