// Stand-in for the pull-to-refresh layout (not served): small working replacement written from the app's calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Holds a scrolling content view. A pull up that starts with the content at its end (a Pullable
 * inside says so, else the first child cannot scroll further) shows a progress bar and calls
 * onLoadMore until loadMoreFinish; a pull down at the top calls onRefresh.
 */
public class PullToRefreshLayout extends FrameLayout {
    private final int touchSlop;
    private ProgressBar progressBar;
    private OnRefreshListener listener;
    private boolean loading;
    private boolean atEnd;
    private boolean atTop;
    private float downY;

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** Starts loading more as a pull up at the end does (also the way tests trigger it). */
    public void autoLoad() {
        if (progressBar == null) {
            progressBar = new ProgressBar(getContext());
            addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        }
        loading = true;
        progressBar.setVisibility(VISIBLE);
        if (listener != null) {
            listener.onLoadMore();
        }
    }

    /** Ends loading more; result 0 is a loaded page, others (e.g. 6) mean nothing more came. */
    public void loadMoreFinish(int result) {
        loading = false;
        if (progressBar != null) {
            progressBar.setVisibility(GONE);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            View content = getChildAt(0);
            Pullable pullable = findPullable(content);
            atEnd = pullable != null ? pullable.canPullUp() : !content.canScrollVertically(1);
            atTop = !content.canScrollVertically(-1);
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP && listener != null && !loading) {
            if (atEnd && downY - ev.getY() > touchSlop) {
                autoLoad();
            } else if (atTop && ev.getY() - downY > touchSlop) {
                listener.onRefresh();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private static Pullable findPullable(View view) {
        if (view instanceof Pullable) {
            return (Pullable) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Pullable pullable = findPullable(((ViewGroup) view).getChildAt(i));
                if (pullable != null) {
                    return pullable;
                }
            }
        }
        return null;
    }

    public interface OnRefreshListener {
        /** Pull down at the top; nothing happens unless overridden. */
        default void onRefresh() {
        }

        void onLoadMore();
    }
}
