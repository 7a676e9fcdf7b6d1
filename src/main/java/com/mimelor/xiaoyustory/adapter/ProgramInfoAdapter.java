/*
 * Renders a flat list of ProgramInfoData rows with the expanded_child_item layout, each showing a
 * title, duration, play count and add and download icons. getView recycles rows through a
 * ProgramViewHolder kept in the view tag and prefixes each title with a number zero-padded to the
 * item count. It paints selectedPosition red and picks the download icon from getFree(),
 * getIsListener(), the app-wide download mode, currentVideoId and the local AudioDownloads
 * DownloadDatabase. Download taps go to clickListener.onDownloadClick2 behind a 400 ms window on
 * one lastClickTime shared with add taps. Rows with getFree() 1 or 3 show a toast instead.
 * updateData swaps the list and the selected index; the caller must refresh the list afterwards.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.commontool.util.TimeUtil;
import com.common.commontool.widget.CustomToast;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.localdb.DownloadDatabase;

import java.util.List;

/**
 *  节目详细信息列表适配器
 */

public final class ProgramInfoAdapter extends BaseAdapter
{
    private Context  context      = null;  //上下文对象
    private List<ProgramInfoData> programs     = null;  //节目集合
    private LayoutInflater inflater     = null;  //布局装载对象
    /**
     * Reassigned on every getView call and only meaningful during that call; the click listeners
     * capture programInfoData and position instead.
     */
    private ProgramViewHolder holder       = null;  //View Holder对象
    public  DownloadListener clickListener = null;  //节目item单击事件监听器
    private long     lastClickTime = 0;        //上次点击时间
    /**
     * Starts at 0, so the first row is red until updateData sets another index.
     */
    private int      selectedPosition   = 0;  //选中的列表项索引
    private boolean  enabled            = false;

    private DownloadDatabase localDb       = null;  //下载记录数据
    /**
     * A row whose video id equals this value shows the downloaded icon without querying localDb.
     */
    public  int              currentVideoId=0;  //当前正在下载的视频Id
    /**
     * Copied once from AppConfig in the constructor. With value 1 every downloadable row shows the
     * plain download icon and localDb is never queried.
     */
    private  int downloadMode = 1;		//下载方式
    private  CustomToast toast = null;
    /**
     * 点击下载图标事件接口
     */

    /*
     Listener for download
     */
    public static interface DownloadListener
    {
        void onDownloadClick2(ProgramInfoData info);  //回调单击的节目对象
    }

    @SuppressWarnings("unused")
    private final class ProgramViewHolder
    {
        TextView  nameView      = null;  //节目标题视图
        TextView  timeView      = null;  //节目时间视图
        TextView  listenerView  = null;  //呼声数视图
        ImageView addView       = null;  //添加图标视图
        ImageView downloadView  = null;  //下载图标视图
        ImageView extraView     = null;  //额外图标视图
        TextView  auditionView  = null;  //试听图标
    }

    /**
     * 构造函数
     * @param context      上下文对象
     * @param programs 节目集合
     */
    public ProgramInfoAdapter(Context context, List<ProgramInfoData> programs)
    {
        super();

        this.context     = context;
        this.programs = programs;
        toast = new CustomToast(context);
        this.inflater = LayoutInflater.from(this.context);

        this.downloadMode = AppConfig.getInstance().downloadMode;
        // localDb is always null at this point of a new instance, so each adapter opens its own
        // DownloadDatabase.
        if (null == localDb)
        {
            localDb = new DownloadDatabase(this.context, "AudioDownloads");
        }
    }

    /**
     * 节目信息列表数据更新
     * @param programs 节目集合
     * @param position 选中的列表项索引
     */

    public void updateData(List<ProgramInfoData> programs, int position)
    {
        // Does not call notifyDataSetChanged, so the list shows the new data only after the caller
        // refreshes it. A position of -1 or past the end highlights no row.
        this.programs = programs;
        this.selectedPosition = position;
    }

    @Override
    public int getCount()
    {
        // A null list counts as empty.
        return (null == programs) ? 0 : programs.size();
    }

    @Override
    public Object getItem(int position)
    {

        return (null == programs) ? null : programs.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        if (null == convertView)
        {
            // A holder is created only when a row is inflated; recycled rows carry theirs in the
            // tag.
            this.holder = new ProgramViewHolder();

            // 装载LayoutView
            convertView = this.inflater.inflate(R.layout.expanded_child_item,null);

            // 控件对象初始化
            this.holder.nameView      = (TextView)  convertView.findViewById(R.id.name_textview);
            this.holder.listenerView  = (TextView)  convertView.findViewById(R.id.listener_textview);
            this.holder.timeView      = (TextView)  convertView.findViewById(R.id.time_textview);
            this.holder.addView       = (ImageView) convertView.findViewById(R.id.add_imageview);
            this.holder.downloadView  = (ImageView) convertView.findViewById(R.id.download_imageview);
            this.holder.auditionView    =   (TextView)convertView.findViewById(R.id.audition);

            // 设置View Holder
            convertView.setTag(this.holder);
        }
        else
        {
            this.holder = (ProgramViewHolder)convertView.getTag();
        }

        // 获得当前列表项信息
        final ProgramInfoData programInfoData = this.programs.get(position);

        // 如果是付费的audition显示 试听 图标
        if (programInfoData.getFree() == 1)
        {
            // The audition label is visible only when getFree() is 1 and getIsListener() is 0; all
            // other rows hide it.
            if ( programInfoData.getIsListener() == 0 )
            {
                this.holder.auditionView.setVisibility(View.VISIBLE);
            }
            else
            {
                this.holder.auditionView.setVisibility(View.GONE);
            }
        } else {
            this.holder.auditionView.setVisibility(View.GONE);

        }


        // 控制下载图标
        if (programInfoData.getFree() == 1)
        {

            // For getFree() 1, isListener 0 gives the disabled download icon and any other value
            // gives the charge icon.
            if ( programInfoData.getIsListener() == 0 )
            {
                // 付费并下载下架，显示灰色下载
                this.holder.downloadView.setImageResource(R.mipmap.button_download_disable);
            }
            else
            {
                this.holder.downloadView.setImageResource(R.mipmap.playlist_charge_icon);
            }
            this.holder.addView.setImageResource(R.mipmap.icon_add_disable);
        }
        else
        {
            // Both branches set icon_add_disable, so every row shows this add icon; what an add
            // tap does still depends on getFree() below.
            this.holder.addView.setImageResource(R.mipmap.icon_add_disable);

            // Order of choice: mode 1 gives the plain icon; otherwise getFree() 3 gives the
            // disabled icon; a match with currentVideoId or an id found by localDb.hasVideo gives
            // the downloaded icon; anything else gives the plain icon.
            if (this.downloadMode != 1)
            {
                if (programInfoData.getFree() == 3) //不可下载音频(比如听卡)
                {
                    this.holder.downloadView.setImageResource(R.mipmap.button_download_disable);
                }
                else
                {
                    if (null != this.localDb)
                    {
                        // currentVideoId is checked first, so a match skips the database query.
                        if (programInfoData.getVideoId() == currentVideoId) //视频Id与当前下载的一致，显示已下载
                        {
                            this.holder.downloadView.setImageResource(R.mipmap.button_downloaded);
                        }
                        else
                        {
                            // 如果本地数据包含此视频Id
                            if (this.localDb.hasVideo(programInfoData.getVideoId()))
                            {
                                this.holder.downloadView.setImageResource(R.mipmap.button_downloaded);
                            }
                            else
                            {
                                this.holder.downloadView.setImageResource(R.mipmap.button_download);
                            }
                        }
                    }
                    else
                    {
                        this.holder.downloadView.setImageResource(R.mipmap.button_download);
                    }
                }
            }
            else
            {
                this.holder.downloadView.setImageResource(R.mipmap.button_download);
            }
        }

        String num="";
        // The padding width follows the item count. With 150 items, position 4 becomes "005-";
        // with 8 items it becomes "5-". Any count of 1000 or more uses four digits.
        if(this.getCount()>=10)
        {
            if(this.getCount()>=100)
            {
                if(this.getCount()>=1000)
                {
                    num = String.format("%04d", position + 1) + "-";
                }
                else
                {
                    num = String.format("%03d", position + 1) + "-";
                }
            }
            else
            {
                num = String.format("%02d", position + 1) + "-";
            }
        }
        else
        {
            num = (position+1) + "-";
        }


        // 控制节目标题视图
        this.holder.nameView.setText(num + programInfoData.getVideoName());
        // Both branches set a color because a recycled row keeps its previous color.
        if (selectedPosition == position) {
            this.holder.nameView.setTextColor(this.context.getResources().getColor(R.color.red));
        }else{
            this.holder.nameView.setTextColor(this.context.getResources().getColor(R.color.text_black));
        }
        //控制播放时间
        String  durationTxt = programInfoData.getDuration();
        // Null, empty or "0" hides the time; other text is trimmed and parsed with Long.parseLong,
        // which throws NumberFormatException on non-numeric text.
        if (null == durationTxt || TextUtils.isEmpty(durationTxt) || durationTxt.equals("0"))
        {
            holder.timeView.setVisibility(View.GONE);
        }
        else
        {
            holder.timeView.setVisibility(View.VISIBLE);
            long duration    = Long.parseLong(durationTxt.trim());
            String durationStr = TimeUtil.formatSeconds(duration);
            holder.timeView.setText(durationStr);
        }

        //控制收听次数
        int numberRecets = programInfoData.getPlayCount();
        String str_number = String.valueOf(numberRecets);
        String lis;
        // Counts above 99999 are shown in units of 10000 with two decimals plus the play_count
        // string, so 250000 shows 25.00 followed by it. Smaller counts are shown as is.
        if (numberRecets > 99999)
        {
            double number = numberRecets / 10000.0;
            lis = String.format("%.2f", number) + context.getResources().getString(R.string.play_count);
        }
        else
        {
            lis = str_number;
        }
        holder.listenerView.setText(lis);



        // 点击下载图标事件
        holder.downloadView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // getFree() 1 or 3 never reaches the listener or the time window. Value 1 toasts
                // only when isListener is 0 and is otherwise silent; value 3 always toasts.
                if (programInfoData.getFree() == 1 || programInfoData.getFree() == 3) {
                    if (programInfoData.getFree() == 1) {
                        if ( programInfoData.getIsListener() == 0 )
                        {
                            toast.show(R.string.pay_download);
                        }
                    } else if (programInfoData.getFree() == 3) {
                        toast.show(R.string.listen_card_not_download);
                    }

                }else {
                    // The window is shared with the add icon of every row, so an accepted add tap
                    // blocks a download tap for 400 ms.
                    long currentTime = System.currentTimeMillis();
                    if ((currentTime - lastClickTime) > 400) {
                        lastClickTime = currentTime;

                        if (null != clickListener) {
                            // The item is read from the current programs list at tap time, which
                            // follows any list swapped in by updateData.
                            clickListener.onDownloadClick2(programs.get(position));
                        }

                    }
                }
            }
        });

        // 点击添加歌单图标事件
        holder.addView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // getFree() 1 or 3 shows its toast without touching lastClickTime.
                if (programInfoData.getFree() == 1 || programInfoData.getFree() == 3) {
                    if (programInfoData.getFree() == 1) {
                        toast.show(R.string.pay_add);
                    } else if (programInfoData.getFree() == 3) {
                        toast.show(R.string.listen_card_not_add);
                    }

                }else {
                    // Other rows still use the shared window, so an add tap can suppress a
                    // download tap made within 400 ms.
                    long currentTime = System.currentTimeMillis();
                    if ((currentTime - lastClickTime) > 400) {
                        lastClickTime = currentTime;

                        if (null != clickListener) {
                            programs.get(position);
                        }

                    }

                }
            }
        });


        // Returns either the freshly inflated view or the recycled one, now rebound to this
        // position.
        return convertView;
    }

}
