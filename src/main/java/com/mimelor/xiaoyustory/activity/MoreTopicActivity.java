/*
 * Shows a pull-to-refresh grid of the sub-topics of a category passed in the launching intent,
 * loading them page by page from that category's sub-category URL. All work runs through a
 * SafeHandler callback: message 302 starts a request, 303 carries the response text to be parsed
 * and appended, and 5 ends the refresh indicator. Each request asks for 15 items starting at the
 * current list size, so the grid grows by appending, and a short page marks the end of the data.
 * Tapping an item opens TopicSecondActivity for it, along with the passed-in home menu.
 */
package com.mimelor.xiaoyustory.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseProgramActivity;
import com.mimelor.xiaoyustory.ProApplication;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.adapter.TopicRecommendAdapter;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.datas.HomeMenuDatas;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.widget.VolumeView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * 更多专题
 */
public class MoreTopicActivity extends BaseProgramActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        ApkConfig, PullToRefreshBase.OnRefreshListener {

    /**
     * Tag for every topic request, so pending requests can be cancelled as a group in
     * loadTopics and onDestroy.
     */
    private static final String TAG = MoreTopicActivity.class.getSimpleName();
    /**
     * Cleared once a page comes back with fewer than 15 items or none; after that, pulls only
     * close the refresh indicator and send no request.
     */
    private boolean hasMore = true;                                                 // 是否还有更多的数据

    private ProApplication app = null;
    private SafeHandler handler = null;                                             // 主线程Handler
    private HomeMenuDatas homeMenu = null;                                          // 传入主菜单对象
    private CategoryDatas category = null;                                          // 传入类别对象
    /**
     * Holds the topics from all loaded pages; its size is the start offset of the next request,
     * and grid positions index straight into it.
     */
    private List<CategoryDatas> topics = null;                                      // 专题的主要内存数据
    private int count = 0;

    private ImageView backButton = null;                                            // 返回按钮
    private PullToRefreshGridView gridView = null;                              // 列表
    private VolumeView volumeView = null;                                           // 音量控制图标
    private TopicRecommendAdapter adapter = null;                                   // 列表适配器
    /**
     * Time in milliseconds of the last accepted item tap, used to drop taps that come less than
     * 400 ms after it.
     */
    private long lastClickTime = 0;                                                 // 记录上次点击的时间

    private Handler.Callback callback = new Handler.Callback() {                    // Handler的消息体回调

        @Override
        public final boolean handleMessage(Message msg) {
            // onDestroy nulls the handler, so a message still being delivered after that is
            // ignored.
            if (handler == null) {
                return true;
            }
            switch (msg.what) {
                case 5:                                                             // 下拉上拉刷新结束
                    if (gridView != null) {
                        gridView.onRefreshComplete();
                    }
                    break;
                case 302:                                                           // 请求专题列表
                    loadTopics();
                    break;
                case 303:                                                           // 专题列表数据解析
                    // The refresh indicator is closed first, so it stops even when the body fails
                    // to parse.
                    handler.sendEmptyMessage(5);

                    List<CategoryDatas> loadList = JsonParser.parseCategoryList((String) msg.obj);
                    // A null parse result changes nothing else: hasMore stays true and the list
                    // size is unchanged, so the next pull asks for the same offset again.
                    if (loadList != null) {
                        if (loadList.size() > 0) {
                            // A page shorter than the 15 requested is taken as the last one; 9
                            // items, for example, are still appended, but all three pull labels
                            // switch to the no-more-resource text.
                            if (loadList.size() < 15) {
                                gridView.getLoadingLayoutProxy()
                                        .setPullLabel(getResources().getString(R.string.no_more_resource));
                                gridView.getLoadingLayoutProxy()
                                        .setRefreshingLabel(getResources().getString(R.string.no_more_resource));
                                gridView.getLoadingLayoutProxy()
                                        .setReleaseLabel(getResources().getString(R.string.no_more_resource));
                                hasMore = false;                                    // 设置没有更多
                            }
                            topics.addAll(loadList);
                            // The adapter is built on the first non-empty page and reused
                            // afterwards, being handed the same growing list each time.
                            if (adapter == null) {
                                adapter = new TopicRecommendAdapter(MoreTopicActivity.this, topics);
                                gridView.setAdapter(adapter);
                            } else {
                                adapter.setItems(topics);
                            }
                        } else {
                            // An empty page means the previous page was exactly full and the data
                            // has run out, so it is handled like a short page except that nothing
                            // is appended.
                            gridView.getLoadingLayoutProxy()
                                    .setPullLabel(getResources().getString(R.string.no_more_resource));
                            gridView.getLoadingLayoutProxy()
                                    .setRefreshingLabel(getResources().getString(R.string.no_more_resource));
                            gridView.getLoadingLayoutProxy()
                                    .setReleaseLabel(getResources().getString(R.string.no_more_resource));
                            hasMore = false;
                        }
                    }
                    break;
            }
            return false;
        }
    };

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_more_topic;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = TAG;
        super.setMessageCodes(142, 5);
        super.bindAudioService();
        // 延迟请求专题列表
        if (handler != null) {
            handler.sendEmptyMessageDelayed(302, 300L);
        }
    }

    @Override
    protected final void initView() {
        super.initView();
        app = ProApplication.getInstance();
        // Every later message and network callback reaches this handler through a null check,
        // because onDestroy clears it.
        handler = new SafeHandler(callback);
        // 接收传值
        category = (CategoryDatas) getIntent().getSerializableExtra("categoryDataIntent");
        homeMenu = (HomeMenuDatas) getIntent().getSerializableExtra("homeMenuData");
        topics = new ArrayList<>();                                                     // 初始化集合
    }

    @Override
    @SuppressLint("WrongViewCast")
    protected final void initData() {
        super.initData();
        backButton = (ImageView) findViewById(R.id.iv_back_more_topic);
        gridView = (PullToRefreshGridView) findViewById(R.id.gridview_more_topic);
        volumeView = (VolumeView) findViewById(R.id.volume_play_more_topic);
        // 更多专题暂时设置不播放
        volumeView.setPlaying(false);
    }

    @Override
    protected final void initListener() {
        super.initListener();
        backButton.setOnClickListener(this);
        gridView.setOnRefreshListener(this);                                            // 列表刷新
        gridView.setOnItemClickListener(this);                                          // 列表点击
        volumeView.setOnClickListener(this);                                            // 播放音量
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (volumeView != null) {
            volumeView.release();
        }
        if (handler != null) {
            // Queued messages are removed and the reference cleared, so late network callbacks
            // find nothing to post to; cancel(TAG) then drops any topic request still in flight.
            handler.removeAllCallbacks();
            handler = null;
        }
        RetrofitClient.getInstance().cancel(TAG);
    }

    @Override
    protected final void onPlayStateChanged(boolean flag) {
        if (volumeView != null) {
            volumeView.setPlaying(flag);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back_more_topic:
                finish();
                break;
            case R.id.volume_play_more_topic:                                               // 音量控制
                super.openAudioPlayer();
                break;
        }
    }

    /**
     * 请求网络数据
     */
    private void loadTopics() {
        // With no network or no sub-category URL there is nothing to load, but the refresh must
        // still be completed through message 5 or the pull indicator would keep spinning.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            if (handler != null) {
                handler.sendEmptyMessage(5);                                     // 下拉上拉刷新结束
            }
            return;
        }
        if (category == null || StringUtil.isEmpty(category.getSubCategoryUrl())) {   // 子专题地址为空
            if (handler != null) {
                handler.sendEmptyMessage(5);                                     // 下拉上拉刷新结束
            }
            return;
        }

        // The offset is the number of topics already held: after two full pages it is 30, so the
        // next request asks for start=30 and total=15.
        int page = topics == null ? 0 : topics.size();
        // The query template is appended to the sub-category URL, then String.format puts the
        // literal text %s in the usertoken slot and the offset and page size 15 in start and
        // total, and the result goes through CommonUtil.formatWithConfig.
        String stringDescribe = CommonUtil.formatWithConfig(String.format(
                CommonUtil.appendParam(category.getSubCategoryUrl(),
                        "usertoken=%1$s&start=%2$d&total=%3$d&type=AndroidMobile"), "%s",
                page, 15));

        // Any earlier topic request still pending is cancelled first, so two responses for the
        // same offset cannot both be appended.
        RetrofitClient.getInstance().cancel(TAG);
        new HttpRequest.Builder().tag(TAG).url(stringDescribe).build().get(String.class, new Listener() {
            @Override
            public final void onSuccess(Object response) {
                // The response is posted as message 303 instead of being parsed here, so the list
                // and adapter are only changed from the handler callback.
                String content = (String) response;
                if (handler != null) {
                    Message msg = handler.handler.obtainMessage();
                    msg.what = 303;
                    msg.obj = content;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public final void onError(final Throwable e) {
                // On failure only the indicator is closed; the offset stays the same, so the next
                // pull retries the same page.
                if (handler != null) {
                    handler.sendEmptyMessage(5);                             // 下拉上拉刷新结束
                }
            }
        });
    }

    @Override
    public final void onRefresh(PullToRefreshBase adapterviewPulltorefresh) {
        // Each pull loads the next page while more data may exist; otherwise the refresh is simply
        // closed through message 5 after 500 ms.
        if (topics != null && hasMore) {
            loadTopics();
        } else {
            if (handler != null) {
                handler.sendEmptyMessageDelayed(5, 500L);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The network check runs before the tap throttle, so offline taps show the toast every
        // time and leave lastClickTime unchanged.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast.show(R.string.network_invalid);
            return;
        }
        // 控制点击次数
        long currentClickTime = System.currentTimeMillis();
        // Example: after a tap accepted at 1000 ms, a tap at 1300 ms is ignored without moving
        // lastClickTime, while one at 1450 ms goes through.
        if (currentClickTime - lastClickTime < 400) {
            return;
        }
        lastClickTime = currentClickTime;
        // A position beyond the loaded list opens nothing.
        if (topics != null && topics.size() > position) {
            // 显示点击的专辑
            super.openCategoryActivity(this, TopicSecondActivity.class, topics.get(position), homeMenu);
        }
    }

}
