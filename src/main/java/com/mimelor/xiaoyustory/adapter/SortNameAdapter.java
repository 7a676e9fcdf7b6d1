/*
 * Binds category names into rows of the sort_name_item layout, setting each row's single text view
 * to the category's name.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.datas.CategoryDatas;

import java.util.List;

public final class SortNameAdapter extends SimpleListAdapter {

    public SortNameAdapter(Context context, List<CategoryDatas> lists) {
        super(context, lists, R.layout.sort_name_item);
    }

    @Override
    public void bindView(ViewHolder holder, Object object, int postion) {
        // Casts the item to CategoryDatas; the position argument is not used.
        CategoryDatas data = (CategoryDatas)object;

        TextView name = (TextView) holder.findView(R.id.tv_sort_item);
        name.setText(data.getName());
    }
}
