/*
 * Vertical container whose sticky_header child shrinks and grows as the user drags over the
 * sticky_content child. It takes over vertical drags once they pass the touch slop: upward while
 * the header is open, downward when giveUpListener agrees. onTouchEvent then resizes the header by
 * each move delta. On release it animates the header shut if it is at or below half its original
 * height, or back open otherwise, and tells upTouchListener. The views are looked up when the
 * window first gains focus, or by setHeaderHeight if the header had no measured height yet.
 */
package com.mimelor.xiaoyustory.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import java.util.NoSuchElementException;

public class ScrollLayout extends LinearLayout {

    private static final String TAG = "ScrollLayout";

    /**
     * headerState is only OPEN or HIDE. An upward drag is only intercepted while it is OPEN.
     */
    private static final int HEADER_STATE_OPEN = 1;
    private static final int HEADER_STATE_HIDE = 2;

    private int headerState = HEADER_STATE_OPEN;

    private View stickyHeader = null;
    private View stickyContent = null;
    private OnGiveUpTouchEventListener giveUpListener = null;
    private OnUpTouchCompleteListener upTouchListener = null;

    /**
     * Sets the upper limit in setHeaderHeight and the 50% collapse threshold in onTouchEvent.
     */
    private int originalHeaderHeight = 0;//Header最大高度
    private int headerHeight = 0;//Header当前高度
    private int touchSlop = 0;

    /**
     * Last touch point, updated at the end of every onTouchEvent, so each move is measured from
     * the previous event.
     */
    private int downX = 0;
    private int downY = 0;
    /**
     * Down point for onInterceptTouchEvent, so intercept decisions use the total distance since
     * ACTION_DOWN.
     */
    private int interceptDownX = 0;
    private int interceptDownY = 0;

    private boolean stickyEnabled = true;

    private boolean headerMeasured = false;
    private boolean headerFirstShown = true;

    private boolean initialized = false;

    /**
     * 是否折叠
     */
    private boolean collapsed = false;

    /**
     * header view的高度
     */
    private int measuredHeaderHeight = 0;

    public ScrollLayout(Context context) {
        super(context);
    }

    public ScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 当View显示的时候会调用此方法,此方法可以重复调用
     * */
    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) {
            // Runs the lookup at most once; later focus changes do nothing even if the views were
            // not found.
            if ((stickyHeader == null || stickyContent == null)) {
                if (!initialized) {
                    initStickyViews();
                    initialized = true;
                }
            }
        }
    }

    private void initStickyViews() {
        int headerId = getResources().getIdentifier("sticky_header", "id", getContext().getPackageName());
        int contentId = getResources().getIdentifier("sticky_content", "id", getContext().getPackageName());
        // getIdentifier returns 0 for an unknown name, so a layout without both ids fails right
        // away.
        if ((headerId == 0) || (contentId == 0)) {
            throw new NoSuchElementException("Did your view with id \"sticky_header\" or \"sticky_content\" exists?");
        }

        stickyHeader = findViewById(headerId);
        stickyContent = findViewById(contentId);
        // The height is read at focus time; if the header has not been measured yet it is 0 and
        // headerMeasured stays false.
        originalHeaderHeight = stickyHeader.getMeasuredHeight();
        measuredHeaderHeight = stickyHeader.getMeasuredHeight();

        headerHeight = originalHeaderHeight;
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        if (headerHeight > 0) {
            headerMeasured = true;
        }
        new StringBuilder().append("mTouchSlop = ").append(touchSlop).append("mHeaderHeight = ").append(headerHeight);
    }

    public int getOriginalHeight() {
        return measuredHeaderHeight;
    }

    public interface OnGiveUpTouchEventListener {
        public boolean canGiveUpTouch();
    }

    /**
     * 监听滑动成功 折叠，展开的回调
     * */
    public interface OnUpTouchCompleteListener {
        public void onCollapse();

        public void onExpand();
    }

    public void setOnGiveUpTouchEventListener(OnGiveUpTouchEventListener giveUpTouchEventListener) {
        this.giveUpListener = giveUpTouchEventListener;
    }

    public void setOnUpTouchCompleteListener(OnUpTouchCompleteListener upTouchListener) {
        this.upTouchListener = upTouchListener;
    }

    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        boolean intercept = false;
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                interceptDownX = x;
                interceptDownY = y;

                downX = x;
                downY = y;
                intercept = false;
                break;
            case MotionEvent.ACTION_MOVE:
                int deltaY = y - interceptDownY;
                int deltaX = x - interceptDownX;
                // While headerFirstShown is true, a move whose y lies within the current header
                // height is never intercepted.
                if (headerFirstShown && y <= getHeaderHeight()) {//在header范围内不拦截
                } else if (Math.abs(deltaY) > Math.abs(deltaX)) {
                    // With a touch slop of 8, an upward drag needs deltaY of -8 or less.
                    if (headerState == HEADER_STATE_OPEN && deltaY <= -touchSlop) {//正在展开且上拉的距离超过系统定义一般的最小值
                        intercept = true;
                    } else if ((giveUpListener != null && giveUpListener.canGiveUpTouch()) && deltaY >= touchSlop) {//内部View放弃触摸且下拉距离超过最小值
                        intercept = true;
                    }

                }
                break;
            case MotionEvent.ACTION_UP:
                interceptDownX = interceptDownY = 0;
                intercept = false;
                break;
        }
        // When sticky is off, no move is intercepted, whatever was decided above.
        return intercept && stickyEnabled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // When sticky is off, every event is consumed without changing the header.
        if (!stickyEnabled) {
            return true;
        }
        int x = (int) event.getX();
        int y = (int) event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                // deltaY is measured from the previous event; for example, a 300 px header dragged
                // from y 500 to 480 shrinks to 280.
                int deltaY = y - downY;
                StringBuilder builder = new StringBuilder();
                builder.append("mHeaderHeight=")
                        .append(this.headerHeight)
                        .append("  deltaY=")
                        .append(deltaY)
                        .append("  mlastY=")
                        .append(downY);
                headerHeight += deltaY;
                setHeaderHeight(headerHeight);//直接跟着手指y的移动改变Header的高度
                break;
            case MotionEvent.ACTION_UP:
                float destHeight = 0;
                // With an original height of 400, releasing at 200 collapses the header and
                // releasing at 201 reopens it.
                if (headerHeight <= originalHeaderHeight * 0.5) {
                    headerState = HEADER_STATE_HIDE;
                    destHeight = 0;
                    if (upTouchListener != null) {
                        upTouchListener.onCollapse();
                    }
                    collapsed = true;
                } else {
                    headerState = HEADER_STATE_OPEN;
                    destHeight = originalHeaderHeight;
                    // onCollapse fires on every collapsing release, but onExpand only fires after
                    // a collapse.
                    if (collapsed) {
                        if (upTouchListener != null) {
                            upTouchListener.onExpand();
                        }
                        collapsed = false;
                    }
                }
                // Animates from the current height to 0 or to the full height without changing
                // originalHeaderHeight.
                smoothSetHeaderHeight(headerHeight, (int) destHeight, false);//当Up时顺滑关闭或打开Header
                break;
        }
        downX = x;
        downY = y;
        return true;
    }

    public void setOriginalHeaderHeight(int originalHeaderHeight) {
        this.originalHeaderHeight = originalHeaderHeight;
    }

    public final void setHeaderHeights(int height) {
        setOriginalHeaderHeight(height);
        setHeaderHeight(height);
    }

    public void setHeaderHeight(int nowHeight) {
        // Looks up the views lazily. If the header still has no measured height, the previous
        // originalHeaderHeight is put back, because initStickyViews would have set it to 0.
        if (!headerMeasured) {
            int maxHeight = originalHeaderHeight;
            initStickyViews();
            if (!headerMeasured) {
                originalHeaderHeight = maxHeight;
            }
        }
        // Clamps to 0 through originalHeaderHeight; for example, 450 with a 400 maximum becomes
        // 400.
        if (nowHeight <= 0) {
            nowHeight = 0;
        } else if (nowHeight > originalHeaderHeight) {
            nowHeight = originalHeaderHeight;
        }
        if (nowHeight == 0) {
            headerState = HEADER_STATE_HIDE;
        }else {
            headerState = HEADER_STATE_OPEN;
        }
        // headerHeight only changes when the header view and its layout params exist.
        if ((stickyHeader != null) && (stickyHeader.getLayoutParams() != null)) {
            stickyHeader.getLayoutParams().height = nowHeight;
            stickyHeader.requestLayout();
            headerHeight = nowHeight;
        }
    }

    public int getHeaderHeight() {
        return headerHeight;
    }

    public void setSticky(boolean isSticky) {
        this.stickyEnabled = isSticky;
    }

    private void smoothSetHeaderHeight(final int startHeight, final int endHeight, final boolean resetOriginalHeight) {
        // 13 frames about 10 ms apart, so one animation takes roughly 130 ms.
        final float step = 10;// 每帧间隔10毫秒
        final int times = 13; // 分成13帧
        // Example: going from 280 to 0 gives steps of about -21.5. Frame 0 is 280 and frame 1 is
        // 258, and the last frame is set to exactly 0 so rounding cannot leave a gap.
        final float stepSize = (endHeight - startHeight) / (float) times;

        new Thread("Thread#smoothSetHeaderHeight") {
            @Override
            public final void run() {
                for (int i = 0; i < times; i++) {
                    final int height;
                    if (i == times - 1) {// 最后一帧直接设为目标高度
                        height = endHeight;
                    } else {
                        height = (int) (startHeight + stepSize * i);// 均分
                    }
                    // Height changes are posted to the view's UI thread because this loop runs on
                    // a background thread.
                    post(new Runnable() {  // 在线程中无法刷新UI,所以需要用post一个runnable到主线程（UI线程）中
                        @Override
                        public final void run() {
                            setHeaderHeight(height);
                        }
                    });

                    try {
                        this.sleep((long) step);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // This runs on the background thread once the last post has been queued.
                if (resetOriginalHeight) {
                    setOriginalHeaderHeight(endHeight);
                }
            }
        }.start();
    }
}
