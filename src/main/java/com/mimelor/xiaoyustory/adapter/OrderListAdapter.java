/*
 * Binds each OrderList entry to a row of the bought_iem layout through SimpleListAdapter's
 * bindView hook. It fills the name, category, purchase time, price and order number texts,
 * normalises the image URL, and loads the cover at a fixed square size.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.common.commontool.util.ScreenUtils;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.datas.OrderList;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.Phoenix;

import java.util.List;

/**
 *  已购列表适配器
 */
public final class OrderListAdapter extends SimpleListAdapter<OrderList>
{
    private Context            context      = null;
    private int                itemWidth    = 0;

    /**
     * 构造函数
     * @param context  上下文
     * @param orderLists  数据对象
     */
    public OrderListAdapter(Context context, List<OrderList> orderLists)
    {
        super(context, orderLists, R.layout.bought_iem);
        this.context      = context;
        // Computed once in the constructor as a quarter of the screen width; on a 1080 px wide
        // screen each cover is requested at 270 by 270.
        this.itemWidth    = ScreenUtils.getScreenWidth(context) / 4;
    }

    @Override
    public void bindView(ViewHolder holder, final OrderList item, int position) {
        SimpleDraweeView imageView = (SimpleDraweeView) holder.findView(R.id.goods_icon);
        TextView goodsNameView = (TextView) holder.findView(R.id.goods_name);
        TextView goodsTypeView = (TextView) holder.findView(R.id.goods_type);
        TextView buyTimeView = (TextView) holder.findView(R.id.buy_time);
        TextView goodsPriceView = (TextView) holder.findView(R.id.goods_price);
        TextView orderNumView = (TextView) holder.findView(R.id.order_number);
        goodsNameView.setText(item.getName()); //名称
        goodsTypeView.setText(item.getCategoryName());  //节目集
        buyTimeView.setText(item.getBuytime()); //时间
        // The raw price goes through CommonUtil.percentToFloat, and the result is prefixed with
        // the yuan sign and a space.
        goodsPriceView.setText("¥ " + CommonUtil.percentToFloat(item.getPrice()));  //价格
        orderNumView.setText(context.getResources().getString(R.string.ordernum) + item.getOrderNumber());    //订单号

        String imageUrl = item.getImageUrl();
        // A null or empty URL is replaced by a fixed default address, so the checks and the loader
        // below always get a non-empty string.
        if ((imageUrl == null) || TextUtils.isEmpty(imageUrl))
        {
            imageUrl = "http://test.picture.com:4444/test.jpg";
        }
        // Chinese characters are path-encoded first, then any spaces still present are encoded;
        // both checks run in turn, so one URL can go through both.
        if (CommonUtil.containsChinese(imageUrl))
        {
            imageUrl = CommonUtil.encodeUrlPath(imageUrl);
        }
        if (imageUrl.contains(" "))
        {
            imageUrl = CommonUtil.encodeSpaces(imageUrl);
        }
        // Width and height are both itemWidth, so every cover is requested as a square.
        Phoenix.with(imageView).setWidth(this.itemWidth).setHeight(this.itemWidth).load(imageUrl);

    }
}
