/*
 * Feeds a GridView with at most four history entries, drawing each program's cover at a size
 * derived from the grid's column count. getCount caps the list at four, and getView fills cells by
 * position, with the fourth cell showing a fixed "more" icon instead of a cover. Each inflated
 * cell carries its holder as its tag and gets it back on reuse. The holder field only passes the
 * current cell's holder between steps of getView.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;

import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.ScreenUtils;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.Phoenix;

import java.util.List;

/**
 * 历史记录图片adapter
 *
 */

public final class HistoryGridAdapter extends BaseAdapter {
    private Context context = null;
    /**
     * Public, and read directly by getCount, getItem and getView, so a caller that replaces it
     * changes what the grid shows after the next refresh.
     */
    public List<ProgramInfoData> programs = null;
    private LayoutInflater inflater = null;
    private HistoryHolder holder = null;
    private int layoutId;
    private int columns = 0;
    private int itemWidth = 0;
    private int itemHeight = 0;

    public HistoryGridAdapter(Context context, List<ProgramInfoData> programs, GridView gridView) {
        this.programs = programs;
        this.context = context;
        layoutId = R.layout.history_layout;
        this.inflater = LayoutInflater.from(context);
        columns = gridView.getNumColumns();
        // A non-positive column count falls back to 4, the same as the most cells getCount allows.
        columns = columns > 0 ? columns : 4;
        // Example with 4 columns: width 1080, padding 10 each side and spacing 8 give (1080 - 20 -
        // 24) / 4 = 259px. A zero width before layout makes this non-positive and selects the
        // screen-based fallback.
        itemWidth = (gridView.getWidth() - gridView.getPaddingLeft() - gridView.getPaddingRight() - gridView
                .getHorizontalSpacing() * (columns - 1)) / columns;
        if (itemWidth <= 0) {
            itemWidth = (ScreenUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 20.0F)) /
                    columns;
        }
        // Height is width less 6dp, e.g. 259 - 18 = 241px at density 3.
        itemHeight = itemWidth - DensityUtils.dp2px(this.context, 6.0F);
    }

    @Override
    public final int getCount() {
        if (programs != null) {
            // A list of 7 yields 4 cells, and a list of 2 yields 2.
            return programs.size() > 4 ? 4 : programs.size();
        } else {
            return 0;
        }
    }

    @Override
    public final Object getItem(int position) {
        return programs.get(position);
    }

    @Override
    public final long getItemId(int position) {
        return 0;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            holder = new HistoryHolder();
            // Inflated with no parent, so the inflater does not apply the layout params of the
            // root of history_layout.
            convertView = inflater.inflate(layoutId, null);
            holder.image = (SimpleDraweeView) convertView.findViewById(R.id.img_history);
            convertView.setTag(holder);
        } else {
            holder = (HistoryHolder) convertView.getTag();
        }
        // The URL is resolved for every position, including the fourth, with a fixed default when
        // missing and the same rewrites the other adapters apply.
        ProgramInfoData data = programs.get(position);
        String imageUrl = data.getVideoImageUrl();
        if (imageUrl == null || TextUtils.isEmpty(imageUrl)) {
            imageUrl = "http://test.picture.com:4444/test.jpg";
        }
        if (CommonUtil.containsChinese(imageUrl)) {
            imageUrl = CommonUtil.encodeUrlPath(imageUrl);
        }
        // 地址中含空格时需转义
        if (imageUrl.contains(" ")) {
            imageUrl = CommonUtil.encodeSpaces(imageUrl);
        }
        // 第四个位置显示"更多"图标
        if (position == 3) {
            holder.image.setImageResource(R.mipmap.my_history_more);
        } else {
            Phoenix.with(holder.image).setWidth(itemWidth)
                    .setHeight(itemHeight).load(imageUrl); // 直接给予SimpleDraweeView进行图片加载
        }
        return convertView;
    }

    /**
     * Inner holder with only the cover view; one instance is stored as each cell's tag.
     */
    private final class HistoryHolder {

        SimpleDraweeView image; // 历史记录图片
    }
}
