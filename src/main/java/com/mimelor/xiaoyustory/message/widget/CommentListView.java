/*
 * Renders comments as stacked text rows: setDatas stores the list and rebuildItems replaces every
 * child view with one inflated row per entry. Each row shows the author name, an optional reply
 * target and the content, with names styled by createClickableText as SpannableClickable spans. A
 * per-row HighlightMovementMethod is read by that row's click and long-click listeners, and row
 * clicks reach the OnItemClickListener with the row index.
 */
package com.mimelor.xiaoyustory.message.widget;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.message.data.CommentDatas;
import com.mimelor.xiaoyustory.message.data.User;
import com.mimelor.xiaoyustory.util.UserNameUtil;

import java.util.ArrayList;
import java.util.List;

public class CommentListView extends LinearLayout {
	private Context context = null;

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	/**
	 * Package-private and null by default; each click reads it at that moment, so it can be set
	 * before or after setDatas.
	 */
	OnItemClickListener itemClickListener = null;

	private OnItemLongClickListener onItemLongClickListener = null;

	public interface OnItemLongClickListener {
	}

	private List<CommentDatas> datas = null;
	private LayoutInflater inflater = null;
	private String replyText = null;
	private int titleColor;
	private int transparentColor;
	private String unknownUserName = null;
	public CommentListView(Context context) {
		this(context, null);
	}

	public CommentListView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CommentListView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		this.replyText = this.getResources().getString(R.string.replay);
		this.unknownUserName = this.getResources().getString(R.string.unknown_user);
		this.titleColor = this.context.getResources().getColor(R.color.series_select_title);;
		this.transparentColor = this.context.getResources().getColor(R.color.transparent);;
	}

	public void setDatas(List<CommentDatas> list) {
		// The list is kept by reference, not copied, so getDatas returns the caller's own list; a
		// null list becomes a new empty ArrayList, which yields no rows.
		datas = list;
		if (datas == null) {
			datas = new ArrayList<CommentDatas>();
		}
		rebuildItems();
	}
	
	public List<CommentDatas> getDatas(){
		return datas;
	}
	
	private void rebuildItems() {
		// All previous rows are dropped first, so every call rebuilds from scratch rather than
		// updating rows in place.
		this.removeAllViews();

		if (datas == null || datas.size() == 0) {
			return;
		}

		for (int i = 0; i < datas.size(); i++) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
			final int position = i;
			if (inflater == null) {
				inflater = LayoutInflater.from(getContext());
			}
			View view = inflater.inflate(R.layout.comment_item_layout, null, false);
			TextView textView = (TextView) view.findViewById(R.id.tv_comment);
			final HighlightMovementMethod movementMethod = new HighlightMovementMethod(transparentColor, transparentColor);
			CommentDatas data = datas.get(i);
			// A null entry, or an author with a null or empty user id, still gets a row added, but
			// its text stays as the layout defines it and it gets no listeners.
			if (data != null) {
				User who = data.getWhoReply();
				if (who != null && !StringUtil.isEmpty(who.getUserId())) {
					String name = UserNameUtil.getDisplayName(who, this.unknownUserName);
					data.getPostId();
					SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
					who.getUserId();
					// For author A replying to B with content hi, the text becomes A, then
					// replyText, then B, then a colon and space, then hi; without a reply target
					// it is just A: hi.
					stringBuilder.append(createClickableText(name));
					
					
					User replyUser = data.getReplyWho();
					if(replyUser != null && !StringUtil.isEmpty(replyUser.getUserId())){
						String replyName = UserNameUtil.getDisplayName(replyUser, this.unknownUserName);
						stringBuilder.append(replyText);
						replyUser.getUserId();
						stringBuilder.append(createClickableText(replyName));
					}
					stringBuilder.append(": ");

					String content =  data.getContent();
					stringBuilder.append(content);
					textView.setText(stringBuilder);
					textView.setMovementMethod(movementMethod);
					textView.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// Only a tap while movementMethod.noSpanTouched is true reaches the
							// item listener, with the index captured in position.
							if (movementMethod.noSpanTouched) {
								if (itemClickListener != null) {
									itemClickListener.onItemClick(position);
								}
							}
						}
					});
					textView.setOnLongClickListener(new OnLongClickListener() {
						@Override
						public boolean onLongClick(View v) {
							// Returning true consumes the long press when noSpanTouched is set;
							// otherwise false lets it pass on.
							if (movementMethod.noSpanTouched) {
								return true;
							}
							return false;
						}
					});
				}
			}

			if (view == null) {
				throw new NullPointerException("listview item layout is null, please check getView()...");
			} else {
				// Every row but the last gets a 5dp bottom gap: with three entries, rows 0 and 1
				// get it and row 2 does not.
				if (i != datas.size() - 1) {
					lp.bottomMargin = DensityUtils.dp2px(context, 5.0F);
				}
				this.addView(view, i, lp);
			}
		}
	}

	@NonNull
	private SpannableString createClickableText(String name) {
		// The span covers the whole name and its onClick is empty, so tapping a name runs no
		// action of its own.
		SpannableString spannableString = new SpannableString(name);

		spannableString.setSpan(new SpannableClickable(titleColor) {
			@Override
			public void onClick(View widget) {

			}
		}, 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return spannableString;
	}

	public OnItemClickListener getOnItemClickListener() {
		return itemClickListener;
	}

	public void setOnItemClickListener(OnItemClickListener itemClickListener) {
		this.itemClickListener = itemClickListener;
	}

	public OnItemLongClickListener getOnItemLongClickListener() {
		return onItemLongClickListener;
	}

	public void setOnItemLongClickListener(OnItemLongClickListener onItemLongClickListener) {
		this.onItemLongClickListener = onItemLongClickListener;
	}
}
