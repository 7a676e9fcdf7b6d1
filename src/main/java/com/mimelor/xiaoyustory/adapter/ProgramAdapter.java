/*
 * Lists the episodes (ProgramList entries) of a series in a RecyclerView and passes play and
 * download taps to an OnProgramActionListener. Each row shows either an order number padded to two
 * digits or, for the playing entry, a VolumeView. It also shows a formatted duration and a
 * download icon. The icon depends on downloadMode from AppConfig, the current download
 * (downloading and downloadingId), the DownloadDatabase and the first Charge's free value. The
 * caller sets programs before layout, updates the playing entry through setPlayingState and sets
 * the public download fields. None of these refreshes rows, so new state appears only when rows
 * are next bound.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.commontool.util.TimeUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.datas.Charge;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.localdb.DownloadDatabase;
import com.mimelor.xiaoyustory.widget.VolumeView;

import java.util.List;

public class ProgramAdapter extends RecyclerView.Adapter {
    private Context context = null;
    public List<ProgramList> programs = null;

    /**
     * Opened in the constructor on a database named AudioDownloads and queried per row by program
     * id.
     */
    private DownloadDatabase downloadDb = null;
    public boolean downloading = false;
    /**
     * Together with downloading, marks the entry being downloaded now; that row shows the
     * downloaded icon even when hasVideo is false for it.
     */
    public int downloadingId = 0;

    private int playingId = 0;
    /**
     * Copied from AppConfig once at construction; with 1 the database is not consulted and rows
     * show the plain or disabled download icon, and a later change of the mode only reaches a new
     * adapter.
     */
    private int downloadType = 1;
    private boolean playing = false;

    public OnProgramActionListener listener = null;

    /**
     * 设置播放状态
     */
    public final void setPlayingState(int playingId, boolean playing) {
        this.playingId = playingId;
        this.playing = playing;
    }

    /**
     * 建造函数
     */
    public ProgramAdapter(Context context) {
        this.context = context;

        if (null == downloadDb) {
            downloadDb = new DownloadDatabase(context, "AudioDownloads");
        }

        downloadType = AppConfig.getInstance().downloadMode;
    }

    @Override
    public int getItemCount() {
        // programs must be non-null by the time RecyclerView asks for the count.
        return programs.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflated with no parent, so the layout_ attributes on the root of series_item are
        // ignored and RecyclerView supplies default layout params.
        View view = View.inflate(context, R.layout.series_item, null);
        SeriesViewHolder holder = new SeriesViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        final SeriesViewHolder seriesHolder = (SeriesViewHolder) holder;

        final ProgramList program = programs.get(position);
        if (program != null) {
            TextView numText = seriesHolder.numText;
            VolumeView volumeView = seriesHolder.volumeView;
            ImageView downloadIcon = seriesHolder.downloadIcon;
            TextView totalTimeText = seriesHolder.totalTimeText;
            // Hidden on every bind; this adapter never shows the audition or content-count views.
            seriesHolder.auditionText.setVisibility(View.GONE);
            seriesHolder.contentCountText.setVisibility(View.GONE);

            // 初始化时长信息Val
            if (program.getDuration() != null && !TextUtils.isEmpty(program.getDuration()) && !program.getDuration().equals("0")) {
                totalTimeText.setVisibility(View.VISIBLE);

                totalTimeText.setText(TimeUtil.formatSeconds(Long.parseLong(program.getDuration())));
            } else {
                totalTimeText.setVisibility(View.GONE);
            }

            // 初始化标题信息Val
            seriesHolder.nameText.setText(program.getName());

            // 计算播放顺序号
            int orderValue = position + 1;
            // Positions 0 to 8 show as 01 to 09; from position 9 the number is unpadded, so
            // position 9 shows 10.
            numText.setText((orderValue < 10) ? String.format("%02d", orderValue) : String.valueOf(orderValue));

            // 是否需要显示下载图标
            if (downloadType != 1) {
                // 如果存在下载数据库，则进行下载数据的判定
                if (null != downloadDb) {
                    // 加载时如果下载器有值则进行判断
                    if ((downloadingId == program.getId()) && downloading) {
                        downloadIcon.setImageResource(R.mipmap.button_downloaded);
                    } else {
                        // 判断是否已经下载过
                        if (downloadDb.hasVideo(program.getId())) {
                            downloadIcon.setImageResource(R.mipmap.button_downloaded);
                        } else {
                            downloadIcon.setImageResource(R.mipmap.button_download);
                        }
                    }
                } else {
                    downloadIcon.setImageResource(R.mipmap.button_download);
                }
            } else {
                downloadIcon.setImageResource(R.mipmap.button_download);
            }

            // 设置不可下载状态
            if (null != program.getCharge() && program.getCharge().size() > 0) {
                Charge item = program.getCharge().get(0);

                // 收费类型为1或3时禁止下载
                if (item.getFree() == 1 || item.getFree() == 3) {
                    downloadIcon.setImageResource(R.mipmap.button_download_disable);
                }
            }

            // 设置内容播放动作
            seriesHolder.itemView.setOnClickListener(new View.OnClickListener() {
                /**
                 * 处理播放动作
                 */
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        listener.onPlayClick(position);
                    }
                }
            });

            // 设置下载动作
            seriesHolder.downloadLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {

                        listener.onDownloadClick(program);
                    }
                }
            });

            // 设置播放状态
            if (playingId == program.getId() && playing) {
                numText.setVisibility(View.GONE);
                volumeView.setVisibility(View.VISIBLE);
                volumeView.setPlaying(true);
            } else if (playingId == program.getId() && !playing) {
                numText.setVisibility(View.GONE);
                volumeView.setVisibility(View.VISIBLE);
                volumeView.setPlaying(false);
            } else {
                numText.setVisibility(View.VISIBLE);
                volumeView.setVisibility(View.GONE);
                volumeView.setPlaying(false);
            }

            // Marks the entry flagged as played last.
            if (program.isLastPlayIndex()) {
                seriesHolder.lastPlayIndexText.setVisibility(View.VISIBLE);
            } else {
                seriesHolder.lastPlayIndexText.setVisibility(View.GONE);
            }
        }

    }

    /**
     * 节目列表项holder
     */
    public final class SeriesViewHolder extends RecyclerView.ViewHolder {
        /**
         * Views are looked up once per holder in the constructor and reused on each bind.
         */
        TextView numText = null;
        TextView nameText = null;
        TextView totalTimeText = null;
        ImageView downloadIcon = null;
        VolumeView volumeView = null;
        LinearLayout downloadLayout = null;
        TextView auditionText = null;
        TextView contentCountText = null;
        TextView lastPlayIndexText = null;

        /**
         * 新建对象
         */
        SeriesViewHolder(View itemView) {
            super(itemView);

            numText = itemView.findViewById(R.id.tv_num);
            nameText = itemView.findViewById(R.id.tv_name);
            totalTimeText = itemView.findViewById(R.id.tv_total_time);
            downloadIcon = itemView.findViewById(R.id.iv_download);
            volumeView = itemView.findViewById(R.id.iv_compilation_play_view);
            downloadLayout = itemView.findViewById(R.id.layout_download);
            auditionText = itemView.findViewById(R.id.audition);
            contentCountText = itemView.findViewById(R.id.content_count);
            lastPlayIndexText = itemView.findViewById(R.id.last_play_index_tv);
        }
    }

    /**
     * 内容操作监听器
     */
    public interface OnProgramActionListener {
        void onPlayClick(int position);

        void onDownloadClick(ProgramList program);
    }
}
