/*
 * Binds program entries into the cells of a pull-to-refresh grid, reading the column count, width,
 * padding and spacing from the wrapped GridView. From these it fixes the image size once, at
 * construction. Each bind picks an image URL from the program or its image list, normalizes it and
 * loads it at the cell size. It then sets the series badge and the pay or free-trial badges from
 * the program type and charge data.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.ScreenUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.datas.ImageList;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.util.AppHelper;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.Phoenix;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.List;

public final class PullToRefreshProgramGridAdapter extends SimpleListAdapter implements ApkConfig {

    private Context mContext = null;
    private int itemWidth = 0;
    private int itemHeight = 0;
    private int columnCount = 0;

    public PullToRefreshProgramGridAdapter(Context context, List<ProgramList> list, PullToRefreshGridView gridView) {
        super(context, list, R.layout.more_program_grid_item);

        mContext = context;

        // getRefreshableView gives the inner GridView. A column count below 1 is replaced by 2, so
        // the division below has a positive divisor.
        columnCount = gridView.getRefreshableView().getNumColumns();
        if (columnCount <= 0) {
            columnCount = 2;
        }

        // This is the inner width less the column gaps, divided by the number of columns. For
        // example, width 1080, padding 24 and 24, spacing 12 and 3 columns gives (1080-48-24)/3 =
        // 336.
        itemWidth = (gridView.getRefreshableView().getWidth()
                - gridView.getRefreshableView().getPaddingLeft()
                - gridView.getRefreshableView().getPaddingRight()
                - gridView.getRefreshableView().getHorizontalSpacing()
                * (columnCount - 1))
                / columnCount;
        // When the grid is not yet measured, 40 dp is taken off the screen width before splitting
        // it. For example, 1080 px less 120 px (at 3 px per dp) over 2 columns gives 480.
        if(itemWidth <= 0){
            itemWidth = (ScreenUtils.getScreenWidth(context) -
                    DensityUtils.dp2px(mContext,40)) / columnCount;
        }
        // Height is 15 dp less than the width, with the same drop at every bind.
        itemHeight = itemWidth - DensityUtils.dp2px(mContext,15);
    }

    @Override
    public void bindView(ViewHolder holder, Object object, int position) {

        ProgramList list = (ProgramList) object;

        TextView storyName = (TextView) holder.findView(R.id.tv_item_name);
        SimpleDraweeView sdImg = (SimpleDraweeView)holder.findView(R.id.sd_item_img);

        storyName.setText(list.getName());

        String url = "";
        // Type 1 tries, in order, the program's own URL, the first image-list entry of type 0, and
        // then the first entry. Other types use only the program's URL, even when it is empty.
        if (list.getType() == 1) {//专辑
            url = list.getImageUrl();
            if (StringUtil.isNullOrEmpty(url)) {
                List<ImageList> lists = list.getImageList();
                if (lists != null && lists.size() > 0) {
                    for (int i = 0; i < lists.size(); i++) {
                        if (lists.get(i).getType() == 0) {
                            url = lists.get(i).getFileurl();
                            break;
                        }
                    }
                    // Reached when no entry has type 0, or when the matching entry's URL is null
                    // or empty.
                    if (StringUtil.isNullOrEmpty(url)) {
                        url = lists.get(0).getFileurl();
                    }
                }
            }
        } else {//剧集
            url = list.getImageUrl();
        }

        // Any URL that is still empty falls back to a fixed address before encoding.
        if(StringUtil.isEmpty(url)){
            url = "http://test.picture.com:4444/test.jpg";
        }

        // Chinese characters are encoded first and any remaining spaces second, each only if
        // present.
        if(CommonUtil.containsChinese(url)){
            url = CommonUtil.encodeUrlPath(url);
        }
        if(url.contains(" ")){
            url = CommonUtil.encodeSpaces(url);
        }
        Phoenix.with(sdImg).setWidth(itemWidth).setHeight(itemHeight).load(url);

        // Type 1 shows the badge. Others set it to INVISIBLE, which hides it but keeps its layout
        // space. isShown is false when the badge or any ancestor is hidden, and then VISIBLE is
        // set.
        ImageView imageTypeSeries = (ImageView) holder.findView(R.id.iv_type_series);
        if (list.getType() == 1) {
            if (!imageTypeSeries.isShown()) {
                imageTypeSeries.setVisibility(View.VISIBLE);
            }
        } else {
            if (imageTypeSeries.getVisibility() != View.INVISIBLE) {
                imageTypeSeries.setVisibility(View.INVISIBLE);
            }
        }

        //付费标记
        ImageView payImageView = (ImageView)holder.findView(R.id.pay_imageview);
        ImageView freeImageView = (ImageView)holder.findView(R.id.time_free_img);
        // A free trial takes priority, so the free badge shows and the pay badge hides. Without a
        // valid trial, the pay badge shows only if the first charge entry has a non-zero free
        // value. A null or empty charge list hides both badges.
        if(AppHelper.isFreeTrialValid(list.getCharge())){
            payImageView.setVisibility(View.GONE);
            freeImageView.setVisibility(View.VISIBLE);
        }else{
            freeImageView.setVisibility(View.GONE);
            if(list.getCharge() != null && list.getCharge().size() > 0
                    && list.getCharge().get(0).getFree() != 0){
                if(!payImageView.isShown()){
                    payImageView.setVisibility(View.VISIBLE);
                }
            }else{
                payImageView.setVisibility(View.GONE);
            }
        }
    }

}
