/*
 * Shows at most the first three programs from a public list as question rows, each with a title
 * and, when present, a formatted duration. Rows are recycled through a holder stored as the view
 * tag. That holder is kept in a field, which each getView call overwrites before use.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.common.commontool.util.StringUtil;
import com.common.commontool.util.TimeUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.datas.ProgramList;

import java.util.List;

public final class ShortQuestionAdapter extends BaseAdapter {

    private Context mContext = null;
    public List<ProgramList> items = null;
    private QuestionViewHolder holder = null;
    private LayoutInflater inflater = null;

    public ShortQuestionAdapter(Context context, List<ProgramList> items) {
        mContext = context;
        this.items = items;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        if (items == null) {
            return 0;
        }

        // Caps the row count at three; a list of five shows only its first three.
        if (items.size() > 3) {
            return 3;
        }

        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for a missing list or an index past the end.
        if (items == null || items.size() <= position) {
            return null;
        }

        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if(convertView == null){
            holder = new QuestionViewHolder();
            // Inflated with no parent, so the row's root layout params are not taken from the
            // list.
            convertView = inflater.inflate(R.layout.question_nodate_item, null);
            holder.titleText = (TextView)convertView.findViewById(
                    R.id.tv_question_title);
            holder.timeText = (TextView)convertView.findViewById(
                    R.id.tv_question_time);
            convertView.setTag(holder);
        }else{
            holder = (QuestionViewHolder) convertView.getTag();
        }

        // Read through getItem. Positions past three are never requested, because getCount stops
        // there.
        ProgramList info = (ProgramList) getItem(position);

        //显示数据
        if (!StringUtil.isEmpty(info.getName())) {
            holder.titleText.setText(info.getName());
        }else{
            holder.titleText.setText("");
        }

        // Shown only when the duration is non-empty and not "0". The string is parsed as a long
        // and passed to TimeUtil.formatSeconds, so it must be a plain integer.
        if(info.getDuration() != null && !TextUtils.isEmpty(info.getDuration())
                && !info.getDuration().equals("0")){
            holder.timeText.setVisibility(View.VISIBLE);
            long duration = Long.parseLong(info.getDuration());
            holder.timeText.setText(TimeUtil.formatSeconds(duration));
        }else{
            holder.timeText.setVisibility(View.GONE);
        }

        return convertView;
    }

    //自定义控件集合
    private final class QuestionViewHolder {
        /**
         * Cached child views of one row, reached through the row's tag.
         */
        TextView titleText = null;
        TextView timeText = null;

    }

}
