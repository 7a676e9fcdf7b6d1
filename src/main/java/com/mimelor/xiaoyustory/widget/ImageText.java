/*
 * Stacks an ImageView above a TextView in a vertical, horizontally centred LinearLayout built in
 * code, with setters that forward to the two children.
 */
package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * An image with a text line under it, used as a tab or a choice button.
 */
public class ImageText extends LinearLayout {

    private ImageView imageView = null;
    private TextView textView = null;

    public ImageText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        imageView = new ImageView(context);
        textView = new TextView(context);
        addView(imageView);
        addView(textView);
    }

    public void setImage(int resId) {
        imageView.setImageResource(resId);
    }

    /**
     * Sets the background of the image child only, not of the whole view, so a picture from
     * setImage draws over it.
     */
    public void setBackgroung(int resId) {
        imageView.setBackgroundResource(resId);
    }

    public void setText(int resId) {
        textView.setText(resId);
    }

    public void setText(String text) {
        textView.setText(text);
    }
}
