/*
 * Renders a mixed list of date headers and program rows. Each item's type selects the row: type 0
 * gives a date row, and any other type gives a series row. A series row shows a 1-based episode
 * number, the duration, a download icon and a playing indicator. The icon depends on the download
 * mode read at construction, the caller-set downloading fields, the local download database and
 * the first charge entry. Clicks go to the public listener. The playing and downloading state set
 * from outside is read only during binding, so a row reflects changes only when it is rebound.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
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
import com.mimelor.xiaoyustory.datas.SmallQuestionData;
import com.mimelor.xiaoyustory.localdb.DownloadDatabase;
import com.mimelor.xiaoyustory.widget.VolumeView;

import java.util.List;

public class SmallQuestionAdapter extends RecyclerView.Adapter {
  private Context context = null;
  //数据结构
  public List<SmallQuestionData> items = null;

  /**
   * Opened on the "AudioDownloads" database in the constructor and queried per series row through
   * hasVideo.
   */
  private DownloadDatabase downloadDb = null;

  /**
   * downloading and downloadingId are set by the caller; together they mark the program that is
   * currently being downloaded.
   */
  public boolean downloading = false;

  public int downloadingId = 0;

  /**
   * Updated only through setPlayingState; compared against each program's id when its row binds.
   */
  private int playingId = 0;
  /**
   * Copied once from AppConfig in the constructor, so later changes to downloadMode are not seen;
   * the value 1 always shows the plain download icon.
   */
  private int downloadType = 1;

  private boolean playing = false;

  public OnItemActionListener listener = null;

  public SmallQuestionAdapter(Context ct) {
    context = ct;

    if (downloadDb == null) {
      downloadDb = new DownloadDatabase(context, "AudioDownloads");
    }

    downloadType = AppConfig.getInstance().downloadMode;
  }

  /**
   * 更新播放位置与播放状态
   *
   * @param id 播放的节目ID
   * @param playing 播放状态
   */
  public final void setPlayingState(int id, boolean playing) {
    this.playingId = id;
    this.playing = playing;
  }

  @Override
  public int getItemViewType(int position) {
    // items must be non-null and position in range; type 0 maps to the date row and every other
    // type to the series row.
    SmallQuestionData data = items.get(position);
    if (data.getType() == 0) {
      return 0;
    } else {
      return 1;
    }
  }

  //使用 ViewHolder 的步骤。RecycleView.ViewHolder是一个抽象类，我们需要继承它来设计我们自己的 Holder
  @Override
  public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    RecyclerView.ViewHolder holder;
    if (viewType == 0) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.date_item, parent, false);
      holder = new DateViewHolder(view);
    } else {
      View view2 = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.series_item, parent, false);
      holder = new SeriesViewHolder(view2);
    }

    return holder;
  }

  @Override
  public void onBindViewHolder(RecyclerView.ViewHolder holders, final int position) {

    final SmallQuestionData data = items.get(position);
    int viewType = getItemViewType(position);

    if (viewType == 0) {
      final DateViewHolder dateViewHolder = (DateViewHolder) holders;
      dateViewHolder.dateView.setText(data.getDate());
    } else {
      final SeriesViewHolder seriesViewHolder = ((SeriesViewHolder) holders);

      final ProgramList programList = data.getProgramList();
      if (programList == null) {
        return;
      }

      TextView numView = seriesViewHolder.numView;
      VolumeView volumeView = seriesViewHolder.volumeView;
      ImageView downloadIcon = seriesViewHolder.downloadIcon;
      TextView durationView = seriesViewHolder.durationView;

      //隐藏试听等布局显示
      seriesViewHolder.auditionView.setVisibility(View.GONE);
      seriesViewHolder.contentCountView.setVisibility(View.GONE);

      // Duration holds seconds as text; null, empty or "0" hides the view, and any other value
      // must parse as a long.
      if (null == programList.getDuration() || TextUtils.isEmpty(programList.getDuration())
          || programList.getDuration().equals("0")) {
        durationView.setVisibility(View.GONE);
      } else {
        durationView.setVisibility(View.VISIBLE);
        durationView.setText(TimeUtil.formatSeconds(Long.parseLong(programList.getDuration())));
      }

      seriesViewHolder.nameView.setText(programList.getName());

      // Stored numbers are 0-based; for example, number 4 shows "05" and number 12 shows "13".
      int num = data.getNumber() + 1;
      if (num < 10) {
        numView.setText(String.format("%02d", num));
      } else {
        numView.setText(String.valueOf(num));
      }

      if (downloadType == 1) {
        downloadIcon.setImageResource(R.mipmap.button_download);
      } else {
        if (downloadDb != null) {
          // The program being downloaded already shows the downloaded icon; for any other program,
          // the database decides.
          if (downloadingId == programList.getId() && downloading) {
            downloadIcon.setImageResource(R.mipmap.button_downloaded);
          } else {
            if (downloadDb.hasVideo(programList.getId())) {
              downloadIcon.setImageResource(R.mipmap.button_downloaded);
            } else {
              downloadIcon.setImageResource(R.mipmap.button_download);
            }
          }
        } else {
          downloadIcon.setImageResource(R.mipmap.button_download);
        }
      }

      //收费信息
      if (programList.getCharge() != null && programList.getCharge().size() > 0) {
        Charge charge = programList.getCharge().get(0);
        if (charge.getFree() == 1 || charge.getFree() == 3) {
          downloadIcon.setImageResource(R.mipmap.button_download_disable);
        }
      }

      seriesViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {
            // Passes the position captured at bind time together with the bound data item.
            listener.onItemClick(data, position);
          }
        }
      });

      seriesViewHolder.downloadLayout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (listener != null) {
            listener.onDownloadClick(programList);
          }
        }
      });

      // A row whose id matches playingId swaps its number for the volume view; the animation runs
      // only while playing, so a paused item stays marked.
      if (playingId == programList.getId() && playing) {
        numView.setVisibility(View.GONE);
        volumeView.setVisibility(View.VISIBLE);
        volumeView.setPlaying(true);
      } else if (playingId == programList.getId() && !playing) {
        numView.setVisibility(View.GONE);
        volumeView.setVisibility(View.VISIBLE);
        volumeView.setPlaying(false);
      } else {
        numView.setVisibility(View.VISIBLE);
        volumeView.setVisibility(View.GONE);
        volumeView.setPlaying(false);
      }
    }
  }

  @Override
  public int getItemCount() {
    // Unlike getItemCount in ConvertedAdapter, this does not check items for null, so items must
    // be set before the adapter is attached.
    return items.size();
  }

  public interface OnItemActionListener {
    void onItemClick(SmallQuestionData smallQuestionData, int position);

    void onDownloadClick(ProgramList programList);
  }

  public final class DateViewHolder extends RecyclerView.ViewHolder {

    TextView dateView = null;

    DateViewHolder(View v) {
      super(v);
      dateView = (TextView) v.findViewById(R.id.tv_date);
    }
  }

  public final class SeriesViewHolder extends RecyclerView.ViewHolder {
    //序号
    TextView numView = null;
    //名称
    TextView nameView = null;
    //时长
    TextView durationView = null;
    //下载
    ImageView downloadIcon = null;
    //声音框
    VolumeView volumeView = null;
    //下载布局
    LinearLayout downloadLayout = null;

    //试听与全集数控件
    TextView auditionView = null;
    TextView contentCountView = null;

    SeriesViewHolder(View v) {
      super(v);

      numView = (TextView) v.findViewById(R.id.tv_num);
      nameView = (TextView) v.findViewById(R.id.tv_name);
      durationView = (TextView) v.findViewById(R.id.tv_total_time);
      downloadIcon = (ImageView) v.findViewById(R.id.iv_download);
      volumeView = (VolumeView) v.findViewById(R.id.iv_compilation_play_view);
      downloadLayout = (LinearLayout) v.findViewById(R.id.layout_download);
      auditionView = (TextView) v.findViewById(R.id.audition);
      contentCountView = (TextView) v.findViewById(R.id.content_count);
    }
  }
}
