/*
 * Lists report reasons as rows with a text label and a check box. It keeps a map of checked state
 * by position, which each row reads when bound. The map starts with every position unchecked.
 * Check box changes are passed to the public listener with the position, the reason text and the
 * new state.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;

import java.util.HashMap;
import java.util.List;

public final class ReportReasonAdapter extends BaseAdapter {

    private Context mContext = null;
    private List<String> reasons = null;
    public OnCheckChangeListener listener = null;
    /**
     * Keyed by row position. getView reads it with get, so each position shown needs an entry.
     */
    public HashMap<Integer, Boolean> checkedStates = null;


    /**
     * The list must be non-null, because initCheckedStates reads its size immediately.
     */
    public ReportReasonAdapter(Context context, List<String> list) {
        mContext = context;
        reasons = list;
        checkedStates = new HashMap<Integer, Boolean>();

        initCheckedStates();
    }

    /**
     * Public reset that marks every current position unchecked and refreshes the rows. Entries
     * beyond the current list size are left as they are.
     */
    public void initCheckedStates(){
        for(int i = 0; i < reasons.size(); i++){
            checkedStates.put(i, false);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (reasons == null)
            return 0;
        return reasons.size();
    }

    @Override
    public Object getItem(int i) {
        if (reasons == null)
            return null;
        return reasons.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions double as ids.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ReasonViewHolder holder = null;
        View view = convertView;
        // A row is inflated only when no recycled view is given. The holder is then stored as the
        // view's tag and reused on later calls.
        if (convertView == null) {
            holder = new ReasonViewHolder();
            //view holder pattern
            view = LayoutInflater.from(mContext).inflate(R.layout.report_item,
                    parent, false);
            holder.typeText = (TextView) view.findViewById(R.id.text_type);
            holder.checkBox = (CheckBox) view.findViewById(R.id.check_box);
            view.setTag(holder);
        } else {
            holder = (ReasonViewHolder) view.getTag();
        }
        holder.typeText.setText(reasons.get(position));
        // This listener is replaced before setChecked below. Restoring a recycled row's stored
        // state can therefore call the listener for this position when that state differs from the
        // row's previous one.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                listener.onCheckChanged(position, reasons.get(position), b);
            }
        });

        holder.checkBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
        holder.checkBox.setChecked(checkedStates.get(position));
        return view;
    }

    public static final class ReasonViewHolder {
        public TextView typeText;
        public CheckBox checkBox;
    }

    public interface OnCheckChangeListener {
        void onCheckChanged(int position, String reason, boolean checked);
    }
}
