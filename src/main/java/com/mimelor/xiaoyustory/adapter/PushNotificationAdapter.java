/*
 * Shows push notifications in a RecyclerView, one card per CustomPushInfo. Each card has the app
 * name as sender, the time, an optional description and an optional image. The constructor fixes
 * the image size once from the RecyclerView's width, so every card loads its image at the same
 * size. Rows come from a single layout, with their views cached in a private holder. Taps on a row
 * pass that row's push info to the public onItemClickListener.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.ScreenUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.push.data.CustomPushInfo;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.Phoenix;

import java.util.List;

public final class PushNotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext = null;
    /**
     * Public and read directly by binding and counting; a null list gives zero items.
     */
    public List<CustomPushInfo> pushInfos = null;
    public OnItemClickListener onItemClickListener = null;

    private int imageWidth = 0;
    private int imageHeight = 0;
    private int minHeight = 0;
    private String appName = null;

    public PushNotificationAdapter(Context context, List<CustomPushInfo> lists, RecyclerView rv){
        mContext = context;
        this.pushInfos = lists;
        // Read once and shown as the sender name on every card.
        appName = context.getResources().getString(R.string.xiaoyu);
        // Image width is the list width less 30 dp. An unmeasured list reports 0, so the screen
        // width less 90 dp is used instead.
        imageWidth = rv.getWidth() - DensityUtils.dp2px(context, 30);
        if(imageWidth <= 0){
            imageWidth = ScreenUtils.getScreenWidth(context) - DensityUtils.dp2px(context, 90);
        }
        // Images are 2:1; for example, 960 px wide gives 480 px high.
        imageHeight = imageWidth / 2;
        //最小高度
        minHeight = DensityUtils.dp2px(context, 40);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each call inflates a new notification_item row and caches its child views in the holder.
        RecyclerView.ViewHolder vh = new NotificationViewHolder(
                View.inflate(mContext, R.layout.notification_item, null));
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        NotificationViewHolder vh = (NotificationViewHolder)holder;
        TextView tvName = vh.userName;
        TextView tvTime = vh.timeText;
        TextView tvContnet = vh.contentText;
        SimpleDraweeView ivContent = vh.contentImage;

        final CustomPushInfo info = pushInfos.get(position);
        //显示
        tvName.setText(appName);

        tvTime.setText(info.getTime());

        String content = info.getDescription();
        // An empty description hides the text view and clears it, so a recycled card does not keep
        // an older item's text.
        if (StringUtil.isEmpty(content)) {
            tvContnet.setVisibility(View.GONE);
            tvContnet.setText("");
        } else {
            tvContnet.setVisibility(View.VISIBLE);
            tvContnet.setText(content);
        }

        String image = info.getPushImageUrl();
        // Only a non-empty URL is loaded; otherwise the image view is hidden and no request is
        // made.
        if(!StringUtil.isNullOrEmpty(image)){
            ivContent.setVisibility(View.VISIBLE);
            Phoenix.with(ivContent).setWidth(imageWidth).setHeight(imageHeight).load(image);
        }else{
            ivContent.setVisibility(View.GONE);
        }

        //设置事件
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            // A new handler is installed on every bind, so a recycled card reports the info it
            // currently shows.
            @Override
            public void onClick(View view) {
                onItemClickListener.onItemClick(info);
            }
        });
    }

    @Override
    public int getItemCount() {
        if(pushInfos == null){
            return 0;
        }
        return pushInfos.size();
    }

    /**
     * Looks up each child view once per inflated row. Only the name, time, content text and
     * content image are used in binding.
     */
    private final class NotificationViewHolder extends RecyclerView.ViewHolder {

        LinearLayout rootLayout = null;
        SimpleDraweeView userImage = null;
        TextView userName = null;
        TextView timeText = null;
        TextView contentText = null;
        SimpleDraweeView contentImage = null;

        public NotificationViewHolder(View root) {
            super(root);
            rootLayout = (LinearLayout)root.findViewById(
                    R.id.notification_root_layout);
            userImage = (SimpleDraweeView)root.findViewById(R.id.sd_user_image);
            userName = (TextView)root.findViewById(R.id.tv_user_name);
            timeText = (TextView)root.findViewById(R.id.tv_notification_time);
            contentText = (TextView)root.findViewById(R.id.tv_notification_content);
            contentImage = (SimpleDraweeView)root.findViewById(R.id.sd_notification_content);
        }

    }

    public interface OnItemClickListener {
        //点击回调
        void onItemClick(CustomPushInfo info);
    }
}
