/*
 * Forwards scroll offsets to an optional listener, tells the pull-to-refresh library whether it
 * has reached the bottom, and scrolls back to the top when its GoTopImage is clicked.
 * setScrollListener must be given the button first, because it registers this view as that
 * button's click listener.
 */
package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.support.v4.widget.NestedScrollView;
import android.util.AttributeSet;
import android.view.View;

import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.util.CommonUtil;

public class GoTopScrollView extends NestedScrollView implements View.OnClickListener,
        com.handmark.pulltorefresh.library.Pullable {
    public GoTopImage goTopImage = null;
    public String text1 = null;
    public String text2 = null;
    private Context context = null;
    private OnScrollPositionListener scrollListener = null;
    public boolean showCount = false;
    private int count = 0;

    public GoTopScrollView(Context context) {
        super(context);
        this.context = context;
    }

    public GoTopScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public GoTopScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    public void setScrollListener(GoTopImage goTopImage) {
        this.goTopImage = goTopImage;
        // After this, clicks on the button reach onClick below.
        goTopImage.setOnClickListener(this);
    }

    public void setShowCount(boolean showCount) {
        this.showCount = showCount;
    }

    public void setText1(String str) {
        // A null value is ignored and the earlier text is kept.
        if (str != null) {
            text1 = str;
        }
    }

    public void setText2(String str) {
        if (str != null) {
            text2 = str;
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        int i = 0;
        switch (id) {
            // Handled only when the clicked view's id is goto_top, so the view passed to
            // setScrollListener must carry that id.
            case R.id.goto_top:
                // The icon is swapped before the scroll to the top starts.
                goTopImage.setImgResourse(R.mipmap.icon_top2);
                fling(i);
                smoothScrollTo(0, 0);

                CommonUtil.animateGoTop(context, goTopImage, true);
                break;
            default:
                break;
        }

    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            // t is the new vertical scroll offset in pixels.
            scrollListener.onScrolled(this, t);
        }
    }

    // true when scrolled to the bottom
    @Override
    public final boolean canPullUp() {
        // Needs a child at index 0; with a child 2000 tall in a view 800 tall, this turns true
        // once scrollY reaches 1200.
        return getScrollY() >= getChildAt(0).getHeight() - getMeasuredHeight();
    }

    public void setScrollViewListener(OnScrollPositionListener scrollviewlistener) {
        this.scrollListener = scrollviewlistener;
    }

    public interface OnScrollPositionListener {
        public void onScrolled(GoTopScrollView scrollView, int y);
    }
}
