/*
 * Binds program entries into the cells of a plain GridView, showing the name, one image, a series
 * badge and pay or free-trial badges. Cell size is fixed once in the constructor from the grid's
 * measured geometry, and every image load uses it. For each row, the image URL is chosen from the
 * program's own URL or its image list, normalized and then loaded. Badge visibility is then set
 * from the program type and its charge list.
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

import java.util.List;

public final class ProgramGridAdapter extends SimpleListAdapter implements ApkConfig {

    private Context mContext = null;
    private int itemWidth = 0;
    private int itemHeight = 0;
    private int columnCount = 0;

    public ProgramGridAdapter(Context context, List<ProgramList> list, GridView gridView) {
        super(context, list, R.layout.more_program_grid_item);

        mContext = context;
        // A column count below 1 falls back to 2, which keeps the width division positive.
        columnCount = gridView.getNumColumns();
        if (columnCount <= 0) {
            columnCount = 2;
        }

        // For example, width 720, padding 10 on each side, spacing 8 and 3 columns gives
        // (720-10-10-16)/3 = 228 px per cell.
        itemWidth = (gridView.getWidth() - gridView.getPaddingLeft()
                - gridView.getPaddingRight()
                - gridView.getHorizontalSpacing()
                * (columnCount - 1))
                / columnCount;
        // Before layout the grid reports width 0, so the full screen width is split across the
        // columns, with no margin taken off.
        if(itemWidth <= 0){
            itemWidth = ScreenUtils.getScreenWidth(context) / columnCount;
        }
        // Cell images are 15 dp shorter than they are wide.
        itemHeight = itemWidth - DensityUtils.dp2px(mContext,15);
    }

    @Override
    public void bindView(ViewHolder holder, Object object, int position) {

        ProgramList list = (ProgramList) object;

        TextView storyName = (TextView) holder.findView(R.id.tv_item_name);
        SimpleDraweeView sdImg = (SimpleDraweeView)holder.findView(R.id.sd_item_img);

        storyName.setText(list.getName());

        String url = "";
        // For type 1, the program's own URL is used first. Failing that, the first image-list
        // entry of type 0 is used, and after that the first entry of any type. For example,
        // entries of types 2 then 0 pick the second entry, while entries of types 2 and 3 pick the
        // first.
        if (list.getType() == 1) {//专辑
            url = list.getImageUrl();
            if (StringUtil.isEmpty(url)) {
                List<ImageList> lists = list.getImageList();
                if (lists != null && lists.size() > 0) {
                    for (int i = 0; i < lists.size(); i++) {
                        if (lists.get(i).getType() == 0) {
                            url = lists.get(i).getFileurl();
                            break;
                        }
                    }
                    // Also covers a type-0 entry whose own URL is empty.
                    if (StringUtil.isEmpty(url)) {
                        url = lists.get(0).getFileurl();
                    }
                }
            }
        } else {//剧集
            url = list.getImageUrl();
        }

        // If every source was empty, the fixed fallback address is loaded. Chinese characters and
        // then spaces are encoded only when present.
        if(StringUtil.isEmpty(url)){
            url = "http://test.picture.com:4444/test.jpg";
        }

        if(CommonUtil.containsChinese(url)){
            url = CommonUtil.encodeUrlPath(url);
        }
        if(url.contains(" ")){
            url = CommonUtil.encodeSpaces(url);
        }
        Phoenix.with(sdImg).setWidth(itemWidth).setHeight(itemHeight).load(url);
        // The bound position is stored as the image view's tag, for any code that reads it.
        sdImg.setTag(position);

        ImageView imageTypeSeries = (ImageView) holder.findView(R.id.iv_type_series);
        // Type 1 shows the series badge. Other types set it to INVISIBLE, which hides it but keeps
        // its space.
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
        // A valid free trial shows only the free badge. Otherwise the pay badge appears only when
        // the charge list has a first entry with a non-zero free value, and both badges are hidden
        // in every other case.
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
