/*
 * Reserves a 1dp gap below items in a RecyclerView and fills the gaps between on-screen items with
 * line_color across the padded width.
 */
package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.common.commontool.util.DensityUtils;
import com.mimelor.xiaoyustory.R;

public final class HorItemDecoration extends RecyclerView.ItemDecoration {
    private int dividerHeight;
    /**
     * Set false here and not changed in this class, so position 0 also gets a gap.
     */
    private boolean skipFirst;
    private Paint dividerPaint;

    public HorItemDecoration(Context context) {
        dividerHeight = DensityUtils.dp2px(context, 1);
        skipFirst = false;

        dividerPaint = new Paint();
        dividerPaint.setColor(context.getResources().getColor(R.color.line_color));
    }

    @Override
    public final void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        int count = parent.getChildCount();
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        // Loops over attached children, not adapter positions; the last child gets no line, though
        // its gap is still reserved.
        for (int i = 0; i < count - 1; i++) {
            View view = parent.getChildAt(i);
            // The line fills the gap that getItemOffsets reserves below the item's bottom edge.
            c.drawRect(left, view.getBottom(), right, view.getBottom() + dividerHeight, dividerPaint);
        }
    }

    @Override
    public final void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // Only a position of 0 is skipped, and only when skipFirst is set; any other value, -1
        // included, gets the gap.
        int itemPosition = parent.getChildAdapterPosition(view);
        if (skipFirst && (0 == itemPosition)) {
            return;
        }

        outRect.bottom = dividerHeight;
    }
}
