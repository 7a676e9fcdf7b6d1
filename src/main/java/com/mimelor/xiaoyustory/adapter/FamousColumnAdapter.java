/*
 * Binds CategoryDatas rows into a three-column grid, each cell showing the category logo and its
 * name. The constructor sizes images once from the GridView's measured width, with a screen-based
 * fallback. bindView reuses that size for every cell while resolving the logo URL and filling the
 * name text.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.widget.GridView;
import android.widget.TextView;

import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.ScreenUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.Phoenix;

import java.util.List;

/**
 * 名牌专栏列表适配器
 *
 */
public final class FamousColumnAdapter extends SimpleListAdapter {
    private Context context = null;
    private int imageHeight = 0;
    private int imageWidth = 0;
    public FamousColumnAdapter(Context context, List<CategoryDatas> dataList, GridView gridView) {
        super(context, dataList, R.layout.famous_column_item_main);
        // Splits the grid's inner width, less two horizontal gaps, into three; e.g. width 1080,
        // padding 20 each side and spacing 10 give (1080 - 40 - 20) / 3 = 340. Before layout
        // getWidth returns 0, which makes the result non-positive and selects the screen-based
        // fallback.
        imageWidth = (gridView.getWidth() - gridView.getPaddingLeft() - gridView.getPaddingRight() - gridView.getHorizontalSpacing() * 2) / 3;
        if (imageWidth <= 0) {
            imageWidth = (ScreenUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 50.0F)) / 3;
        }
        // Height is 30dp less than width, e.g. 340 - 90 = 250px at density 3.
        imageHeight = imageWidth - DensityUtils.dp2px(context, 30.0F);
    }

    @Override
    public final void bindView(ViewHolder holder, Object dataObj, int position) {
        CategoryDatas data = (CategoryDatas) dataObj;
        SimpleDraweeView listSdv = (SimpleDraweeView) holder.findView(R.id.sd_famous_column);
        String url = data.getLogo();
        // A null or empty logo falls back to a fixed default URL, so url is non-empty before the
        // rewrites below.
        if (StringUtil.isNullOrEmpty(url)) {
            url = "http://test.picture.com:4444/test.jpg";
        }
        if (CommonUtil.containsChinese(url)) {
            url = CommonUtil.encodeUrlPath(url);
        }
        // 地址中含空格时需转义
        if (url.contains(" ")) {
            url = CommonUtil.encodeSpaces(url);
        }
        Phoenix.with(listSdv).setWidth(imageWidth)
                .setHeight(imageHeight).load(url); // 直接给予SimpleDraweeView进行图片加载
        TextView nameTextView = (TextView) holder.findView(R.id.tv_famous_name);
        String text = data.getName();
        // The text is overwritten in both branches, so a reused cell never keeps the previous
        // row's name; an empty name shows as a single space.
        if (StringUtil.isNullOrEmpty(text)) {
            nameTextView.setText(" ");
        } else {
            nameTextView.setText(text);
        }
    }
}
