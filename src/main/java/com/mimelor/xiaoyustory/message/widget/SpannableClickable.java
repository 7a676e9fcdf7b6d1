/*
 * Colors clickable text spans with a fixed color and no underline, leaving onClick for subclasses
 * to supply.
 */
package com.mimelor.xiaoyustory.message.widget;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import com.mimelor.xiaoyustory.R;

public abstract class SpannableClickable extends ClickableSpan implements View.OnClickListener {
	private int textColor;

	public SpannableClickable(Context context) {
		textColor = context.getResources().getColor(R.color.series_select_title);
	}

	public SpannableClickable(int color) {
		textColor = color;
	}

	@Override
	public void updateDrawState(TextPaint ds) {
		// Super runs first so its link color and underline are then overridden; in the reverse
		// order they would win.
		super.updateDrawState(ds);
		ds.setColor(textColor);
		ds.setUnderlineText(false);
		ds.clearShadowLayer();
	}
}
