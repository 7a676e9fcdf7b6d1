/*
 * A RelativeLayout that lets the user drag its first child down with damping and lets it slide
 * back on release. When loading has finished and the view is not expanded, onInterceptTouchEvent
 * passes every event to onTouchEvent and takes over the gesture once pulling starts. onTouchEvent
 * records the touch point and the header bounds on press. On a vertical move it picks a direction,
 * caps the offset at maxPull, scales it by 0.27 and lays the content out lower. On release or
 * cancel it animates the content back over 200 ms. setHeader must be called before the first
 * touch, and content is set only when the view is inflated with at least one child.
 */
package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.RelativeLayout;

import com.mimelor.xiaoyustory.R;

/**
 * 可以下拉列表
 */
public class PullScrollView extends RelativeLayout
{
    private View header;

    /**
     * 下拉的内容
     */
    private View content;

    /**
     * Cap on the raw finger distance before the 0.27 scale, in pixels; 0 when built without
     * attributes and -1 when the attribute is missing.
     */
    private int maxPull;

    /**
     * The content only moves while its new top stays at or above currentBottom minus this value.
     */
    private int expandThreshold;

    private OnTurnListener listener;

    /**
     * 开始top距离
     */
    private int startTop;

    /**
     * 开始Bottom距离
     */
    private int startBottom;

    /**
     * currentTop and currentBottom are header bounds worked out from the pull; the header itself
     * is never moved in this class.
     */
    private int currentTop;

    private int currentBottom;

    /**
     * 记录内容区最初的位置和高度.
     */
    private Rect originRect = new Rect();

    /**
     * 按下的点坐标
     */
    private PointF touchDown = new PointF();

    /**
     * 是否正在下拉
     */
    private boolean pulling = false;

    /**
     * 是否处于最顶部.
     */
    private boolean atTop = false;

    /**
     * 是否处于扩展状态.
     */
    private boolean expand = true;

    /**
     * 是否加载完成
     */
    private boolean loadFinished = false;

    /**
     * 当前的状态所处状态,取值为{@link ScrollState#PULL_UP}、
     * {@link ScrollState#PULL_DOWN}和{@link ScrollState#IDLE}.
     */
    private int state = ScrollState.IDLE;

    /**
     * PullView中所处的状态.
     */
    private static final class ScrollState
    {
        /**
         * 向上牵拉的状态
         */
        public static final int PULL_UP = 1;

        /**
         * 向下牵拉的状态
         */
        public static final int PULL_DOWN = 2;

        /**
         * 空闲状态
         */
        public static final int IDLE = 3;

    }

    public PullScrollView(Context context)
    {
        super(context);
        initAttributes(context, null);
    }

    public PullScrollView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public PullScrollView(Context context, AttributeSet attrs,
                          int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initAttributes(context, attrs);
    }

    private void initAttributes(Context context, AttributeSet attrs)
    {
        // Overscroll effects are turned off so they do not draw alongside the manual pull.
        this.setOverScrollMode(View.OVER_SCROLL_NEVER);

        if (attrs != null)
        {
            TypedArray array = context.obtainStyledAttributes(attrs,
                    R.styleable.PullScrollView);
            if (array != null)
            {
                // getDimension returns pixels as a float, and the cast drops the fraction.
                maxPull = (int) array.getDimension(1, -1);
                expandThreshold = (int) array.getDimension(2, -1);
                array.recycle();
            }
        }
    }

    /**
     * 设置头部视图
     */
    public void setHeader(View header)
    {
        this.header = header;
    }

    /**
     * 设置展开
     */
    public void setExpand(boolean expand)
    {
        this.expand = expand;
    }

    /**
     * 装载完成
     */
    public void setLoadFinish(boolean isLoadFinish)
    {
        this.loadFinished = isLoadFinish;
    }

    /**
     * 监听事件
     */
    public void setOnTurnListener(OnTurnListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected void onFinishInflate()
    {
        // content is taken once after inflation; without a child it stays null and onTouchEvent
        // skips all pull handling.
        if (getChildCount() > 0)
        {
            content = getChildAt(0);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt)
    {
        super.onScrollChanged(l, t, oldl, oldt);
        // atTop tells the next move at scroll 0 to reset the touch anchor, so the offset counts
        // from where the finger is when the top is reached.
        if (getScrollY() == 0)
        {
            atTop = true;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        if (loadFinished && !expand)
        {
            // Events are sent to onTouchEvent here so the gesture is tracked while children still
            // get it; once pulling is true the rest of the gesture is intercepted.
            onTouchEvent(ev);

            if (pulling)
            {
                return true;
            }
            else
            {
                return super.onInterceptTouchEvent(ev);
            }
        }
        else
        {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (content != null)
        {
            float pullOffset = 0;
            switch (event.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    // The header bounds are snapshotted per press, and a null header throws here.
                    touchDown.set(event.getX(), event.getY());
                    startTop = header.getTop();
                    currentTop = startTop;
                    startBottom = header.getBottom();
                    currentBottom = startBottom;
                    return super.onTouchEvent(event);

                case MotionEvent.ACTION_MOVE:
                    float y = Math.abs(event.getY() - touchDown.y);
                    // A move counts only past 10 pixels and when it is more vertical than
                    // horizontal; dy 15 with dx 20 is ignored.
                    if ((y > 10) && (y > Math.abs(event.getX() - touchDown.x)))
                    {
                        content.clearAnimation();
                        if (getScrollY() == 0)
                        {
                            // At scroll 0 each counted move resets state to IDLE, so the sign of
                            // this move's offset chooses the direction again.
                            state = ScrollState.IDLE;
                            if (atTop)
                            {
                                atTop = false;

                                // 调整按下时的位置
                                touchDown.y = event.getY();
                            }
                        }

                        // 牵拉的距离.
                        pullOffset = event.getY() - touchDown.y;

                        // The direction is latched on the first move out of IDLE. It is kept until
                        // ACTION_UP or ACTION_CANCEL arrives at scroll 0.
                        if ((pullOffset < 0) && (state == ScrollState.IDLE))
                        {
                            state = ScrollState.PULL_UP;
                        }
                        else if ((pullOffset > 0) && (state == ScrollState.IDLE))
                        {
                            state = ScrollState.PULL_DOWN;
                        }

                        if (state == ScrollState.PULL_UP)
                        {
                            if (!(pullOffset < 0))
                            {
                                // Pulling up never shifts the content; pulling stays false and the
                                // event goes to the normal handling.
                                pullOffset = 0;
                            }
                            pulling = false;
                        }
                        else if (state == ScrollState.PULL_DOWN)
                        {
                            // At scroll 0 any positive offset starts pulling, and it stays true
                            // for the rest of the gesture even if the finger comes back up.
                            if (getScrollY() <= pullOffset)
                            {
                                pulling = true;
                            }

                            if (pullOffset < 0)
                            {
                                // A negative offset while pulling down is held at 0, so the
                                // content never goes above its original place.
                                pullOffset = 0;
                            }
                            else if (pullOffset > maxPull)
                            {
                                pullOffset = maxPull;
                            }
                        }

                        if (pulling)
                        {
                            // 记录初始位置.
                            if (originRect.isEmpty())
                            {
                                // The original bounds are captured once per pull, before the first
                                // shift, and cleared on release.
                                originRect.set(content.getLeft(),
                                        content.getTop(), content.getRight(),
                                        content.getBottom());
                            }

                            // 两个view拉动距离有所差别
                            currentTop = startTop;
                            // The computed header bottom moves half as far as the content; with
                            // startBottom 300 and an offset of 200, currentBottom is 327 and the
                            // content moves 54 pixels.
                            currentBottom = (int) (startBottom + 0.5f * pullOffset * 0.27f);
                            pullOffset = pullOffset * 0.27f;

                            int top = (int) (originRect.top + pullOffset);
                            int bottom = (int) (originRect.bottom + pullOffset);
                            // With originRect.top 200, top 254 and expandThreshold 30, 254 <= 297
                            // holds and the content is laid out 54 pixels lower.
                            if (top <= currentBottom - expandThreshold)
                            {
                                content.layout(originRect.left,
                                        top,
                                        originRect.right,
                                        bottom);
                            }
                        }
                    }
                    break;

                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    if (!originRect.isEmpty() && pulling)
                    {
                        // The layout is reset at once while the animation starts at the current
                        // displacement, for example 54 pixels, and moves to 0, so the content
                        // appears to slide back.
                        TranslateAnimation anim = new TranslateAnimation(0, 0,
                                content.getTop() - originRect.top, 0);
                        anim.setDuration(200);
                        content.startAnimation(anim);
                        content.layout(originRect.left, originRect.top,
                                originRect.right, originRect.bottom);
                        originRect.setEmpty();
                    }

                    // The direction is only cleared when released at scroll 0; otherwise it
                    // carries into the next gesture.
                    if (getScrollY() == 0)
                    {
                        state = ScrollState.IDLE;
                    }
                    pulling = false;
                    break;
                default:
                    break;
            }
        }

        // While pulling, the event is consumed without reaching RelativeLayout; an exception from
        // the super call counts as not handled.
        boolean handled = pulling;
        try
        {
            if (!pulling)
            {
                handled = super.onTouchEvent(event);
            }
        }
        catch (Exception localException)
        {
            handled = false;
        }
        return handled;
    }

    public interface OnTurnListener
    {
    }

}
