/*
 * Sets fixed left, right and bottom offsets on every RecyclerView item and a top offset only on
 * the item at adapter position 0.
 */
package com.mimelor.xiaoyustory.util;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 控制RecyclerView的item的间距
 */
public final class SpacingDecoration extends RecyclerView.ItemDecoration {

	private int top = 0;
	private int left = 0;
	private int bottom = 0;
	private int right = 0;

	/**
	 * Arguments come in the order top, bottom, left, right.
	 */
	public SpacingDecoration(int top, int bottom, int left, int right) {
		this.top = top;
		this.left = left;
		this.bottom = bottom;
		this.right = right;
	}

	/** The same space on every side. */
	public SpacingDecoration(int space) {
		this(space, space, space, space);
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
		super.getItemOffsets(outRect, view, parent, state);

		outRect.bottom = this.bottom;
		outRect.left = this.left;
		outRect.right = this.right;
		int itemPos = parent.getChildAdapterPosition(view);
		// Items are then separated by bottom spacing alone: SpacingDecoration(8) leaves 8, not 16,
		// between items.
		if (itemPos == 0) {
			outRect.top = this.top;
		}
	}
}
