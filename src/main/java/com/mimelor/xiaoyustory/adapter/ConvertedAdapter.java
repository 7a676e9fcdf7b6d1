/*
 * Binds a list of programs to RecyclerView rows, each showing the program's listen card: cover
 * image, name, validity period and a status icon. Rows whose program has no listen card are
 * blanked. Taps report the row's current position to the public itemClickListener.
 */
package com.mimelor.xiaoyustory.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.datas.ListenCardData;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.facebook.fresco.helper.Phoenix;

import java.util.List;

public class ConvertedAdapter
    extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

  //数据
  public List<ProgramList> items = null;
  //Listener监听
  public OnItemClickListener itemClickListener = null;
  /**
   * Used only while binding, for dp-to-pixel conversion and for formatting the validity string.
   */
  private Context context;

  /**
   * 构造器
   */
  public ConvertedAdapter(Context context) {
    this.context = context;
  }

  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_converted, parent,
        false);
    return new ConvertedViewHolder(view);
  }

  @SuppressLint("StringFormatInvalid")
  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holders, final int position) {

    // items is public and assigned by the caller; getItemCount reports 0 for null or empty, so
    // binding only runs with data present.
    if (items != null && items.size() > 0) {
      ProgramList programList = items.get(position);
      final ListenCardData listenCard = programList.getListenCard();
      final ConvertedViewHolder viewHolder = ((ConvertedViewHolder) holders);
      // A row without a listen card is cleared before returning, so it shows nothing of the
      // previous item bound to its holder.
      if (listenCard == null) {
        viewHolder.cover.setImageDrawable(null);
        viewHolder.contentText.setText("");
        viewHolder.dateText.setText("");
        viewHolder.validIcon.setImageDrawable(null);
        viewHolder.convertedLayout.setOnClickListener(null);
        return;
      }
      String imgUrl = listenCard.getImgUrl();
      // An absent or empty image URL falls back to a fixed URL, so the cover always has something
      // to load.
      if (imgUrl == null || TextUtils.isEmpty(imgUrl)) {
        imgUrl = "http://test.picture.com:4444/test.jpg";
      }

      // Chinese characters in the path are encoded first, and spaces are then encoded separately,
      // only when present.
      if (CommonUtil.containsChinese(imgUrl)) {
        imgUrl = CommonUtil.encodeUrlPath(imgUrl);
      }

      String spacesEncode = imgUrl;
      if (imgUrl.contains(" ")) {
        spacesEncode = CommonUtil.encodeSpaces(imgUrl);
      }

      // Cover is requested at 70 by 65 dp, converted to pixels for this context.
      Phoenix.with(viewHolder.cover).setWidth(DensityUtils.dp2px(context, 70f))
          .setHeight(DensityUtils.dp2px(context, 65f)).load(spacesEncode);

      if (StringUtil.isNullOrEmpty(listenCard.getName())) {
        viewHolder.contentText.setText(R.string.unknown_listen_card);
      } else {
        viewHolder.contentText.setText(listenCard.getName());
      }

      String startTime = listenCard.getStartTime();
      String endTime = listenCard.getEndTime();
      // If either the start or the end time is missing, the row shows the forever-valid text;
      // otherwise both go into valid_date as its first and second arguments.
      if (StringUtil.isNullOrEmpty(startTime) || StringUtil.isNullOrEmpty(endTime)) {
        viewHolder.dateText.setText(R.string.forever_valid);
      } else {
        viewHolder.dateText.setText(
            String.format(context.getResources().getString(R.string.valid_date), startTime,
                endTime));
      }

      // Status 1 shows the invalid icon; any other value, including 0, shows the effective icon.
      if (listenCard.getStatus() == 1) {
        viewHolder.validIcon.setImageResource(R.mipmap.exchange_invalid_icon);
      } else {
        viewHolder.validIcon.setImageResource(R.mipmap.exchange_effective_icon);
      }

      //每一个item的点击事件
      viewHolder.convertedLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (itemClickListener != null) {
            // The position is read at click time rather than captured at bind, so it still matches
            // the row after items shift.
            itemClickListener.onItemClick(viewHolder.getLayoutPosition());
          }
        }
      });
    }
  }

  /**
   * RecyclerView显示数据条目的个数
   *
   * @return count
   */
  @Override
  public int getItemCount() {
    return items != null && items.size() > 0 ? items.size() : 0;
  }

  /**
   * ItemClick的回调接口
   */
  public interface OnItemClickListener {

    void onItemClick(int position);
  }
}
