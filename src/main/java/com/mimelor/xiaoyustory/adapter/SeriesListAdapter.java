/*
 * Renders an episode list in which each row shows a number or a playing indicator, a name, a
 * comment count, a duration and a download button. The button's icon depends on the list mode, the
 * caller's download flags and the download records. The constructor opens the AudioDownloads
 * database and reads the download mode from AppConfig once. Callers then set the public flags or
 * call setPlaying and updateData before rows are bound again. Taps on the download area and on the
 * comment count go to OnSeriesClickListener.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.commontool.util.TimeUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.datas.SeriesList;
import com.mimelor.xiaoyustory.localdb.DownloadDatabase;
import com.mimelor.xiaoyustory.widget.VolumeView;

import java.util.List;

public final class SeriesListAdapter extends SimpleListAdapter {
    private Context context = null;
    private List<SeriesList> seriesList = null;
    /**
     * Set by callers after construction; while it is null, taps on rows do nothing.
     */
    public SeriesListAdapter.OnSeriesClickListener listener = null;
    /**
     * allDownloaded, isSingleDownload and downloadVideoId are read only outside modes 1 and 3, and
     * only when downloadState is 0 or 5.
     */
    public boolean allDownloaded = false;
    public boolean isSingleDownload = false;
    public int downloadVideoId = 0;
    private DownloadDatabase downloadDb = null;// 数据库操作对象
    private int selectedId = 0;
    private boolean isPlaying = false; // 当前item是否播放标记
    /**
     * Copied from AppConfig in the constructor, so a later change in AppConfig does not reach this
     * adapter.
     */
    private int downloadState = 1;
    private int mode = 0;

    public SeriesListAdapter(Context context, List<SeriesList> seriesList, int mode) {
        super(context, seriesList, R.layout.series_item);
        this.context = context;
        this.seriesList = seriesList;
        this.mode = mode;
        if (this.downloadDb == null) {
            this.downloadDb = new DownloadDatabase(context, "AudioDownloads");
        }

        this.downloadState = AppConfig.getInstance().downloadMode;
    }

    /**
     * Replaces the list read by the playing check at the end of bindView and the mode that picks
     * the download icon.
     */
    public final void updateData(List<SeriesList> list, int mode) {
        this.seriesList = list;
        this.mode = mode;
    }

    /**
     * Marks the episode with this id as selected; isPlaying picks between the playing and the
     * paused indicator for it.
     */
    public final void setPlaying(int id, boolean isPlaying) {
        this.selectedId = id;
        this.isPlaying = isPlaying;
    }

    @Override
    public final void bindView(ViewHolder holder, Object dataObj, int position) {
        final SeriesList series = (SeriesList) dataObj;
        TextView numberTextView = (TextView) holder.findView(R.id.tv_num);
        TextView nameTextView = (TextView) holder.findView(R.id.tv_name);
        TextView timeTextView = (TextView) holder.findView(R.id.tv_total_time);
        ImageView downloadImageView = (ImageView) holder.findView(R.id.iv_download);
        VolumeView volumeView = (VolumeView) holder.findView(R.id.iv_compilation_play_view);
        LinearLayout downLayout = (LinearLayout) holder.findView(R.id.layout_download);
        TextView audition = (TextView) holder.findView(R.id.audition);
        TextView tvAppreciateNum = (TextView) holder.findView(R.id.content_count);
        // Modes 1 and 3 always show the disabled download icon; only mode 1 also shows the
        // audition label, and only when getIsListener returns 0.
        if (mode == 1 || mode == 3) {
            // 列表为不可下载状态
            if (mode != 3 && series.getIsListener() == 0) {
                audition.setVisibility(View.VISIBLE);
            } else {
                audition.setVisibility(View.GONE);
            }
            downloadImageView.setImageResource(R.mipmap.button_download_disable);
        } else {
            audition.setVisibility(View.GONE);
            // In other modes a row shows as downloaded only when downloadState is 0 or 5 and a
            // check below matches. The downloadVideoId check runs before the database, so that row
            // shows as downloaded without a lookup.
            if (downloadState == 0 || downloadState == 5) {

                // 该用户下所有音频都已经下载过了
                if (allDownloaded) {
                    downloadImageView.setImageResource(R.mipmap.button_downloaded);
                } else {
                    if (downloadDb != null) {
                        // 判断某一条音频是否下载过了
                        if (downloadVideoId == series.getId() && isSingleDownload) {
                            downloadImageView.setImageResource(R.mipmap.button_downloaded);
                        }else if (downloadDb.hasVideo(series.getId())) {
                            downloadImageView.setImageResource(R.mipmap.button_downloaded);
                        } else {
                            downloadImageView.setImageResource(R.mipmap.button_download);
                        }
                    } else {
                        downloadImageView.setImageResource(R.mipmap.button_download);
                    }
                }
            } else {
                downloadImageView.setImageResource(R.mipmap.button_download);
            }
        }


        // 处理episode_number
        String strNumber;
        // Null, empty and the literal text "null" count as missing; a missing number falls back to
        // the 1-based position, e.g. position 4 shows "5".
        if (series.getNumber() != null && !series.getNumber().equals("null")
                && !TextUtils.isEmpty(series.getNumber())) {
            // With 10 to 99 rows, the number is padded to two digits, e.g. "7" becomes "07". The
            // number must be integer text, since parseInt throws otherwise.
            if (getCount() >= 10 && getCount() < 100) {
                int number = Integer.parseInt(series.getNumber().trim());
                strNumber = String.format("%02d", number);
            } else if (getCount() >= 100 && getCount() < 1000) {
                int number = Integer.parseInt(series.getNumber().trim());
                strNumber = String.format("%03d", number);
            } else if (getCount() >= 1000) {
                int number = Integer.parseInt(series.getNumber().trim());
                strNumber = String.format("%04d", number);
            } else {
                strNumber = series.getNumber();
            }
        } else {
            strNumber = (position + 1) + "";
        }

        numberTextView.setText(strNumber);
        nameTextView.setText(series.getName());
        tvAppreciateNum.setText(series.getCommentCount() + "");

        String strtime = series.getDuration();
        // A missing or empty duration, or "0", hides the time view. Any other value must parse as
        // a whole number of seconds, since parseLong throws otherwise.
        if (series.getDuration() != null && !TextUtils.isEmpty(series.getDuration()) && !series.getDuration().equals("0")) {
            timeTextView.setVisibility(View.VISIBLE);
            long seconds = Long.parseLong(strtime);
            timeTextView.setText(TimeUtil.formatSeconds(seconds));
        } else {
            timeTextView.setVisibility(View.GONE);
        }

        // Listeners are set on every bind and capture this row's series, so a reused row reports
        // the item it was last bound to.
        downLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onDownloadClick(series);
                }
            }
        });

        tvAppreciateNum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onContentCountClick(series);
                }
            }
        });

        // The selected row is found by id in seriesList at the same position, not in dataObj, so
        // seriesList must match the bound rows in order and length.
        if (selectedId == seriesList.get(position).getId() && isPlaying) {// 播放的item选中，需要show播放图标，另一个隐藏
            numberTextView.setVisibility(View.GONE);
            volumeView.setVisibility(View.VISIBLE);
            volumeView.setPlaying(true);
        } else if (selectedId == seriesList.get(position).getId() && !isPlaying) {// 播放暂停的item选中，需要show暂停状态的图标，另一个隐藏
            numberTextView.setVisibility(View.GONE);
            volumeView.setVisibility(View.VISIBLE);
            volumeView.setPlaying(false);
        } else {
            // 隐藏显示正在播放图标的Layout
            numberTextView.setVisibility(View.VISIBLE);
            volumeView.setVisibility(View.GONE);
            volumeView.setPlaying(false);
        }
    }

    // 回调接口
    public interface OnSeriesClickListener {
        // 下载
        void onDownloadClick(SeriesList program);

        /**
         * Called when the comment count on a row is tapped.
         */
        void onContentCountClick(SeriesList series);
    }
}
