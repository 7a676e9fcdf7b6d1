/*
 * Shows a bottom popup, half the screen high, with a pull-to-refresh grid of group programs and a
 * child panel laid over it that lists the selected group's child programs. User actions are passed
 * on to an AudioListWindowListener. Tapping a type-1 group, or its expand control, opens the child
 * panel, shows the loading text, clears the child grid and asks the listener for children. The
 * caller then hands them back through updateChildList, which swaps the loading text for the list
 * or the no-data text. Item taps and both download callbacks share lastClickTime, so a second tap
 * within about 250 ms is dropped.
 */
package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.commontool.util.ScreenUtils;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.adapter.ProgramGroupAdapter;
import com.mimelor.xiaoyustory.adapter.ProgramInfoAdapter;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * Description：音频列表窗口
 * 
 * 
 */
public final class AudioListWindow extends PopupWindow implements View.OnClickListener, ApkConfig, 
        ProgramInfoAdapter.DownloadListener, ProgramGroupAdapter.GroupItemListener,
        PullToRefreshBase.OnRefreshListener {
    
    /**
     * Inflated content of the popup; every view field below is looked up from it.
     */
    private View rootView = null;
    
    /**
     * Used for inflation and for the loading and no-data strings.
     */
    private Context context = null;
    
    // 组目录数据
    private List<ProgramInfoData> groupData = null;
    
    // 子目录数据
    private List<ProgramInfoData> childData = null;

    // 弹窗关联的View
    public View anchorView = null;
    
    // 组目录list
    public PullToRefreshGridView audioGroupList = null;
    
    // 组目录list初始的刷新模式
    private PullToRefreshBase.Mode groupRefreshMode = null;
    
    // 用于填充groupList的adapter
    public ProgramGroupAdapter groupAdapter = null;

    // 子目录list
    private PullToRefreshGridView childList = null;
    
    // 用于填充childList的adapter
    public ProgramInfoAdapter childAdapter = null;
    
    /**
     * The constructor never sets this, so the caller assigns it after construction.
     */
    public AudioListWindowListener listener = null;

    // 子目录列表的布局
    public RelativeLayout childLayout = null;
    
    // 子目录列表的返回
    private ImageView childBackImage = null;
    
    // 子目录列表的标题
    public TextView  childTitle = null;
    
    // 加载中的文本 || 无数据文本
    private TextView childLoadText = null;
    
    // 防止快速操作导致的不稳定bug
    private long lastClickTime = 0;

    // 子目录支付button的layout
    public LinearLayout childPayLayout = null;
    
    // 子目录支付layout
    private RelativeLayout childGoodsPriceLayout = null;
    
    // 子目录确认支付文本
    private TextView childSurePay = null;
    
    // 子目录商品价格文本
    private TextView childGoodsPrice = null;
    
    // 组目录支付button的layout
    public LinearLayout groupPayLayout = null;
    
    // 组目录支付layout
    private RelativeLayout groupGoodsPriceLayout = null;
    
    // 组目录确认支付文本
    private TextView groupSurePay = null;
    
    // 组目录商品价格文本
    private TextView groupGoodsPrice = null;
    
    // 点击子目录的时候需要记录点击组目录的节目
    public ProgramInfoData currentProgram = null;
    
    // 被选中的子目录item
    public ProgramInfoData selectedChild = null;
    
    // 被选中的组目录item
    public ProgramInfoData selectedGroup = null;

    /**
     * 播放相关的事件监听
     */
    public interface AudioListWindowListener {
        
        /**
         * Fired after the child panel has been opened and emptied, so the receiver can load that
         * group's children and pass them to updateChildList.
         */
        public void onGroupClick(int position, ProgramInfoData data);
        
        /**
         * Fired for a child tap when the child does not meet the free-listen test (getFree() == 1
         * and getIsListener() != 0).
         */
        public void onChildClick(int position, ProgramInfoData data);
        
        /**
         * Fired for a group tap on a program whose type is not 1 and that fails the free-listen
         * test.
         */
        public void onProgramClick(int position, ProgramInfoData data);
        
        /**
         * Reached from onDownloadClick, subject to the shared click throttle.
         */
        public void onPlayRequest(ProgramInfoData data);

        /**
         * Reached from onDownloadClick2, subject to the shared click throttle.
         */
        public void onPayRequest(ProgramInfoData data);

        /**
         * 点击列表中付费资源确认支付
         */
        public void onPay(ProgramInfoData data);

        /**
         * Always receives the group grid, since only that grid has a refresh listener.
         */
        public void onListRefresh(PullToRefreshGridView view);

        // 资源列表试听
        public void onFreeListen(ProgramInfoData programInfoData);
    }
    
    /**
     * 构造函数，初始化控件
     * 
     * @param context
     * @param anchorView 弹窗关联的View
     * @param groupData 组目录列表数据
     * @param childData 子目录列表数据
     * @param selectedGroupPosition 选择的组目录的位置
     */
    public AudioListWindow(Context context, View anchorView, 
            List<ProgramInfoData> groupData, List<ProgramInfoData> childData,
            int selectedGroupPosition) {
        // The lists are kept as given, not copied, and the same objects are handed to the adapters
        // below.
        this.context = context;
        this.anchorView = anchorView;
        this.groupData = groupData;
        this.childData = childData;
        
        // 获取布局填充器
        LayoutInflater layoutInflater =
                (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        // 填充布局xml并获取View对象
        rootView = layoutInflater.inflate(R.layout.audio_player_list_window_layout, null);
 
        // 设置这个View为PopupWindow的ContentView，这样屏幕上就显示的是这个View
        this.setContentView(rootView);
        
        // Full width and half the screen height; for example, a 1920 px screen gives a 960 px
        // popup.
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        
        int winHeight = ScreenUtils.getScreenHeight(context) / 2;
        

        this.setHeight(winHeight);
        
        // 响应点击事件
        this.setFocusable(true);

        // 点击外部区域就解散
        this.setOutsideTouchable(true);        
        // PopupWindow needs a non-null background so that outside touches and the back key dismiss
        // it on older platform versions.
        this.setBackgroundDrawable(new BitmapDrawable());
        
        // 设置动画
        this.setAnimationStyle(R.style.enterBottom);
        
        childLayout = (RelativeLayout) rootView.findViewById(R.id.child_layout);
        childTitle = (TextView) rootView.findViewById(R.id.child_title);
        childLoadText = (TextView) rootView.findViewById(R.id.child_load_text);
        // Starts as the loading text; updateChildList later switches it to no-data or hides it.
        childLoadText.setText(context.getResources().getString(R.string.loading));
        childBackImage = (ImageView) rootView.findViewById(R.id.child_back_iamge);

        childPayLayout = (LinearLayout) rootView.findViewById(R.id.child_pay_layout);
        childGoodsPriceLayout = (RelativeLayout) rootView.findViewById(R.id.child_goods_price_relative);
        childSurePay = (TextView) rootView.findViewById(R.id.child_sure_pay);
        childGoodsPrice = (TextView) rootView.findViewById(R.id.child_goods_price);

        groupPayLayout = (LinearLayout) rootView.findViewById(R.id.group_pay_layout);
        groupGoodsPriceLayout = (RelativeLayout) rootView.findViewById(R.id.group_goods_price_relative);
        groupSurePay = (TextView) rootView.findViewById(R.id.group_sure_pay);
        groupGoodsPrice = (TextView) rootView.findViewById(R.id.group_goods_price);
        
        // Back, both confirm-pay texts and both price layouts all go to onClick, which tells them
        // apart by view id.
        childBackImage.setOnClickListener(this);
        childGoodsPriceLayout.setOnClickListener(this);
        childSurePay.setOnClickListener(this);
        groupGoodsPriceLayout.setOnClickListener(this);
        groupSurePay.setOnClickListener(this);
        
        audioGroupList = (PullToRefreshGridView) rootView.findViewById(R.id.audio_group_list_refresh_gridview);
        // Keeps the grid's mode from the layout so setPullToRefreshEnabled(true) can restore it
        // after DISABLED.
        groupRefreshMode = audioGroupList.getMode();
        groupAdapter = new ProgramGroupAdapter(context, this.groupData);
        // Set before the adapter is attached, so the first draw already marks the chosen group.
        groupAdapter.selectedPosition = selectedGroupPosition;

        audioGroupList.setAdapter(groupAdapter);
        // Lets the group adapter call this window's GroupItemListener methods, such as
        // onExpandClick.
        groupAdapter.clickListener = this;
        audioGroupList.setOnItemClickListener(groupItemClickListener);
        audioGroupList.setOnRefreshListener(this);

        // No refresh listener is set here, so only the group grid triggers onListRefresh.
        childList = (PullToRefreshGridView) rootView.findViewById(R.id.audio_child_list_refresh_gridview);
        // 创建子目录list的adapter并关联listview
        childAdapter = new ProgramInfoAdapter(context, this.childData);
        childList.setAdapter(childAdapter);
        // Lets the child adapter call this window's DownloadListener methods, onDownloadClick and
        // onDownloadClick2.
        childAdapter.clickListener = this;
        childList.setOnItemClickListener(childItemClickListener);
    }

    /**
     * Description: 是否支持下拉刷新
     * @param enabled
     */
    public final void setPullToRefreshEnabled(boolean enabled) {
        // Disabling forces DISABLED; enabling puts back the mode saved in the constructor rather
        // than choosing a new one.
        if ((audioGroupList != null) && !enabled) {
            audioGroupList.setMode(PullToRefreshBase.Mode.DISABLED);
        } else if ((audioGroupList != null) && (groupRefreshMode != null)) {
            audioGroupList.setMode(groupRefreshMode);
        }
    }
    
    /**
     * Only hides the panel; childData and selectedChild keep their values.
     */
    public final void hideChildPanel() {
        childLayout.setVisibility(View.GONE);
    }

    /**
     * Description: 更新组目录列表
     * @param groups
     * @param selectedPosition
     */
    public final void updateGroupList(List<ProgramInfoData> groups, int selectedPosition) {
        // Replaces the adapter's list outright and refreshes; the same list becomes groupData,
        // which group taps index by position.
        if (groupAdapter != null) {
            this.groupData = groups;
            groupAdapter.programs = groups;
            groupAdapter.selectedPosition = selectedPosition;
            groupAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Description: 更新子目录列表
     * @param children
     * @param selectedPosition
     */
    public final void updateChildList(List<ProgramInfoData> children, int selectedPosition) {

        // A null or empty list shows the no-data text. A non-empty list hides the text and resets
        // it to loading, ready for the next time the panel opens.
        if (children == null || children.size() == 0) {
            childLoadText.setVisibility(View.VISIBLE);
            childLoadText.setText(context.getResources().getString(R.string.no_data));
        } else {
            childLoadText.setVisibility(View.GONE);
            childLoadText.setText(context.getResources().getString(R.string.loading));
        }

        if (childAdapter != null) {
            this.childData = children;
            // Scrolls the child grid to selectedPosition after the adapter has the new data.
            childAdapter.updateData(children, selectedPosition);
            childAdapter.notifyDataSetChanged();
            childList.getRefreshableView().setSelection(selectedPosition);

            // 更新组目录列表，同步付费更新
            if (groupData != null && children != null && children.size() > 0) {

                // The search only happens when selectedChild's getFree() is not 1; it matches on
                // getVideoId() and stops at the first hit.
                if (selectedChild != null && selectedChild.getFree() != 1) {

                    for (int i = 0; i < groupData.size(); i ++) {
                        if (groupData.get(i).getVideoId() == selectedChild.getVideoId()) {

                            // 用组目录中对应的节目更新选中项
                            selectedChild = groupData.get(i);

                            if (selectedChild.getFree() == 1) {
                                childPayLayout.setVisibility(View.GONE);
                            } else {
                                childPayLayout.setVisibility(View.GONE);
                            }

                            return;
                        }
                    }

                } else if (selectedChild != null && selectedChild.getFree() == 1) {

                    // 支付布局显示时更新价格
                    if (childPayLayout.isShown()) {
                        // Only refreshes the price while the pay layout is on screen: a "¥" prefix
                        // plus the value CommonUtil.percentToFloat returns for getProductprice().
                        childGoodsPrice.setText("¥" + CommonUtil.percentToFloat(selectedChild.getProductprice()));
                    }
                }
            }
        }
    }
    
    /**
     * Description: 组目录item点击事件
     */
    private AdapterView.OnItemClickListener groupItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // Shares lastClickTime with the other throttled handlers, so a tap less than 250 ms
            // after any of them is ignored.
            long currentClickTime = System.currentTimeMillis();
            if (currentClickTime - lastClickTime < 250) {
                return;
            }
            lastClickTime = currentClickTime;
            
            // The tapped position indexes groupData directly and is remembered in currentProgram
            // for onExpandClick's fallback.
            currentProgram = groupData.get(position);
            
            if (currentProgram.getType() == 1) {// 如果此节目点击之后子节目是展开的子目录。

                // 如果子界面已经在显示，就不做任何处理了.必须退出此界面之后才能选择其他目录
                if (childLayout.isShown()) {
                    // While the child panel is open, further type-1 taps are ignored until the
                    // back image hides it.
                    return;
                }

                childLayout.setVisibility(View.VISIBLE);

                childLoadText.setVisibility(View.VISIBLE);
                childLoadText.setText(context.getResources().getString(R.string.loading));

                childTitle.setText(currentProgram.getVideoName());

                // Until children arrive, the group program itself is what child confirm-pay and
                // free-listen report.
                selectedChild = currentProgram;

                if (currentProgram.getFree() == 1) {

                    childPayLayout.setVisibility(View.GONE);


                } else {

                    selectedChild = currentProgram;
                    childPayLayout.setVisibility(View.GONE);
                }

                // 清空子目录列表
                if (childAdapter != null) {
                    // Clearing childData makes child taps do nothing until updateChildList
                    // supplies a new list.
                    childData = null;
                    childAdapter.updateData(new ArrayList<ProgramInfoData>(), -1);
                    childAdapter.notifyDataSetChanged();
                }
                
                if (listener != null) {
                    listener.onGroupClick(position, currentProgram);
                }
                // Type-1 programs stop here and never reach onProgramClick or onFreeListen.
                return;
            }
            
            if (listener != null) {
                if (currentProgram != null) {
                    // Free listening needs both getFree() == 1 and a non-zero getIsListener();
                    // anything else counts as a normal program click.
                    if (currentProgram.getFree() == 1 && currentProgram.getIsListener() != 0) {

                        listener.onFreeListen(currentProgram);
                    } else {
                        listener.onProgramClick(position, currentProgram);
                    }
                }
            }
            
        }

    };

    /**
     * Description: 子目录item点击事件
     */
    private AdapterView.OnItemClickListener childItemClickListener = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            long currentClickTime = System.currentTimeMillis();
            if (currentClickTime - lastClickTime < 250) {
                return;
            }
            lastClickTime = currentClickTime;

            ProgramInfoData currentProgram = null;
            // A tap whose position is outside the current childData, or that comes while childData
            // is null, is ignored.
            if (childData != null && childData.size() > position) {
                currentProgram = childData.get(position);
            }
            if (currentProgram != null) {

                if (currentProgram.getFree() == 1 && currentProgram.getIsListener() != 0) {
                    // onFreeListen is given selectedChild, while onChildClick below is given the
                    // tapped child.
                    listener.onFreeListen(selectedChild);
                } else {
                    listener.onChildClick(position, currentProgram);
                }

            }
        }

    };
    
    @Override
    public final void onRefresh(PullToRefreshBase refreshView) {
        // Asks the listener to reload; the listener gets the group grid whichever view fired.
        if (listener != null) {
            listener.onListRefresh(audioGroupList);
        }
    }
    
    @Override
    public final void onDownloadClick(ProgramInfoData program) {
        long currentClickTime = System.currentTimeMillis();
        // Forwards only when strictly more than 250 ms have passed since the last throttled
        // action, and only then updates the timestamp.
        if (currentClickTime - lastClickTime > 250) {
            lastClickTime = currentClickTime;
            if (listener != null) {
                listener.onPlayRequest(program);
            }
        }
    }
    
    @Override
    public final void onExpandClick(int position, ProgramInfoData program) {
        // Follows the same steps as the type-1 branch of a group tap, but takes the program from
        // the adapter, skips the click throttle and leaves currentProgram as it was.
        if (childLayout.isShown()) {// 如果子界面已经在显示，就不做任何处理了.必须退出此界面之后才能选择其他目录
            return;
        }
        childLayout.setVisibility(View.VISIBLE);

        childLoadText.setVisibility(View.VISIBLE);
        childLoadText.setText(context.getResources().getString(R.string.loading));

        childTitle.setText(program.getVideoName());

        selectedChild = program;

        if (selectedChild.getFree() == 1) {
            childPayLayout.setVisibility(View.GONE);
        } else {
            // In this branch selectedChild falls back to currentProgram, the group last picked by
            // an item tap.
            selectedChild = currentProgram;
            childPayLayout.setVisibility(View.GONE);
        }

        // 清空子目录列表
        if (childAdapter != null) {
            // Same reset as in the group tap: null childData blocks child taps until
            // updateChildList runs.
            childData = null;
            childAdapter.updateData(new ArrayList<ProgramInfoData>(), -1);
            childAdapter.notifyDataSetChanged();
        }

        // 请求获取子目录的列表
        if (listener != null) {
            if (program.getFree() == 1) {
                childPayLayout.setVisibility(View.GONE);
            } else {
                childPayLayout.setVisibility(View.GONE);
            }
            listener.onGroupClick(position, program);
        }
    }

    @Override
    public final void onDownloadClick2(ProgramInfoData program) {
        long currentClickTime = System.currentTimeMillis();
        // Same throttle as onDownloadClick, but the action goes to onPayRequest.
        if (currentClickTime - lastClickTime > 250) {
            lastClickTime = currentClickTime;
            if (listener != null) {
                listener.onPayRequest(program);
            }

        }
    }

    @Override
    public final void onClick(View v) {

        switch (v.getId()) {

            case R.id.child_back_iamge: {// 子目录返回
                // Back only hides the panel; the child list and selectedChild stay as they were.
                childLayout.setVisibility(View.GONE);
                break;
            }

            case R.id.group_sure_pay: {// 组目录确认支付
                if (listener != null) {
                    // Sends selectedGroup as it stands, which may be null.
                    listener.onPay(selectedGroup);
                }
                break;
            }

            case R.id.child_sure_pay: {// 子目录确认支付

                if (listener != null) {
                    // Sends selectedChild as set by the last group tap, expand click or
                    // updateChildList lookup.
                    listener.onPay(selectedChild);
                }
                break;
            }
            case R.id.group_goods_price_relative: {

                break;
            }
            case R.id.child_goods_price_relative: {

                break;
            }
            default:
                break;
        }
    }

}
