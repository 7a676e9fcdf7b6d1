/*
 * Reports whether any part of a view is on screen, based on View.getLocalVisibleRect. A null
 * context or view gives false.
 */
package com.common.commontool.util;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.View;

public final class ViewUtil {

	/**
	 * 判断View是否在可视区
	 */
	public static Boolean isViewVisible(Context context, View view) {
		if (context == null || view == null) {
			return false;
		}
		DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
		Point screenSize = new Point(displayMetrics.widthPixels, displayMetrics.heightPixels);
		Rect visibleRect = new Rect(0, 0, screenSize.x, screenSize.y);
		int[] viewLocation = new int[2];
		view.getLocationInWindow(viewLocation);
		// getLocalVisibleRect overwrites the rect with the view's unclipped area and returns true
		// when that area is non-empty.
		if (view.getLocalVisibleRect(visibleRect)) {
			return true;
		} else {
			return false;
		}
	}
}
