/*
 * Binds member products into price rows for a RecyclerView and reports the position of the tapped
 * row to an optional listener. Each row gets a year or month icon and title chosen by the
 * product's code, and a price passed through CommonUtil.percentToFloat. The product list is kept
 * by reference, not copied.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.datas.ProductInfo;
import com.mimelor.xiaoyustory.util.CommonUtil;

import java.util.List;

/**
 * 会员价格列表，点击一项回调其位置
 */
public final class MemberPriceAdapter extends RecyclerView.Adapter<MemberPriceAdapter.PriceViewHolder> {
    public int free = 0;  //会员产品的free标记
    /**
     * May stay null; clicks are then ignored.
     */
    public OnItemSelectListener listener = null;
    private Context context = null;
    private List<ProductInfo> products = null;

    public MemberPriceAdapter(Context context, List<ProductInfo> products) {
        this.context = context;
        this.products = products;
    }

    @Override
    public PriceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new PriceViewHolder(LayoutInflater.from(context).inflate(R.layout.item_member_price, parent, false));
    }

    @Override
    public void onBindViewHolder(final PriceViewHolder holder, int position) {
        ProductInfo product = products.get(position);
        // 与支付弹框一致：只有year为年费，其余都按月费显示
        if ("year".equals(product.getCode())) {
            holder.icon.setImageResource(R.mipmap.vip_icon_year);
            holder.title.setText(R.string.vip_year);
        } else {
            holder.icon.setImageResource(R.mipmap.vip_icon_month);
            holder.title.setText(R.string.vip_month);
        }
        // The value from getPrices goes through CommonUtil.percentToFloat, and the yen sign U+00A5
        // is put before it.
        holder.price.setText("\u00a5" + CommonUtil.percentToFloat(product.getPrices()));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // getAdapterPosition is read at click time, so it reflects moves since
                    // binding. It can be RecyclerView.NO_POSITION (-1) while the row is being
                    // removed.
                    listener.onItemSelected(holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null product list shows zero rows instead of throwing.
        return products == null ? 0 : products.size();
    }

    /**
     * Receives the adapter position of the tapped price row.
     */
    public interface OnItemSelectListener {
        void onItemSelected(int position);
    }

    /**
     * Caches the icon, title and price views of item_member_price so binding skips repeated
     * lookups.
     */
    static final class PriceViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView price;

        PriceViewHolder(View view) {
            super(view);
            icon = (ImageView) view.findViewById(R.id.iv_vip_icon);
            title = (TextView) view.findViewById(R.id.tv_vip_title);
            price = (TextView) view.findViewById(R.id.tv_vip_price);
        }
    }
}
