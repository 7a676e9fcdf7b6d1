/*
 * Binds CategoryDatas logos into a horizontal grid of square cells, three to a row's width. The
 * constructor sizes the cells once from the ScrollGridView, or from the screen when the grid is
 * not measured yet. bindView resolves each logo URL and loads it at that square size.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;

import com.common.commontool.util.ScreenUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.widget.ScrollGridView;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.Phoenix;

import java.util.List;

/**
 * 横向图片列表adapter
 *
 */
public final class HorizontalGridAdapter extends SimpleListAdapter {
    private Context context = null;
    private int itemWidth = 0;
    private int itemHeight = 0;

    public HorizontalGridAdapter(Context context, List<CategoryDatas> dataList, ScrollGridView
            gridView) {
        super(context, dataList, R.layout.horizontal_grid_item);
        this.context = context;
        // Example: width 1080, padding 0 and spacing 15 give (1080 - 30) / 3 = 350. A zero width
        // before layout gives a non-positive result and the fallback of a third of the screen.
        itemWidth = (gridView.getWidth() - gridView.getPaddingLeft() - gridView.getPaddingRight() -
                gridView.getHorizontalSpacing() * 2) / 3;
        if (itemWidth <= 0) {
            itemWidth = ScreenUtils.getScreenWidth(context) / 3;
        }
        // Cells are square, so the height equals the width.
        itemHeight = itemWidth;
    }

    @Override
    public final void bindView(ViewHolder holder, Object dataObj, int position) {
        CategoryDatas data = (CategoryDatas) dataObj;
        SimpleDraweeView listSdv = (SimpleDraweeView) holder.findView(R.id.sd_horizontal_item_img);
        String url = data.getLogo();
        // A missing logo falls back to a fixed default URL before the Chinese-text and space
        // rewrites.
        if (StringUtil.isEmpty(url)) {
            url = "http://test.picture.com:4444/test.jpg";
        }
        if (CommonUtil.containsChinese(url)) {
            url = CommonUtil.encodeUrlPath(url);
        }
        // 地址中含空格时需转义
        if (url.contains(" ")) {
            url = CommonUtil.encodeSpaces(url);
        }
        Phoenix.with(listSdv).setWidth(itemWidth)
                .setHeight(itemHeight).load(url); // 直接给予SimpleDraweeView进行图片加载
    }
}
