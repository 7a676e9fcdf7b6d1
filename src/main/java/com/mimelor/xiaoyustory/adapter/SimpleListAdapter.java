package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * ListAdapter基础类
 */
public abstract class SimpleListAdapter<T> extends BaseAdapter {

    /**
     * Base list adapter. Subclasses supply only bindView, and view recycling is handled here
     * through ViewHolder.
     */
    private Context context = null;  //上下文对象
    private List<T> items = null;  //数据集
    private @LayoutRes
    int layoutId = 0;  //布局Id

    /**
     * 构造函数
     *
     * @param context 上下文对象
     * @param items   条目数据
     */
    public SimpleListAdapter(Context context, List<T> items, @LayoutRes int layoutId) {
        this.context = context;
        this.items = items;
        this.layoutId = layoutId;
    }

    @Override
    public int getCount() {
        return (null == this.items) ? 0 : this.items.size();
    }

    @Override
    public T getItem(int position) {
        return (null == this.items) ? null : this.items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position itself is used as the id, so ids change when items are inserted or removed.
        return position;
    }

    /**
     * Gets a view that displays the data at the specified position in the data set.
     *
     * @param position index 位置
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            viewHolder = new ViewHolder(this.context, parent, this.layoutId);
        } else {
            // A recycled view must carry its ViewHolder in its tag. Otherwise this cast fails or
            // yields null.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // items is not null-checked here. A null list reports count 0, so the list does not ask
        // for a row.
        this.bindView(viewHolder, this.items.get(position), position);
        return viewHolder.itemView;
    }

    /**
     * Provides the developer with the ViewHolder, they can find views, and bind data to it.
     *
     * @param holder View Holder 持有对象
     * @param data    数据对象
     * @param position 位置
     */
    abstract public void bindView(ViewHolder holder, T data, int position);

    /**
     * 刷新数据
     * @param items 数据集
     */
    public final void setItems(List<T> items) {
        // Unlike direct field changes, this always triggers a redraw. Passing null empties the
        // list.
        this.items = items;
        this.notifyDataSetChanged();
    }
}
