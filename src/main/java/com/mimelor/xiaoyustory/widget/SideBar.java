/*
 * Divides its height into 27 equal cells, draws one label per cell and maps a touch's vertical
 * position to a cell index. That index goes to the attached RecyclerView's adapter as a section
 * number through SectionIndexer. The returned position is scrolled to the top through a
 * LinearLayoutManager. setupWithRecycler has to be called first; until then touches are consumed
 * and ignored.
 */
package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SectionIndexer;

/**
 * Vertical letter index. Touching a letter scrolls the attached list to that letter's section,
 * looked up through the list adapter's SectionIndexer (sections in LETTERS order).
 */
public class SideBar extends View {

    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L",
            "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RecyclerView recyclerView = null;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setupWithRecycler(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = (float) getHeight() / LETTERS.length;
        // Text size is 80% of the smaller of cell height and view width, so a narrow bar shrinks
        // the letters too.
        paint.setTextSize(Math.min(cell, getWidth()) * 0.8f);
        for (int i = 0; i < LETTERS.length; i++) {
            canvas.drawText(LETTERS[i], getWidth() / 2f, cell * (i + 0.8f), paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Example: height 540 gives 20px cells, and y 105 maps to index 5, F; a move far enough
        // below the bar gives 27 or more and is ignored.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        if (index >= 0 && index < LETTERS.length && recyclerView != null
                && recyclerView.getAdapter() instanceof SectionIndexer) {
            int position = ((SectionIndexer) recyclerView.getAdapter()).getPositionForSection(index);
            if (position >= 0) {
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 0);
            }
        }
        // Always true, so the bar keeps getting the rest of a drag, including touches that match
        // no letter.
        return true;
    }
}
