/*
 * Binds each topic category to one wide image whose width is the screen width minus 20dp and whose
 * height is half that width. The size depends only on the screen, not on the parent view. It is
 * computed once in the constructor and reused for every row. The category's logo URL goes through
 * the same normalization as elsewhere: an empty value gets a fixed default, and Chinese characters
 * and spaces are encoded.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;

import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.ScreenUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.SizedItem;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.Phoenix;

import java.util.List;

/**
 * @Description: 专题推荐适配器
 */

public final class TopicRecommendAdapter extends
        SimpleListAdapter<CategoryDatas> implements SizedItem {
    private Context context = null;
    private int itemWidth = 0;
    private int itemHeight = 0;

    public TopicRecommendAdapter(Context context,
                                 List<CategoryDatas> list) {
        super(context, list, R.layout.topic_reconmmand_grid_item);
        this.context = context;
        itemWidth = ScreenUtils.getScreenWidth(context)
                - DensityUtils.dp2px(context, 20.0F);
        // Example: a 1080 px screen at 3x density gives 1080 - 60 = 1020 px wide and 510 px high.
        itemHeight = itemWidth / 2;
    }

    @Override
    public final void bindView(ViewHolder holder, CategoryDatas item,
                              final int position) {
        CategoryDatas categoryData = item;
        SimpleDraweeView iconImage = (SimpleDraweeView) holder
                .findView(R.id.sd_item_img);
        String fileurl = categoryData.getLogo();
        // The logo falls back to the default URL whenever it is empty.
        if (StringUtil.isEmpty(fileurl)) {
            fileurl = "http://test.picture.com:4444/test.jpg";
        }
        if (CommonUtil.containsChinese(fileurl)) {
            fileurl = CommonUtil.encodeUrlPath(fileurl);
        }
        if (fileurl.contains(" ")) {
            fileurl = CommonUtil.encodeSpaces(fileurl);
        }
        Phoenix.with(iconImage).setWidth(itemWidth).setHeight(itemHeight).load(fileurl);
        holder.findView(R.id.iv_type_series);
    }

}
