/*
 * Binds each collected program into a grid cell of a pull-to-refresh grid, showing an image, the
 * name, a series badge and an edit icon. The constructor sizes the cells once from the grid's
 * measured width, column count, padding and spacing, and every image is requested at that pixel
 * size. The public editMode flag is read on each bind to show or hide the edit icon. Taps on that
 * icon go to the listener with the row's position and item.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.ScreenUtils;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.Phoenix;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.List;

public final class CollectionGridAdapter extends SimpleListAdapter implements ApkConfig {

    private Context mContext = null;
    /**
     * Package-private and may stay null; edit taps are ignored while it is null.
     */
    OnEditClickListener listener = null;
    public boolean editMode = false;
    private int itemWidth = 0;
    private int itemHeight = 0;
    private int columnCount = 0;
    /**
     * Set only to 0, in the constructor, which enables the series-badge update in bindView.
     */
    private int displayMode;

    public CollectionGridAdapter(Context context, List<ProgramInfoData> list, PullToRefreshGridView gridView) {
        super(context, list, R.layout.collection_grid_item);

        mContext = context;
        editMode = false;
        displayMode = 0;

        // A column count below 1 falls back to 2, so the width division below always has a
        // positive divisor.
        columnCount = gridView.getRefreshableView().getNumColumns();
        if (columnCount <= 0) {
            columnCount = 2;
        }

        // Cell width is the inner grid width minus the gaps between columns, shared equally. For
        // example, width 1080, padding 20 on each side, spacing 10 and 2 columns gives
        // (1080-20-20-10)/2 = 515.
        itemWidth = (gridView.getRefreshableView().getWidth()
                - gridView.getRefreshableView().getPaddingLeft()
                - gridView.getRefreshableView().getPaddingRight()
                - gridView.getRefreshableView().getHorizontalSpacing()
                * (columnCount - 1))
                / columnCount;
        // A grid that has not been laid out reports width 0, which makes the result zero or
        // negative. In that case the screen width minus 10 dp is split across the columns instead.
        if(itemWidth <= 0){
            itemWidth = (ScreenUtils.getScreenWidth(context) -
                    DensityUtils.dp2px(mContext,10)) / columnCount;
        }
        // Height is the width less 30 dp; at 3 px per dp, a width of 515 gives a height of 425.
        itemHeight = itemWidth - DensityUtils.dp2px(mContext,30);
    }

    @Override
    public void bindView(ViewHolder holder, Object object, final int position) {

        final ProgramInfoData data = (ProgramInfoData) object;

        TextView itemName = (TextView) holder.findView(R.id.item_name);
        SimpleDraweeView itemImg = (SimpleDraweeView) holder.findView(R.id.item_img);
        ImageView imageTypeSeries = (ImageView) holder.findView(R.id.iv_type_series);

        itemName.setText(data.getVideoName());
        String url = data.getVideoImageUrl();

        // A missing URL loads a fixed fallback address. Chinese characters are then encoded,
        // followed by spaces, and each step runs only when needed.
        if (url == null || TextUtils.isEmpty(url)) {
            url = "http://test.picture.com:4444/test.jpg";
        }
        if(CommonUtil.containsChinese(url)){
            url = CommonUtil.encodeUrlPath(url);
        }
        if(url.contains(" ")){
            url = CommonUtil.encodeSpaces(url);
        }

        Phoenix.with(itemImg)
                .setWidth(itemWidth)
                .setHeight(itemHeight)
                .load(url);

        if(displayMode == 0){
            // Type 1 shows the badge. Any other type hides it with INVISIBLE, which keeps its
            // layout space. isShown is also false when an ancestor is hidden, and in that case
            // VISIBLE is set again.
            if (data.getType() == 1) {
                if (!imageTypeSeries.isShown()) {
                    imageTypeSeries.setVisibility(View.VISIBLE);
                }
            } else {
                if (imageTypeSeries.getVisibility() != View.INVISIBLE) {
                    imageTypeSeries.setVisibility(View.INVISIBLE);
                }
            }
        }

        ImageView imgEdit = (ImageView) holder.findView(R.id.edit_imageview);
        if (editMode == true) {
            imgEdit.setVisibility(View.VISIBLE);
        } else {
            imgEdit.setVisibility(View.GONE);
        }
        // Set again on every bind, so a recycled row reports the position and item it now shows.
        imgEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onEditClick(position, data);
                }
            }
        });

    }

    public interface OnEditClickListener {
        //点击回调
        void onEditClick(int position, ProgramInfoData info);
    }

}
