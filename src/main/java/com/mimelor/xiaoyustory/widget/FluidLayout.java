/*
 * Places visible children left to right and wraps to a new row when the next child, margins
 * included, would go past the inner width. onMeasure runs this wrap pass to size the container
 * from the widest row and the sum of the row heights, plus padding, for any dimension that is not
 * EXACTLY. onLayout repeats the same test against the final width, stores each row and its height
 * in rows and rowHeights, then positions the children and shifts each one down within its row by
 * its own gravity or the container's.
 */
package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;

import com.mimelor.xiaoyustory.R;

import java.util.ArrayList;
import java.util.List;

public class FluidLayout extends ViewGroup {
    /**
     * Only CENTER and BOTTOM change the offset; any other value, including combined flags, aligns
     * to the top of the row.
     */
    private int gravity = Gravity.TOP;
    /**
     * Rebuilt on every onLayout; rowHeights.get(i) is the height of rows.get(i).
     */
    private List<List<View>> rows = new ArrayList<>();
    private List<Integer> rowHeights = new ArrayList<>();

    public FluidLayout(Context context) {
        this(context, null);
    }

    public FluidLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FluidLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FluidLayout);
        // Reads attribute index 0 of the FluidLayout styleable; when it is absent the result is -1
        // and TOP is kept.
        int index = a.getInt(0, -1);
        if (index >= 0) {
            setGravity(index);
        }
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = 0, height = 0;
        int rowWidth = 0, rowHeight = 0;

        int childCount = getChildCount();
        // With an inner width of 300 and children 120, 120 and 100 wide and 40, 50 and 30 tall,
        // the first row is 240 wide and 50 tall, and the third child wraps, giving a width of 240
        // and a height of 80.
        for (int i = 0; i < childCount; ++i) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) {
                // A GONE last child still closes the open row so that its height is counted.
                if (i == childCount - 1) {
                    width = Math.max(rowWidth, width);
                    height = height + rowHeight;
                }
                continue;
            }

            // measureChild subtracts only the padding, so the margins are added by hand below.
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            // The cast needs FluidLayout.LayoutParams, which the generateLayoutParams overrides
            // provide.
            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            int childHeight = child.getMeasuredHeight() + params.topMargin + params.bottomMargin;

            // A child wider than the inner width gets a row of its own; the empty row before it
            // adds a height of 0.
            if (rowWidth + childWidth > widthSize - getPaddingLeft() - getPaddingRight()) {
                // new row
                width = Math.max(width, rowWidth);
                height += rowHeight;
                rowWidth = childWidth;
                rowHeight = childHeight;// 创建新行时保存当前行高
            }
            else {
                // current row (keep max height)
                rowWidth = rowWidth + childWidth;
                rowHeight = Math.max(rowHeight, childHeight);
            }

            // the last one
            if (i == childCount - 1) {
                width = Math.max(rowWidth, width);
                height = height + rowHeight;
            }
        }

        // make sure the padding is available
        if (widthMode != MeasureSpec.EXACTLY) {
            // AT_MOST and UNSPECIFIED both take the content size plus padding.
            widthSize = width + getPaddingLeft() + getPaddingRight();
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            heightSize = height + getPaddingTop() + getPaddingBottom();
        }

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Cleared because onLayout can run many times for one instance.
        rows.clear();
        rowHeights.clear();

        // fill the rows
        int width = getWidth();
        int rowWidth = 0, rowHeight = 0;
        List<View> rowViews = new ArrayList<>();
        int childCount = getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == View.GONE) continue;

            LayoutParams params = (LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Same wrap test as onMeasure, but against getWidth, so rows follow the final width.
            if (rowWidth + childWidth + params.leftMargin + params.rightMargin > width - getPaddingLeft() - getPaddingRight()) {
                // new row
                rowHeights.add(rowHeight);
                rows.add(rowViews);
                rowWidth = 0;
                rowHeight = params.topMargin + childHeight + params.bottomMargin;// 新行的行高为上下边距加上子view的高度
                rowViews = new ArrayList<>();
            }

            rowWidth += childWidth + params.leftMargin + params.rightMargin;
            rowHeight = Math.max(rowHeight, childHeight + params.topMargin + params.bottomMargin);// 过滤出最大的行高
            rowViews.add(child);
        }

        // The open row is stored after the loop; with no visible children this gives one empty
        // row.
        rowHeights.add(rowHeight);
        rows.add(rowViews);

        // layout the children
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int rowCount = rows.size();
        for (int i = 0; i < rowCount; i++) {
            rowViews = rows.get(i);
            rowHeight = rowHeights.get(i);
            int viewCount = rowViews.size();
            for (int j = 0; j < viewCount; j++) {
                View child = rowViews.get(j);
                if (child.getVisibility() == View.GONE) continue;

                LayoutParams params = (LayoutParams) child.getLayoutParams();
                // A child gravity of 0 or more overrides the container gravity, and -1 inherits
                // it.
                int gravity = params.gravity >= 0 ? params.gravity : this.gravity;
                int offset = 0;
                if (gravity == Gravity.CENTER) {// center
                    // With a row height of 50, a child 30 tall and no margins, CENTER gives an
                    // offset of 10 and BOTTOM gives 20.
                    offset = (rowHeight - params.topMargin - params.bottomMargin - child.getMeasuredHeight()) / 2;
                }
                else if (gravity == Gravity.BOTTOM) {// bottom
                    offset = rowHeight - params.topMargin - params.bottomMargin - child.getMeasuredHeight();
                }

                int childLeft = left + params.leftMargin;
                int childTop = top + offset + params.topMargin;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(), childTop + child.getMeasuredHeight());// 根据子view的实际大小布局
                left += child.getMeasuredWidth() + params.leftMargin + params.rightMargin;
            }

            left = getPaddingLeft();
            top += rowHeight;
        }
    }

    public void setGravity(int gravity) {
        // Requests a layout only when the value changes.
        if (this.gravity != gravity) {
            this.gravity = gravity;
            requestLayout();
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // Both dimensions end up WRAP_CONTENT, because the int argument is used as the height.
        return new LayoutParams(LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    public static class LayoutParams extends MarginLayoutParams {
        @android.view.ViewDebug.ExportedProperty(category = "layout", mapping = {@android.view.ViewDebug.IntToString(
                from = Gravity.TOP,
                to = "TOP"), @android.view.ViewDebug.IntToString(
                        from = Gravity.BOTTOM,
                        to = "BOTTOM"), @android.view.ViewDebug.IntToString(
                                from = Gravity.CENTER,
                                to = "CENTER")})
        public int gravity = -1;

        public LayoutParams(int w) {
            // The argument sets the height; the width is always WRAP_CONTENT.
            super(LayoutParams.WRAP_CONTENT, w);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.FluidLayout_Layout);
            // Reads attribute index 0 of FluidLayout_Layout; -1 when absent means the child
            // follows the container gravity.
            gravity = a.getInt(0, -1);
            a.recycle();
        }
    }
}
