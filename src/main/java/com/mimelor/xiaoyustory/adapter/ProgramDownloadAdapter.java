/*
 * Shows downloaded or downloading programs in a grid, each cell with a cover, a name, an optional
 * delete button and a round progress bar. bindView works out the progress state from the size of
 * the file on disk against the program size, reading the size from the AudioDownloads database
 * when the program gives none. Clicks go to the public ProgramActionListener, which callers set
 * after construction. setPrograms swaps the list, and indexOfVideo searches that same list.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.FileUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.localdb.DownloadDatabase;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.widget.RoundProgressBar;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.Phoenix;

import java.util.List;

public final class ProgramDownloadAdapter extends SimpleListAdapter implements ApkConfig {
    public GridView gridView = null;
    private Context context = null;
    /**
     * Holds only the views of the cell bound last; bindView reassigns both before use, and the
     * click listeners capture data and position rather than these fields.
     */
    private RoundProgressBar progressBar = null;
    private ImageView editButton = null;
    /**
     * Read on every bind, so a change shows only as cells are bound again.
     */
    public boolean editable = false;
    private List<ProgramInfoData> programs = null;
    public ProgramActionListener actionListener = null;
    private DownloadDatabase downloadDb = null;// 数据库操作对象
    /**
     * Reset to 0 at the start of each progress calculation in bindView.
     */
    private long downloadedBytes = 0l;

    public ProgramDownloadAdapter(GridView gridView, Context context, List<ProgramInfoData> programs, boolean editable) {
        super(context, programs, R.layout.download_grid_item);
        this.gridView = gridView;
        this.context = context;
        this.editable = editable;
        this.programs = programs;

        // 音频节目才需要查询下载数据库
        if (programs != null && programs.size() > 0 && programs.get(0).getMediaType() == 1) {
            downloadDb = new DownloadDatabase(this.context, "AudioDownloads");
        }
    }

    @Override
    public final void bindView(ViewHolder holder, Object dataObj, final int position) {
        final ProgramInfoData data = (ProgramInfoData) dataObj;
        FrameLayout layoutDownload = (FrameLayout) holder.findView(R.id.layout_download);
        layoutDownload.setVisibility(View.VISIBLE);

        progressBar = (RoundProgressBar) holder.findView(R.id.roundProgressBar);

        SimpleDraweeView listSdv = (SimpleDraweeView) holder.findView(R.id.list_img);
        String imageUrl = data.getVideoImageUrl();
        if (imageUrl == null || TextUtils.isEmpty(imageUrl)) {
            imageUrl = "http://test.picture.com:4444/test.jpg";
        }
        if (CommonUtil.containsChinese(imageUrl)) {
            imageUrl = CommonUtil.encodeUrlPath(imageUrl);
        }
        // 地址中含空格时需转义
        if (imageUrl.contains(" ")) {
            imageUrl = CommonUtil.encodeSpaces(imageUrl);
        }
        // Covers load at 90dp by 80dp whatever the cell size.
        Phoenix.with(listSdv).setWidth(DensityUtils.dp2px(context, 90.0F)).setHeight(DensityUtils.dp2px(context, 80.0F)).load(imageUrl); // 直接给予SimpleDraweeView进行图片加载
        listSdv.setTag(position);

        TextView nameTextView = (TextView) holder.findView(R.id.name_textView);
        nameTextView.setText(data.getVideoName());

        // 编辑模式下显示删除图标
        editButton = (ImageView) holder.findView(R.id.img_edit);
        if (editable) {
            editButton.setVisibility(View.VISIBLE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (actionListener != null) {
                        // position is captured at bind time, so the listener receives the index
                        // the cell had when it was last bound.
                        actionListener.onEditClick(data, position);
                    }
                }
            });
        } else {
            editButton.setVisibility(View.GONE);
        }

        // Any positive isPause value counts as paused; zero or negative counts as running.
        Boolean isPause = (data.getIsPause()) > 0 ? true : false;
        progressBar.setPause(isPause);

        progressBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    // Programs in finish state -1, the state drawn as an error below, ignore taps
                    // on the bar.
                    if (data.getIsFinish() != -1) {
                        actionListener.onDownloadClick(data);
                    }
                }
            }
        });

        // The order matters below: a missing or empty file shows a zero bar and returns before the
        // finish flag is read, so a finished program with no file on disk still shows 0.
        downloadedBytes = 0l;
        //文件路径不为空，先显示出来，下载的时候会改变progress
        if (data.getFilePath() != null) {
            downloadedBytes = FileUtil.getSize(data.getFilePath());
        }

        //下载，准备下载，还没开始
        if (downloadedBytes == 0l) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setProgress(0);
            return;
        }

        //下载，删除流程，已经下载完了
        if (data.getIsFinish() == 1) {
            progressBar.setVisibility(View.GONE);
            return;
        }

        // Example: 3,000,000 bytes on disk of a 12,000,000-byte program gives 3,000,000 * 100 /
        // 12,000,000 = 25. The multiply is done in long, so large files do not overflow before the
        // division.
        if (data.getProgramSize() > 0) {
            //下载，删除流程，文件重置
            if ((downloadedBytes >= data.getProgramSize()) && data.getIsFinish() != -1) {
                progressBar.setVisibility(View.GONE);
            } else {
                //下载，删除流程，文件其它状态
                progressBar.setVisibility(View.VISIBLE);
                // State -1 shows the error look instead of a percentage and returns without
                // setting progress.
                if (data.getIsFinish() == -1) {
                    progressBar.setError(true);
                    return;
                }
                int progress = (int) ((downloadedBytes * 100) / data.getProgramSize());
                progressBar.setProgress(progress);
            }
        } else {
            // With no program size and no database, this bind leaves the bar's visibility and
            // progress as they were.
            if (downloadDb == null) {
                return;
            }
            // 节目大小未知时从数据库中读取
            ProgramInfoData oldData = downloadDb.getProgram(data.getVideoId());
            // A missing database record counts as size 0, which also leaves the bar untouched.
            long programSize = (oldData != null ? oldData.getProgramSize() : 0);
            if (programSize > 0) {
                if ((downloadedBytes >= programSize) && data.getIsFinish() != -1) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    if (data.getIsFinish() == -1) {
                        progressBar.setError(true);
                        return;
                    }

                    // The same percentage rule as above, using the size read from the database.
                    int progress = (int) ((downloadedBytes * 100) / programSize);
                    progressBar.setProgress(progress);
                }
            }
        }
    }

    /**
     * 更换数据并刷新
     */
    public final void setPrograms(List<ProgramInfoData> programs) {
        // Keeps the local list, which indexOfVideo searches, in step with the list passed to
        // setItems.
        this.programs = programs;
        setItems(programs);
    }

    /**
     * Linear scan that returns the first index whose video id matches, or -1 when none does. For
     * example, ids [5, 9, 9] with 9 give 1.
     */
    public final int indexOfVideo(int videoId) {
        for (int i = 0; i < programs.size(); i++) {
            if (programs.get(i).getVideoId() == videoId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 回调接口
     */
    public interface ProgramActionListener {
        /**
         * 编辑按钮点击
         *
         * @param program  节目
         * @param position 位置
         */
        void onEditClick(ProgramInfoData program, int position);

        /**
         * 下载
         *
         * @param program 节目
         */
        void onDownloadClick(ProgramInfoData program);
    }
}
