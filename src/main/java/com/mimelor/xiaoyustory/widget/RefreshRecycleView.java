package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * The RecyclerView placed inside the app's pull-to-refresh layouts.
 */
public class RefreshRecycleView extends RecyclerView {

    public RefreshRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
