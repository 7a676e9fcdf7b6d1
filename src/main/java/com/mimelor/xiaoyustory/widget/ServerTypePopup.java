/*
 * Shows a dropdown list of server types built from two string resources and reports the tapped
 * entry to a listener. The constructor inflates the layout, loads the entries and binds them to
 * the ListView through an inner adapter. toggle shows the list below an anchor at a given width,
 * or hides it when it is already showing. The popup takes focus and ignores outside touches, so a
 * tap outside does not close it. Clicks pass the matching ServerType to listener, taken from the
 * same list the adapter shows.
 */
package com.mimelor.xiaoyustory.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择服务器类型的弹窗
 */
public final class ServerTypePopup extends PopupWindow implements
        AdapterView.OnItemClickListener {

    private View contentView = null;
    private Context context = null;
    private ListView listView = null;
    private List<ServerType> serverTypes = null;

    /**
     * Must be assigned before any row is tapped; onItemClick calls it without a null check.
     */
    public ServerTypeListener listener;
    public interface ServerTypeListener{
        void onServerTypeSelected(ServerType serverType);
    }

    public ServerTypePopup(Activity act) {
        this.context = act;
        contentView = ((LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.server_type_popup, null);

        // 设置PopupWindow的View
        this.setContentView(contentView);
        // 设置弹出窗体可获得焦点
        this.setFocusable(true);
        // 设置弹出窗体外部不可触摸
        this.setOutsideTouchable(false);
        // A background drawable is needed for the focusable popup to close on the back key on
        // older platform versions.
        this.setBackgroundDrawable(new BitmapDrawable());
        serverTypes = loadServerTypes(this.context);
        this.listView = (ListView) contentView.findViewById(R.id.server_type_listview);
        // The adapter and the click handler share serverTypes, so a position maps to the same
        // entry in both.
        this.listView.setAdapter(new ServerTypeAdapter(this.context, serverTypes));
        this.listView.setOnItemClickListener(this);
    }


    private final class ServerTypeAdapter extends BaseAdapter {

        private Context context = null;
        private List<ServerType> items = null;
        /**
         * A single holder field reused by every getView call; it only carries the current row's
         * holder within one call.
         */
        private ViewHolder holder = null;
        private LayoutInflater inflater;

        public ServerTypeAdapter(final Context context, final List<ServerType> items) {
            this.context = context;
            this.items = items;
            inflater = LayoutInflater.from(context);
        }

        public final int getCount() {
            return items.size();
        }

        public final Object getItem(final int position) {
            return items.get(position);
        }

        public final long getItemId(final int position) {
            return position;
        }

        public final View getView(final int position, final View convertView,
                                  final ViewGroup parent) {

            View view = convertView;
            // Rows are inflated only when the ListView passes no recycled view; recycled rows keep
            // their holder in the tag.
            if (view == null) {
                holder = new ViewHolder();
                view = inflater.inflate(R.layout.server_type_item, null);
                holder.label = (TextView) view.findViewById(R.id.server_type_item_text);
                // Associate the holder with the view for later lookup.
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            ServerType item = (ServerType) getItem(position);
            holder.label.setText(item.label);
            return view;
        }

        final class ViewHolder {
            TextView label = null;
        }

    }

    private List<ServerType> loadServerTypes(Context context) {
        String[] types = {
                context.getResources().getString(R.string.normal_server),
                context.getResources().getString(R.string.test_server)};
        List<ServerType> list = new ArrayList<ServerType>();
        for (int i = 0; i < types.length; i++) {
            ServerType type = new ServerType();
            // Codes are assigned by comparing text: an entry equal to the normal-server string
            // gets 1, and any other entry gets 0.
            if (types[i].equals(this.context.getResources().getString(R.string.normal_server))) {
                type.serverTypeCode = 1;
            } else {
                type.serverTypeCode = 0;
            }
            type.label = types[i];
            list.add(type);
        }
        return list;
    }

    public final void toggle(View anchorView, int width) {
        if (!isShowing()) {
            // Width and height are reapplied on each show, so the latest width argument wins.
            setWidth(width);
            setHeight(LayoutParams.WRAP_CONTENT);
            showAsDropDown(anchorView);
        } else {
            dismiss();
        }
    }

    public final void hideIfShowing() {
        if (isShowing()) {
            dismiss();
        }
    }

    @Override
    public final void onItemClick(final AdapterView<?> parent, final View view,
                                  final int pos, final long id) {

        listener.onServerTypeSelected(serverTypes.get(pos));
    }

    /**
     * Non-static inner class, so each instance keeps a reference to its popup; label is the text
     * the row displays.
     */
    public final class ServerType {
        public int serverTypeCode = 0;
        String label = null;
    }


}
