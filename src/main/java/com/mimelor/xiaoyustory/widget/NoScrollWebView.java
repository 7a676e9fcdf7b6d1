package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.webkit.WebView;

/**
 * WebView for use inside a scroll view: it measures tall enough to show its whole page.
 */
public class NoScrollWebView extends WebView {

    public NoScrollWebView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
    }
}
