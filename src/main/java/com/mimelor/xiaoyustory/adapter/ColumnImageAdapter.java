/*
 * Binds each CategoryDatas row to a SimpleDraweeView, choosing an image URL through a chain of
 * fallbacks and loading it at one size. The constructor computes that size once from the screen
 * width, so every row shares it. bindView only resolves and rewrites the URL and hands it to
 * Phoenix with the stored size.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;

import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.ScreenUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.datas.ImageList;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.Phoenix;

import java.util.List;

/**
 * 栏目图片adapter
 *
 */
public final class ColumnImageAdapter extends SimpleListAdapter implements ApkConfig {
    private Context context = null;
    private int itemWidth = 0;
    private int itemHeight = 0;
    public ColumnImageAdapter(Context context, List<CategoryDatas> dataList) {
        super(context, dataList, R.layout.famous_column_item);
        this.context = context;
        // Width is the screen width less 20dp, and height is a third of it. For example, a 1080px
        // screen at density 3 gives 1080 - 60 = 1020px wide and 1020 / 3 = 340px high, a 3:1
        // banner.
        itemWidth = ScreenUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 20.0F);
        itemHeight = itemWidth / 3;
    }

    @Override
    public final void bindView(ViewHolder holder, Object dataObj, int position) {
        CategoryDatas data = (CategoryDatas) dataObj;
        SimpleDraweeView listSdv = (SimpleDraweeView) holder.findView(R.id.sd_item_img);
        String url = null;

        // Scans the list in order and stops at the first entry whose type is 1. A null list or no
        // match leaves url null, so the logo check below takes over.
        List<ImageList> list = data.getImageList();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                // 取第一张类型为1的图片
                if (1 == list.get(i).getType()) {
                    url = list.get(i).getFileurl();
                    break;
                }
            }
        }
        // 没有对应图片时使用logo
        if (StringUtil.isNullOrEmpty(url)) {
            url = data.getLogo();
        }
        // If the logo is also null or empty, a fixed default URL is used, so url is non-empty
        // before the contains calls below.
        if (StringUtil.isNullOrEmpty(url)) {
            url = "http://test.picture.com:4444/test.jpg";
        }
        // The Chinese-text rewrite and the space rewrite each run only when their own check
        // matches, in this order.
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
