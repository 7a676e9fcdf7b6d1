/*
 * Shows the programs of one category in a pull-to-refresh grid, fetched page by page from the
 * category's list URL, and plays the one the user taps. The category and home menu come in through
 * the intent. A first load is posted on a SafeHandler whose callback runs each step: message 312
 * starts a load, 313 carries the response text to be parsed and appended to programList, and 299
 * ends the refresh indicator. Pulling the grid asks for the next page until the held count reaches
 * the server's total. Touch dispatch updates a go-top button that shows visible and total counts,
 * and EventBus events patch the like and pay state of listed items in place.
 */
package com.mimelor.xiaoyustory.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseProgramActivity;
import com.mimelor.xiaoyustory.ProApplication;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.adapter.PullToRefreshProgramGridAdapter;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.codec.ProgramInfoHolder;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.datas.HomeMenuDatas;
import com.mimelor.xiaoyustory.datas.ProgramDatas;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.util.AnalyticsUtil;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.widget.GoTopImage;
import com.mimelor.xiaoyustory.widget.VolumeView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 子类节目列表页面
 */
public class SortActivity extends BaseProgramActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, ApkConfig, PullToRefreshBase.OnRefreshListener<GridView> {

    public static final String TAG = "SortActivity";

    /**
     * Fields are filled in initData and initView; programList is the single list that both the
     * adapter and playProgram are given.
     */
    private ProApplication app = null;
    private HomeMenuDatas homeMenu = null;
    private ImageView backImage = null;
    private TextView nameText = null;
    private VolumeView volumeView = null;
    private GoTopImage goTopImage = null;
    private PullToRefreshGridView contentGrid = null;
    private RelativeLayout rootLayout = null;

    private CategoryDatas category = null;
    private List<ProgramList> programList = null;
    /**
     * Total number of programs reported by the server; stays 0 until the first non-empty page
     * arrives.
     */
    private int totalCount = 0;
    private int visibleCount = 0;
    private String visibleCountText = null;          //可视区域内节目个数(文本显示)
    private String totalCountText = null;            //节目总个数(文本显示)
    /**
     * Scroll distance in pixels past which the go-top button is shown; it is recomputed after each
     * loaded page.
     */
    private int scrollThreshold = 0;                 //GoTop按钮的滚动阈值

    private PullToRefreshProgramGridAdapter adapter = null;
    private SafeHandler handler = null;
    /**
     * Time of the last accepted grid tap, used to drop taps that come within 400 ms of it.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = TAG;
        super.setMessageCodes(130, 9);
        super.bindAudioService();
        EventBus.getDefault().register(this);
        // The handler is only created in initView; when it exists, the first load is posted as
        // message 312 to run 200 ms later on the callback instead of running here.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(312, 200L);
        }
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_sort;
    }

    @Override
    protected final void initData() {
        super.initData();
        backImage = (ImageView) findViewById(R.id.iv_back_sort);
        nameText = (TextView) findViewById(R.id.tv_sort_name);
        volumeView = (VolumeView) findViewById(R.id.volume_play_sort);
        goTopImage = (GoTopImage) findViewById(R.id.goto_top_sort);
        rootLayout = (RelativeLayout) findViewById(R.id.rl_layout_id);
        contentGrid = (PullToRefreshGridView) findViewById(R.id.pull_refresh_sort_content);
        volumeView.setPlaying(false);
    }

    @Override
    protected final void initView() {
        super.initView();
        app = ProApplication.getInstance();
        handler = new SafeHandler(callback);
        // Both extras are read without a null check, and homeMenu and category are dereferenced
        // for the analytics event just below.
        category = (CategoryDatas) getIntent().getSerializableExtra("categoryDataIntent");
        homeMenu = (HomeMenuDatas) getIntent().getSerializableExtra("homeMenuData");
        programList = new ArrayList<>();
        AnalyticsUtil.trackEvent(context, "story_sort_event_id",
                homeMenu.getName() + "2131624332",
                category.getName());
    }

    @Override
    protected final void initListener() {
        super.initListener();
        backImage.setOnClickListener(this);
        volumeView.setOnClickListener(this);
        contentGrid.setOnItemClickListener(this);
        goTopImage.setOnClickListener(this);
        contentGrid.setOnRefreshListener(this);
    }

    /**
     * 播放器状态改变时，更新播放View
     *
     * @param audioPlaying 播放器是否处于播放状态
     */
    @Override
    protected final void onPlayStateChanged(final boolean audioPlaying) {
        if (volumeView != null) {
            volumeView.setPlaying(audioPlaying);
        }
    }

    /**
     * Requests the next page of programs and hands the response body to the handler as message
     * 313; any early exit or failure sends 299 instead, so a running refresh animation always
     * ends.
     */
    private void loadPrograms() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast.show(R.string.network_invalid);
            if (handler != null) {
                handler.sendEmptyMessage(299);
            }
            return;
        }
        if (category == null || StringUtil.isEmpty(category.getProgramListUrl())) {
            if (handler != null) {
                handler.sendEmptyMessage(299);
            }
            return;
        }
        nameText.setText(category.getName());
        // The next page starts at the number of items already held: with 40 items held, start is
        // 40 and 20 more are asked for.
        int startIndex = programList == null ? 0 : programList.size();
        // %1$s is filled with a literal "%s", so the string handed to formatWithConfig still holds
        // that placeholder, while start and the page size of 20 are written in.
        String url = CommonUtil.formatWithConfig(String.format(CommonUtil.appendParam(
                category.getProgramListUrl(), "usertoken=%1$s&start=%2$d&total=%3$d&isGetImgList=1&type=AndroidMobile"),
                "%s", startIndex, 20));
        // Calls cancel for TAG before issuing a new request under the same tag.
        RetrofitClient.getInstance().cancel(TAG);
        new HttpRequest.Builder()
                .tag(TAG)
                .url(url)
                .build().get(String.class, new Listener<String>() {
            @Override
            public void onSuccess(String result) {
                if (handler != null) {
                    // The result is posted back through the handler so parsing and adapter updates
                    // run in the callback rather than in the listener.
                    Message msg = handler.handler.obtainMessage();
                    msg.what = 313;
                    msg.obj = result;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (handler != null) {
                    handler.sendEmptyMessage(299);
                }
            }
        });
    }

    /**
     * 显示服务器没有更多的程序了
     */
    private void showNoMore(){
        // Sets all three loading labels to the no-more text, so any later pull shows that message.
        contentGrid.getLoadingLayoutProxy()
                .setPullLabel(getResources().getString(R.string.no_more_resource));
        contentGrid.getLoadingLayoutProxy()
                .setRefreshingLabel(getResources().getString(R.string.no_more_resource));
        contentGrid.getLoadingLayoutProxy()
                .setReleaseLabel(getResources().getString(R.string.no_more_resource));
    }

    private Handler.Callback callback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // handler is set to null in onDestroy, so messages that arrive after it are ignored.
            if (handler == null) {
                return true;
            }
            switch (msg.what) {
                case 312:                               //加载节目列表
                    loadPrograms();
                    break;
                case 313:      //获取二级页面数据成功
                    // The refresh indicator is closed first, whether or not the response holds
                    // usable data.
                    handler.sendEmptyMessage(299);
                    String result = (String) msg.obj;
                    boolean hasData = false;
                    if (!StringUtil.isEmpty(result)) {
                        ProgramDatas datas = JsonParser.parseProgramDatas(result);
                        if (datas != null && "0".equals(datas.getReturnCode())) {
                            if (datas != null && datas.getList() != null && datas.getList().size() > 0) {
                                // Only the first non-empty page sets totalCount; later pages do
                                // not change it.
                                if (totalCount == 0) {
                                    totalCount = datas.getTotalNum();
                                }
                                programList.addAll(datas.getList());
                                // With a total of 45 and pages of 20, 20 and 5, the size reaches
                                // 45 after the third page and the labels switch; the test is
                                // equality, not at-least.
                                if(programList.size() == totalCount){
                                    //如果已经获取到最后一页了，则显示服务器没有更多程序了
                                    showNoMore();
                                }
                                hasData = true;
                            } else if (datas != null && datas.getList() != null && datas.getList().size() == 0) {
                                //如果返回的程序列表个数为0，则显示服务器没有更多程序了
                                showNoMore();
                            }
                        }
                    }
                    // A missing, unparsable or non-"0" response, or an empty list, leaves the grid
                    // unchanged.
                    if (hasData) {
                        //更新adapter
                        if (adapter == null) {
                            adapter = new PullToRefreshProgramGridAdapter(SortActivity.this,
                                    programList, contentGrid);
                            contentGrid.setAdapter(adapter);
                        } else {
                            adapter.setItems(programList);
                        }
                        //设置GoTop按钮的滚动阈值：一页(20个)节目所占的高度
                        scrollThreshold = CommonUtil.getGridItemHeight(getApplicationContext(),
                                contentGrid.getRefreshableView())
                                * (20 / contentGrid.getRefreshableView().getNumColumns());
                    }
                    break;
                case 299:                               //结束刷新
                    contentGrid.onRefreshComplete();
                    break;
                default:
                    break;
            }
            // Returning false lets the handler's own handleMessage also run after this callback.
            return false;
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back_sort:             //返回按钮
                finish();
                break;
            case R.id.volume_play_sort:         //正在播放按钮
                super.openAudioPlayer();
                break;
            case R.id.goto_top_sort:            //go top按钮
                // Scrolls the grid back to the first item and hides the button with an animation,
                // then swaps its image.
                contentGrid.getRefreshableView().smoothScrollToPositionFromTop(0, 0);
                CommonUtil.animateGoTop(this, goTopImage, false);
                goTopImage.setImgResourse(R.mipmap.icon_top2);
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Taps are ignored without a network, and a toast explains why.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast.show(R.string.network_invalid);
            return;
        }
        long currTime = System.currentTimeMillis();
        // Taps less than 400 ms after the last accepted one are dropped, so a double tap starts
        // only one playback.
        if (currTime - lastClickTime < 400) {
            return;
        }
        lastClickTime = currTime;
        //播放点击的节目列表中的音频
        super.playProgram(homeMenu, category, programList, position, totalCount);
    }

    @Override
    public final void onRefresh(PullToRefreshBase refreshView) {
        // Pages are fetched only while fewer items are held than totalCount. Before the first page
        // totalCount is 0, so a pull at that point requests the first page again.
        if (programList != null && (totalCount == 0 || programList.size() < totalCount)) {
            //服务器还有更多节目列表
            loadPrograms();
        } else if (handler != null) {
            // Nothing is left to load, so the indicator is closed after 500 ms rather than at
            // once.
            handler.sendEmptyMessageDelayed(299, 500L);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (goTopImage != null) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN
                    || ev.getAction() == MotionEvent.ACTION_MOVE) {
                goTopImage.setImgResourse(R.mipmap.pagenumber_bg);
                //获取最后一个可见Item的position
                if (contentGrid != null) {
                    // Last visible position plus one is shown as how many items the user has
                    // scrolled through.
                    visibleCount = contentGrid.getRefreshableView().getLastVisiblePosition() + 1;
                    if(scrollThreshold <= 0){
                        // If no page has set a threshold yet, 3500 pixels is used.
                        scrollThreshold = 3500;
                    }
                    View c = contentGrid.getRefreshableView().getChildAt(0);
                    int scrollY = 0;
                    if (c == null) {
                        scrollY = 0;
                    } else {
                        int firstVisiblePosition = contentGrid.getRefreshableView().getFirstVisiblePosition();
                        final int top = c.getTop();
                        // Scroll offset is estimated from the first child: its hidden top part
                        // plus firstVisiblePosition times its height; with top -30, position 6 and
                        // height 200 this gives 1230.
                        scrollY = -top + firstVisiblePosition * c.getHeight();
                    }
                    if (scrollY >= scrollThreshold) {
                        //显示GoTop按钮
                        goTopImage.setVisibility(View.VISIBLE);
                        //同时添加逐渐显示的动画
                        AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
                        // The fade-in animation is restarted on every down or move event while
                        // past the threshold.
                        goTopImage.startAnimation(alphaAnimation);
                    } else {
                        //隐藏GoTop按钮
                        goTopImage.setVisibility(View.GONE);
                    }
                }
                //参数处理
                if (visibleCount <= 999) {
                    visibleCountText = String.valueOf(visibleCount);
                } else {
                    visibleCount /= 1000;
                    visibleCountText = String.valueOf(visibleCount) + "k";
                }
                if (totalCount <= 999) {
                    totalCountText = String.valueOf(totalCount);
                } else {
                    totalCountText = String.valueOf(totalCount / 1000) + "k";
                }
                goTopImage.setText1(visibleCountText);
                goTopImage.setText2(totalCountText);
            } else if (ev.getAction() == MotionEvent.ACTION_UP) {
                // On lift the button goes back to the plain top icon and its count texts are
                // hidden.
                goTopImage.setImgResourse(R.mipmap.icon_top);
                goTopImage.hideTexts();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 分发EventBus事件
     *
     * @param holder 事件类型及节目数据
     */
    public void onEventMainThread(final ProgramInfoHolder holder) {
        if (holder != null) {
            switch (holder.eventType) {
                case "updateLikeProgramInfo":
                    updateLikeState(holder.programInfo);
                    break;
                case "updatePayProgramInfo":
                    updatePayState(holder.programInfo);
                    break;
            }
        }
    }

    /**
     * 更新子节目列表项的付费状态
     *
     * @param data 音频数据
     */
    private void updatePayState(ProgramInfoData data) {
        // Nothing to update until the first page has built the adapter.
        if (adapter == null || programList == null) {
            return;
        }
        //重置已付费的program在列表中的付费状态
        for (int i = 0; i < programList.size(); i++) {
            // Items are matched by comparing the program id with the event's video id; only the
            // first match is updated.
            if (programList.get(i).getId() == data.getVideoId()) {
                if (programList.get(i).getCharge() != null && programList.get(i).getCharge().size() > 0) {
                    //更新付费状态
                    programList.get(i).getCharge().get(0).setFree(2);
                    adapter.setItems(programList);
                }
                break;
            }
        }
    }

    /**
     * 更新子节目列表项的点赞状态
     *
     * @param data 音频数据
     */
    private void updateLikeState(ProgramInfoData data) {
        if (adapter == null || programList == null) {
            return;
        }
        //重置被点赞的program在列表中的点赞状态
        for (int i = 0; i < programList.size(); i++) {
            if (programList.get(i).getId() == data.getVideoId()) {
                // Copies the new like count and like toggle from the event onto the matching item,
                // then gives the adapter the list again.
                programList.get(i).setLikeCount(data.getLikeCount());
                programList.get(i).setToggleLike(data.getToggleLike());
                adapter.setItems(programList);
                break;
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (volumeView != null) {
            volumeView.release();
        }
        EventBus.getDefault().unregister(this);
        if (handler != null) {
            // Pending messages are removed and the handler cleared, so a late network callback or
            // delayed message does nothing.
            handler.removeAllCallbacks();
            handler = null;
        }
        RetrofitClient.getInstance().cancel(TAG);
    }
}
