/*
 * Builds a compound view by inflating go_top_image into itself and gives setters for its image and
 * two text lines. Every constructor runs initViews, so the child references are set before any
 * setter can be called. Each text setter makes its line visible as it sets it, and hideTexts hides
 * both lines.
 */
package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;

public class GoTopImage extends RelativeLayout {
    private Context context = null;
    private ImageView image = null;
    private TextView text1View = null;
    private TextView text2View = null;

    public GoTopImage(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public GoTopImage(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.context = context;
        initViews();
    }

    public GoTopImage(Context context, AttributeSet attributeSet, int defStyle) {
        super(context, attributeSet, defStyle);
        this.context = context;
        initViews();
    }

    private void initViews() {
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true, the inflated views become children of this RelativeLayout, so
        // the findViewById calls below search them.
        layoutInflater.inflate(R.layout.go_top_image, this, true);
        image = (ImageView) findViewById(R.id.img_top);
        text1View = (TextView) findViewById(R.id.txt1);
        text2View = (TextView) findViewById(R.id.txt2);
    }

    /**
     * GONE frees their space; setText1 and setText2 make a line visible again.
     */
    public final void hideTexts() {
        text1View.setVisibility(View.GONE);
        text2View.setVisibility(View.GONE);
    }

    public void setImgResourse(int resId) {
        // The null check covers a layout that lacks the id, since findViewById then returns null.
        if (image != null) {
            image.setImageResource(resId);
        }
    }

    public void setText1(String text) {
        if (text1View != null) {
            text1View.setVisibility(View.VISIBLE);
            text1View.setText(text);
        }
    }

    public void setText2(String text) {
        if (text2View != null) {
            text2View.setVisibility(View.VISIBLE);
            text2View.setText(text);
        }
    }

    public void setTxtSize(float size) {
        // TextView.setTextSize(float) reads the value as scaled pixels.
        text1View.setTextSize(size);
        text2View.setTextSize(size);
    }
}
