/*
 * Renders a list of ProgramInfoData rows with the expanded_group_item layout. Rows whose getType()
 * is 1 are parents and show an expand arrow; all others are child rows with download and add
 * icons. getView recycles rows through a GroupViewHolder kept in the view tag and prefixes each
 * title with a number zero-padded to the item count. It paints the selectedPosition row red and
 * picks icons from getFree(), getIsListener(), the app-wide download mode, currentVideoId and the
 * local AudioDownloads DownloadDatabase. Expand and download taps go to clickListener behind a 400
 * ms window on one lastClickTime shared by every row and icon. Callers change the public fields
 * directly and must refresh the list themselves.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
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
 *  节目父级列表子元素适配器
 */
public final class ProgramGroupAdapter extends BaseAdapter
{
    private Context                         context      = null;  //上下文对象
    public  List<ProgramInfoData> programs     = null;  //节目集合
    private LayoutInflater                  inflater     = null;  //布局装载对象
    /**
     * Reassigned on every getView call, so it is only meaningful during that call; the click
     * listeners capture programInfoData and position instead.
     */
    private GroupViewHolder holder       = null;  //View Holder对象
    public  GroupItemListener                     clickListener = null;  //节目item单击事件监听器
    private long                            lastClickTime = 0;     //上次点击时间
    /**
     * -1 matches no position, since positions start at 0, so no title is red until a caller sets
     * it.
     */
    public int selectedPosition   = -1;  //播放的列表项索引
    private DownloadDatabase localDb       = null;  //下载记录数据
    /**
     * A child row whose video id equals this value shows the downloaded icon without querying
     * localDb.
     */
    public  int              currentVideoId=0;  //当前正在下载的视频Id
    /**
     * Copied once from AppConfig in the constructor, so later changes there are not seen by this
     * adapter. With value 1 every downloadable child row shows the plain download icon and localDb
     * is never queried.
     */
    private  int downloadMode = 1;		//下载方式
    private  CustomToast toast = null;
    /**
     * 节目项单击事件接口
     */

    /*
     Listener for expand
     */
    public static interface GroupItemListener
    {

        /**
         * 加载子项
         */
        void onExpandClick(int position, ProgramInfoData info); //回调单击的节目项对象

        /**
         * 下载项
         * @param info
         */
        void onDownloadClick(ProgramInfoData info);  //回调单击的节目对象
    }

    @SuppressWarnings("unused")
    private final class GroupViewHolder
    {
        TextView  nameView      = null;  //节目标题视图
        TextView  timeView      = null;  //节目时间视图
        TextView  listenerView  = null;  //呼声数视图
        ImageView addView       = null;  //添加图标视图
        ImageView downloadView  = null;  //下载图标视图
        ImageView expandView    = null;  //展开/收拢图标
        TextView  isListenerView  = null;  //显示是否支持收听
        /**
         * Captured from the freshly inflated layout, so a recycled row that last showed
         * icon_add_disable can be reset to the original icon.
         */
        Drawable  addDefault    = null;  //布局中的默认添加图标
    }

    /**
     * 构造函数
     * @param context      上下文对象
     * @param programs     节目集合
     */
    public ProgramGroupAdapter(Context context, List<ProgramInfoData> programs)
    {
        super();

        this.context     = context;
        this.programs    = programs;
        this.toast = new CustomToast(context);
        this.inflater    = LayoutInflater.from(this.context);

        this.downloadMode = AppConfig.getInstance().downloadMode;
        // localDb is always null at this point of a new instance, so every adapter opens its own
        // DownloadDatabase here.
        if (null == localDb)
        {
            localDb = new DownloadDatabase(this.context, "AudioDownloads");
        }
    }


    @Override
    public int getCount()
    {
        // A null list counts as empty, so the list shows no rows instead of failing.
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
        // Every row reports id 0, so rows cannot be told apart by id.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {

        if (null == convertView)
        {
            // A holder is created only when a row is inflated; recycled rows carry theirs in the
            // tag set below.
            this.holder = new GroupViewHolder();

            // 装载LayoutView
            convertView = this.inflater.inflate(R.layout.expanded_group_item,null);

            // 控件对象初始化
            this.holder.nameView      = (TextView)   convertView.findViewById(R.id.name_textview);
            this.holder.listenerView  = (TextView)   convertView.findViewById(R.id.listener_textview);
            this.holder.timeView      = (TextView)   convertView.findViewById(R.id.time_textview);
            this.holder.addView       = (ImageView)  convertView.findViewById(R.id.add_imageview);
            this.holder.downloadView  = (ImageView)  convertView.findViewById(R.id.download_imageview);
            this.holder.expandView    = (ImageView)  convertView.findViewById(R.id.expand_imageView);
            this.holder.isListenerView  = (TextView) convertView.findViewById(R.id.is_listener_text);
            // Taken right after inflation, before any setImageResource call, so it is the layout's
            // own drawable.
            this.holder.addDefault    = this.holder.addView.getDrawable();

            // 设置View Holder
            convertView.setTag(this.holder);
        }
        else
        {
            this.holder = (GroupViewHolder)convertView.getTag();
        }

        // 获得当前列表项信息
        final ProgramInfoData programInfoData = this.programs.get(position);

        //显示数字
        String num="";
        // The padding width follows the item count. With 150 items, position 4 becomes "005-";
        // with 8 items it becomes "5-". Every count of 1000 or more uses four digits, so a
        // position past 9999 prints unpadded.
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
        // 设置节目标题
        this.holder.nameView.setText(num + programInfoData.getVideoName());
        // Both branches set a color because a recycled row keeps the color of the row it showed
        // before.
        if (selectedPosition == position) {
            this.holder.nameView.setTextColor(this.context.getResources().getColor(R.color.red));
        }else{
            this.holder.nameView.setTextColor(this.context.getResources().getColor(R.color.text_black));
        }
        //控制播放时间
        String  durationTxt = programInfoData.getDuration();
        // Null, empty or "0" hides the time; any other text is trimmed and parsed with
        // Long.parseLong, which throws NumberFormatException on non-numeric text, and is formatted
        // by TimeUtil.formatSeconds.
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
        // string, so 123456 shows 12.35 followed by that string. 99999 or less is shown as is.
        // String.format uses the default locale.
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

        // 控制下载图标
        if (programInfoData.getType() == 1)//父节目
        {
            // Parent rows hide the download icon and the listening label and show the expand
            // arrow. The add icon gets the layout's default back.
            holder.downloadView.setVisibility(View.GONE);
            holder.expandView.setVisibility(View.VISIBLE);
            holder.expandView.setImageResource(R.mipmap.icon_arrow_right);
            this.holder.addView.setImageDrawable(this.holder.addDefault);
            holder.isListenerView.setVisibility(View.GONE);

        }
        else
        {

            holder.downloadView.setVisibility(View.VISIBLE);
            holder.expandView.setVisibility(View.GONE);
            // The listening label is visible only when getFree() is 1 and getIsListener() is 0;
            // every other combination hides it.
            if ( (programInfoData.getFree() == 1) && (programInfoData.getIsListener() != -1) )
            {

                if ( programInfoData.getIsListener() == 0 )
                {

                    holder.isListenerView.setVisibility(View.VISIBLE);
                }
                else
                {

                    holder.isListenerView.setVisibility(View.GONE);
                }
            }
            else
            {
                holder.isListenerView.setVisibility(View.GONE);
            }

            // 控制下载图标
            if (programInfoData.getFree() == 1)
            {

                // For getFree() 1, isListener 0 gives the disabled download icon and any other
                // value gives the charge icon.
                if ( programInfoData.getIsListener() == 0 )
                {

                    // 付费并下载下架，显示灰色下载
                    holder.downloadView.setImageResource(R.mipmap.button_download_disable);
                }
                else
                {

                    holder.downloadView.setImageResource(R.mipmap.playlist_charge_icon);
                }
                // Paid child rows show the disabled add icon. Non-paid child rows get the layout's
                // default add icon back.
                this.holder.addView.setImageResource(R.mipmap.icon_add_disable);
            }
            else
            {
                this.holder.addView.setImageDrawable(this.holder.addDefault);
                // Order of choice: mode 1 gives the plain download icon; otherwise getFree() 3
                // gives the disabled icon; a match with currentVideoId or an id found by
                // localDb.hasVideo gives the downloaded icon; anything else gives the plain
                // download icon.
                if (this.downloadMode != 1)
                {
                    if (programInfoData.getFree() == 3) //不可下载音频(比如听卡)
                    {
                        holder.downloadView.setImageResource(R.mipmap.button_download_disable);
                    }
                    else
                    {
                        if (null != this.localDb)
                        {
                            // currentVideoId is checked first, so a match skips the database
                            // query.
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


        }

        // 点击子节目项事件
        holder.expandView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                long currentTime = System.currentTimeMillis();
                // The window is shared with the download and add icons of all rows, so any
                // accepted tap blocks the others for 400 ms.
                if ( (currentTime - lastClickTime) > 400)
                {
                    lastClickTime = currentTime;

                    if (null != clickListener)
                    {
                        // The item is read from the current programs list at tap time, not from
                        // the value captured when the row was bound.
                        clickListener.onExpandClick(position, programs.get(position));
                    }
                }
            }
        });

        // 点击下载图标事件
        holder.downloadView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // getFree() 1 or 3 never reaches the listener or the time window. Value 1 toasts
                // only when isListener is 0 and otherwise does nothing; value 3 always toasts.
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
                    // Only rows whose getFree() is neither 1 nor 3 reach onDownloadClick, and only
                    // outside the 400 ms window.
                    long currentTime = System.currentTimeMillis();
                    if ((currentTime - lastClickTime) > 400) {
                        lastClickTime = currentTime;

                        if (null != clickListener) {
                            clickListener.onDownloadClick(programs.get(position));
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
                    // download or expand tap made within 400 ms.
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
