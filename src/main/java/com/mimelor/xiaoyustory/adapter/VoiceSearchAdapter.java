/*
 * Shows fixed strings as list rows. The list of TextView items only sets how many rows there are.
 * Each row's text comes from the string array at the same position.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;

import java.util.List;

public final class VoiceSearchAdapter extends SimpleListAdapter<TextView> {
	private String[] texts = null;

	public VoiceSearchAdapter(Context context, String[] str, List<TextView> list) {
		super(context, list, R.layout.voice_search_item);
		texts = str;
	}

	@Override
	public final void bindView(ViewHolder holder, TextView item,
			final int position) {
		TextView text = (TextView) holder.findView(R.id.voice_search_text);
		// When the array is null or empty, rows keep the text from their layout. Otherwise the
		// array is indexed by row position, so it must be at least as long as the list.
		if (texts != null && texts.length > 0) {
			text.setText(texts[position]);
		}
	}

}
