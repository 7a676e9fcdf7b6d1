/*
 * Binds search results into rows with a thumbnail, the name, a fixed category label and a download
 * icon. The download mode is read once from AppConfig in the constructor. In modes 0 and 5, the
 * icon shows downloaded or not, based on the public selectedId and selected fields and a download
 * database opened on demand. In other modes it shows the plain download image. Taps on the icon go
 * to the public listener with the program and its position.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.commontool.util.ScreenUtils;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.localdb.DownloadDatabase;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.Phoenix;

import java.util.List;

public final class SearchResultAdapter extends SimpleListAdapter {

    private Context mContext = null;
    public OnItemClickListener listener = null;
    /**
     * Together with selected, marks one program id as downloaded regardless of what the database
     * holds.
     */
    public int selectedId = 0;// 正在下载的视频
    public boolean selected = false;
    /**
     * Opened on the first bind of an item with media type 1 while in mode 0 or 5, then reused for
     * every later row.
     */
    private DownloadDatabase downloadDb = null;
    private List<ProgramList> programs = null;
    /**
     * Copied from AppConfig once, so later changes to the config's mode do not reach this adapter.
     */
    private int mode = 1;

    public SearchResultAdapter(Context context, List<ProgramList> lists) {
        super(context, lists, R.layout.search_grid_item);
        mContext = context;
        programs = lists;
        mode = AppConfig.getInstance().downloadMode;
    }

    @Override
    public void bindView(ViewHolder holder, Object object, final int position) {

        final ProgramList list = (ProgramList) object;
        SimpleDraweeView pic = (SimpleDraweeView)holder.findView(R.id.list_img);

        String url = list.getImageUrl();
        if (url == null || TextUtils.isEmpty(url)) {
            url = "http://test.picture.com:4444/test.jpg";
        }
        if(CommonUtil.containsChinese(url)){
            url = CommonUtil.encodeUrlPath(url);
        }
        if(url.contains(" ")){
            url = CommonUtil.encodeSpaces(url);
        }

        // Thumbnails are square, each side a fifth of the screen width; a 1080 px screen gives 216
        // by 216.
        Phoenix.with(pic)
                .setWidth(ScreenUtils.getScreenWidth(mContext)/5)
                .setHeight(ScreenUtils.getScreenWidth(mContext)/5)
                .load(url);

        //名称
        TextView name = (TextView) holder.findView(R.id.name_textView);
        name.setText(list.getName());

        //内容
        TextView size = (TextView) holder.findView(R.id.text_sort);
        // Every row shows the same story label.
        size.setText(mContext.getResources().getString(R.string.story));

        ImageView icon = (ImageView) holder.findView(R.id.icon_download);

        // Hidden for type 1 or media type 0, and shown otherwise.
        if(list.getType() == 1 || list.getMediaType() == 0){
            icon.setVisibility(View.GONE);
        }else{
            icon.setVisibility(View.VISIBLE);
        }

        // A selected match takes priority over the database. If the item is not selected and the
        // database was never opened, the icon image is left unchanged.
        if(mode == 0 || mode == 5){
            if(downloadDb == null && list.getMediaType() == 1){
                downloadDb = new DownloadDatabase(mContext, "AudioDownloads");
            }

            if (selectedId == list.getId()
                    && selected) {
                icon.setImageResource(R.mipmap.button_downloaded);
            } else if(downloadDb != null){
                if (downloadDb.hasVideo(list.getId())) {
                    icon.setImageResource(R.mipmap.button_downloaded);
                } else {
                    icon.setImageResource(R.mipmap.button_download);
                }
            }
        }else{
            icon.setImageResource(R.mipmap.button_download);
        }

        //注册下载事件
        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The listener is optional; with none set, taps do nothing.
                if(listener != null){
                    listener.onItemClick2(list, position);
                }
            }
        });
    }

    public interface OnItemClickListener {

        void onItemClick2(ProgramList list, int position);

    }
}
