/*
 * Shows a list of listen cards in a RecyclerView, one row per ProgramList entry, and reports row
 * taps to a CardPackageListener. The caller fills the public programs and listener fields, and
 * getItemCount returns 0 while programs is null. onCreateViewHolder inflates a data-bound row and
 * wraps it in CardViewHolder. onBindViewHolder then reads the entry's ListenCardData to choose the
 * row background, the date-text colour and the date text. selectedPosition is shared by binding
 * and the click handler, and the listener receives it together with the whole programs list.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.databinding.DataBindingUtil;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.databinding.ItemCardPackageBinding;
import com.mimelor.xiaoyustory.datas.ListenCardData;
import com.mimelor.xiaoyustory.datas.ProgramList;

import java.util.List;

/**
 * The adapter is used raw, so holders arrive as the base ViewHolder type and are cast to
 * CardViewHolder in onBindViewHolder.
 */
public class CardPackageAdapter extends RecyclerView.Adapter {

    /**
     * Card包数据
     */
    public List<ProgramList> programs = null;

    /**
     * Card包监听器
     */
    public CardPackageListener listener = null;

    /**
     * 选中项
     */
    public int selectedPosition = 0;

    /**
     * 环境变量
     */
    private Context context = null;

    /**
     * 建造函数
     */
    public CardPackageAdapter(Context context) {
        // Kept for resource lookups (colours and the valid_date string) during binding.
        this.context = context;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the cast holds only
        // while item_card_package is a data-binding layout.
        ItemCardPackageBinding binding = (ItemCardPackageBinding) DataBindingUtil.inflate(LayoutInflater.from(parent
                .getContext()), R.layout.item_card_package, parent, false);

        return new CardViewHolder(binding);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final CardViewHolder cardHolder = (CardViewHolder) holder;

        // With a null or empty list the holder is left as it is.
        if (null != programs && programs.size() > 0) {
            // 根据状态设置背景，更新有效期文本
            ProgramList program = programs.get(position);
            ListenCardData listenCard = program.getListenCard();

            // Only a non-zero status binds the row. For status 0, the background, date text and
            // click handler are cleared.
            if (0 != listenCard.getStatus()) {
                // Recorded before the status branch, so invalid (status 1) cards update it too.
                selectedPosition = cardHolder.getLayoutPosition();

                // 卡片失效
                if (1 == listenCard.getStatus()) {
                    cardHolder.binding.cardBgImage.setImageResource(R.mipmap.card_package_invalid_bg);
                    cardHolder.binding.validDateText.setTextColor(context.getResources().getColor(R.color
                            .card_package_invalid));
                } else { // 卡片有效
                    // Valid cards cycle through four colours by adapter position: position 5 gives
                    // 5 % 4 = 1, green, and position 8 gives 0, red; positions are never negative,
                    // so default is a fallback only.
                    switch (position % 4) {
                        case 0:
                            cardHolder.binding.cardBgImage.setImageResource(R.mipmap.card_package_red_bg);
                            cardHolder.binding.validDateText.setTextColor(context.getResources().getColor(R
                                    .color.card_package_red));
                            break;
                        case 1:
                            cardHolder.binding.cardBgImage.setImageResource(R.mipmap.card_package_green_bg);
                            cardHolder.binding.validDateText.setTextColor(context.getResources().getColor(R
                                    .color.card_package_green));
                            break;
                        case 2:
                            cardHolder.binding.cardBgImage.setImageResource(R.mipmap.card_package_blue_bg);
                            cardHolder.binding.validDateText.setTextColor(context.getResources().getColor(R
                                    .color.card_package_blue));
                            break;
                        case 3:
                            cardHolder.binding.cardBgImage.setImageResource(R.mipmap.card_package_yellow_bg);
                            cardHolder.binding.validDateText.setTextColor(context.getResources().getColor(R
                                    .color.card_package_yellow));
                            break;
                        default:
                            cardHolder.binding.cardBgImage.setImageResource(R.mipmap.card_package_red_bg);
                            cardHolder.binding.validDateText.setTextColor(context.getResources().getColor(R
                                    .color.card_package_red));
                            break;
                    }
                }

                String startTime = listenCard.getStartTime();
                String endTime = listenCard.getEndTime();

                // 判断是否永久有效
                if (StringUtil.isEmpty(startTime) || StringUtil.isEmpty(endTime)) {
                    cardHolder.binding.validDateText.setText(R.string.forever_valid);
                } else { // 非永久有效
                    cardHolder.binding.validDateText.setText(String.format(context.getResources()
                            .getString(R.string.valid_date), startTime, endTime));
                }

                // A new listener is set on each bind; it reads the holder's layout position at tap
                // time rather than the bound position, so it stays correct if rows move without a
                // rebind.
                cardHolder.binding.cardLayout.setOnClickListener(new View.OnClickListener() {
                    /**
                     * {@inheritDoc}
                     */
                    @Override
                    public void onClick(View v) {
                        selectedPosition = cardHolder.getLayoutPosition();
                        
                        if (null != listener) {
                            listener.onCardClick(selectedPosition, programs);
                        }
                    }
                });
            } else {
                // Holders are recycled, so without this reset a status-0 row would keep the image,
                // text and tap handler of the card it showed before.
                cardHolder.binding.cardBgImage.setImageDrawable(null);
                cardHolder.binding.validDateText.setText(null);
                cardHolder.binding.cardLayout.setOnClickListener(null);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getItemCount() {
        if (null == programs) {
            return 0;
        }

        return programs.size();
    }

    /**
     * card包holder
     */
    final class CardViewHolder extends RecyclerView.ViewHolder {

        /**
         * Generated binding for item_card_package, giving direct access to cardBgImage,
         * validDateText and cardLayout.
         */
        final ItemCardPackageBinding binding;

        /**
         * 建造函数
         */
        public CardViewHolder(ItemCardPackageBinding binding) {
            super(binding.getRoot());

            this.binding = binding;
        }
    }

    /**
     * card包点击监听
     */
    public interface CardPackageListener {
        /**
         * Receives the tapped layout position and the adapter's full list, so the receiver can
         * look the entry up itself.
         */
        void onCardClick(int position, List<ProgramList> programs);
    }
}
