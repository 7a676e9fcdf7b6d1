/*
 * Binds each program entry in a grid to a title and a cover image of one fixed pixel size. The
 * constructor works out that size once from the grid's width, padding, horizontal spacing and
 * column count. If the grid has not been measured yet, it uses the screen width instead. bindView
 * then reuses the size for every cell. Before loading, each image URL is normalized: an empty
 * value gets a fixed default, and Chinese characters and spaces are encoded.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.GridView;
import android.widget.TextView;

import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.ScreenUtils;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.SizedItem;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.Phoenix;

import java.util.List;

/**
 * @Description: 选集页 列表适配器
 */

public final class CompilationGridAdapter extends
        SimpleListAdapter<ProgramInfoData> implements SizedItem {
    private Context context = null;
    private int columnCount = 0;
    private int itemWidth = 0;
    private int itemHeight = 0;
    private int extraSlot;

    public CompilationGridAdapter(Context context,
                                  List<ProgramInfoData> list, final GridView gridView) {
        super(context, list, R.layout.compilation_grid_item);
        this.context = context;
        extraSlot = 0;
        // The grid's own column count is read here. Any non-positive count is replaced with 2, so
        // the width divisions below never divide by zero or by a negative number.
        columnCount = gridView.getNumColumns();
        if (columnCount <= 0) {
            columnCount = 2;
        }
        // Example: a width of 1000, padding of 20 on each side, spacing of 10 and 2 columns give
        // (1000 - 40 - 10) / 2 = 475 px per cell.
        itemWidth = (gridView.getWidth() - gridView.getPaddingLeft()
                - gridView.getPaddingRight() - (columnCount - 1)
                * gridView.getHorizontalSpacing())
                / columnCount;
        // Before layout the grid width is 0, so the result is non-positive. In that case the
        // screen width minus 20dp is split across the columns.
        if (itemWidth <= 0) {
            itemWidth = (ScreenUtils.getScreenWidth(context) - DensityUtils
                    .dp2px(context, 20.0F)) / columnCount;
        }
        // The cover is 25dp shorter than the cell is wide, so the image comes out a little wider
        // than it is tall.
        itemHeight = itemWidth - DensityUtils.dp2px(this.context, 25.0F);
    }

    @Override
    public final void bindView(ViewHolder holder, ProgramInfoData item,
                              final int position) {
        ProgramInfoData programInfoData = item;
        TextView itemName = (TextView) holder.findView(R.id.item_name);
        itemName.setText(programInfoData.getVideoName());
        SimpleDraweeView itemImg = (SimpleDraweeView) holder
                .findView(R.id.item_img);
        String fileurl = programInfoData.getVideoImageUrl();
        if (null == fileurl || TextUtils.isEmpty(fileurl))
            fileurl = "http://test.picture.com:4444/test.jpg";
        // Chinese characters are encoded first. The space check then runs on the already encoded
        // string.
        if (CommonUtil.containsChinese(fileurl)) {
            fileurl = CommonUtil.encodeUrlPath(fileurl);
        }
        if (fileurl.contains(" ")) {
            fileurl = CommonUtil.encodeSpaces(fileurl);
        }
        Phoenix.with(itemImg).setWidth(itemWidth).setHeight(itemHeight).load(fileurl);
    }
}
