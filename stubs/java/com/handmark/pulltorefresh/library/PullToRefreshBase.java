// Stand-in for the handmark pull-to-refresh base (not served): small working replacement written from the app's calls.
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A vertical layout holding the refreshable view and a label bar under it. Pulling up while the
 * view is at its end shows the pull label, past three touch slops the release label; letting go
 * there shows the refreshing label and calls the listener until onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
    private final T refreshableView;
    private final LoadingLayout loadingLayout;
    private final int touchSlop;
    private Mode mode = Mode.PULL_FROM_END;
    private OnRefreshListener<T> listener;
    private boolean refreshing;
    private boolean atEnd;
    private float downY;

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setPadding(0, 0, 0, 0);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        refreshableView = createRefreshableView(context, attrs);
        refreshableView.setId(View.NO_ID);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        loadingLayout = new LoadingLayout(context);
        loadingLayout.setVisibility(GONE);
        addView(loadingLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /** Builds the inner view from the attributes given to this layout (e.g. numColumns). */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final LoadingLayout getLoadingLayoutProxy() {
        return loadingLayout;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        this.listener = listener;
    }

    public final Mode getMode() {
        return mode;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    /** The inner view always scrolls, refreshing or not. */
    public final void setScrollingWhileRefreshingEnabled(boolean enabled) {
    }

    /** No indicator is drawn. */
    public final void setShowIndicator(boolean show) {
    }

    /** Starts a refresh as a completed pull does (also the way tests trigger one). */
    public final void setRefreshing() {
        refreshing = true;
        loadingLayout.show(loadingLayout.refreshingLabel);
        if (listener != null) {
            listener.onRefresh(this);
        }
    }

    public final void onRefreshComplete() {
        refreshing = false;
        loadingLayout.setVisibility(GONE);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mode != Mode.DISABLED && !refreshing) {
            float pulled = downY - ev.getY();
            switch (ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downY = ev.getY();
                    atEnd = !refreshableView.canScrollVertically(1);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (atEnd && pulled > touchSlop) {
                        loadingLayout.show(pulled > 3 * touchSlop ? loadingLayout.releaseLabel : loadingLayout.pullLabel);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if (atEnd && pulled > 3 * touchSlop) {
                        setRefreshing();
                    } else {
                        loadingLayout.setVisibility(GONE);
                    }
                    break;
                default:
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public enum Mode {
        DISABLED, PULL_FROM_END
    }

    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** The label bar under the refreshable view. */
    public static final class LoadingLayout extends TextView {
        CharSequence pullLabel;
        CharSequence releaseLabel;
        CharSequence refreshingLabel;

        LoadingLayout(Context context) {
            super(context);
            setGravity(android.view.Gravity.CENTER);
            int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
            setPadding(0, padding, 0, padding);
        }

        void show(CharSequence label) {
            setText(label);
            setVisibility(VISIBLE);
        }

        public void setPullLabel(CharSequence label) {
            pullLabel = label;
        }

        public void setReleaseLabel(CharSequence label) {
            releaseLabel = label;
        }

        public void setRefreshingLabel(CharSequence label) {
            refreshingLabel = label;
        }
    }
}
