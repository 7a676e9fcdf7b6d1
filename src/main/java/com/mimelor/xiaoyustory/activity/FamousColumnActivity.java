/*
 * Shows one category's sub-topics in a pull-to-refresh grid, loading them page by page from the
 * category's sub-category URL and opening a topic screen on tap. Loading runs through
 * messageCallback. Message 302 starts loadTopics, and the network listener posts 303 with the raw
 * response. Handling 303 parses the response, appends it to topicList and stops the refresh with
 * message 5, which every failure path also sends. topicList is the one growing list shared by the
 * adapter, the paging offset and item clicks, and hasMore turns false once a page comes back
 * shorter than TOPIC_LIST_TOTAL. The handler is created in initView and nulled in onDestroy, so
 * late callbacks that check it for null do nothing.
 */
package com.mimelor.xiaoyustory.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseProgramActivity;
import com.mimelor.xiaoyustory.ProApplication;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.adapter.ColumnImageAdapter;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.datas.HomeMenuDatas;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.widget.VolumeView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

public class FamousColumnActivity extends BaseProgramActivity implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        ApkConfig,
        PullToRefreshBase.OnRefreshListener {

    private final static String TAG = FamousColumnActivity.class.getSimpleName();

    /**
     * 每次加载专题总数
     */
    private final static int TOPIC_LIST_TOTAL = 15;

    /**
     * 是否有更多数据
     */
    private boolean hasMore = true;

    /**
     * 应用实例
     */
    private ProApplication app = null;

    /**
     * 发送handler消息
     */
    private SafeHandler handler = null;


    /**
     * 存放传过来的数据的类
     */
    private HomeMenuDatas homeMenuData = null;
    private CategoryDatas categoryData = null;

    /**
     * Holds every loaded page in order; its size is the start offset of the next request, and the
     * adapter is given this same list.
     */
    private List<CategoryDatas> topicList = null;

    private ImageView backImage = null;
    private TextView titleText = null;
    private PullToRefreshGridView gridView = null;
    private VolumeView volumeView = null;

    /**
     * 数据适配器
     */
    private ColumnImageAdapter adapter = null;
    /**
     * Time of the last accepted item click, used to ignore taps less than 400 ms apart.
     */
    private long lastClickTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = TAG;

        super.setMessageCodes(150, 7);
        super.bindAudioService();

        // handler is non-null here only if initView has already run; the delayed 302 starts the
        // first page load through messageCallback.
        if (handler != null) {
            // 延时加载专题列表
            handler.sendEmptyMessageDelayed(302, 300L);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_more_topic;
    }

    /**
     * 初始化成员变量
     *
     */
    @Override
    protected final void initView() {
        super.initView();
        app = ProApplication.getInstance();
        handler = new SafeHandler(messageCallback);

        categoryData = (CategoryDatas) getIntent().getSerializableExtra(
                "categoryDataIntent");
        homeMenuData = (HomeMenuDatas) getIntent().getSerializableExtra(
                "homeMenuData");
        topicList = new ArrayList<CategoryDatas>();
    }

    /**
     * 初始化界面
     *
     */
    @Override
    @SuppressLint("WrongViewCast")
    protected final void initData() {
        super.initData();
        backImage = (ImageView) findViewById(R.id.iv_back_more_topic);
        titleText = (TextView) findViewById(R.id.tv_more_topic);
        gridView = (PullToRefreshGridView) findViewById(R.id.gridview_more_topic);
        volumeView = (VolumeView) findViewById(R.id.volume_play_more_topic);
        volumeView.setPlaying(false);
        if (categoryData != null) {
            titleText.setText(categoryData.getName());
        }
    }

    /**
     * 初始化事件监听器
     *
     */

    @Override
    protected final void initListener() {
        super.initListener();

        backImage.setOnClickListener(this);
        gridView.setOnRefreshListener(this);
        gridView.setOnItemClickListener(this);
        volumeView.setOnClickListener(this);
    }

    @Override
    protected final void onPlayStateChanged(boolean isPlaying) {
        if (volumeView != null) {
            volumeView.setPlaying(isPlaying);
        }
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back_more_topic:
                finish();
                break;
            case R.id.volume_play_more_topic:
                super.openAudioPlayer();
                break;
            default:
                break;
        }
    }


    /**
     * 加载专题列表数据
     */
    private void loadTopics() {
        // Every early exit sends message 5 so that a pull-to-refresh gesture that triggered this
        // call is still closed.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            if (handler != null) {
                handler.sendEmptyMessage(5);
            }
            return;
        }
        if (categoryData == null || StringUtil.isEmpty(categoryData.getSubCategoryUrl())) {
            if (handler != null) {
                handler.sendEmptyMessage(5);
            }
            return;
        }
        // Paging offset: after two full pages topicList holds 30 items, so the next request asks
        // for start=30, total=15.
        int start = topicList == null ? 0 : topicList.size();
        // appendParam adds the query template, then String.format fills start and total and writes
        // a literal %s into the usertoken slot, which stays in the string handed to
        // formatWithConfig.
        String url = CommonUtil.formatWithConfig(String.format(CommonUtil.appendParam(
                categoryData.getSubCategoryUrl(),
                "usertoken=%1$s&start=%2$d&total=%3$d&isGetImgList=1&type=AndroidMobile"),
                "%s", start, TOPIC_LIST_TOTAL));
        // Drops any request still running under this tag, so at most one page request is in
        // flight.
        RetrofitClient.getInstance().cancel(TAG);
        HttpRequest request = new HttpRequest.Builder()
                .tag(TAG)
                .url(url)
                .build();
        request.get(String.class, new Listener() {

            @Override
            public void onSuccess(Object obj) {
                // The listener only forwards the raw text as message 303; parsing and list updates
                // happen in messageCallback.
                String data = (String) obj;
                if (handler != null) {
                    Message msg = handler.handler.obtainMessage();
                    msg.what = 303;
                    msg.obj = data;
                    handler.sendMessage(msg);
                }
            }

            @Override
            public void onError(Throwable throwable) {
                if (handler != null) {
                    handler.sendEmptyMessage(5);
                }
            }
        });

    }

    private Handler.Callback messageCallback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // After onDestroy the handler field is null, so messages still queued are consumed
            // without touching views.
            if (handler == null) {
                return true;
            }
            switch (msg.what) {
                // 加载专题列表
                case 302:
                    loadTopics();
                    break;
                // 专题列表加载成功
                case 303:
                    // The indicator is closed before parsing, so it also ends when the response
                    // cannot be parsed.
                    handler.sendEmptyMessage(5);
                    List<CategoryDatas> datas = JsonParser
                            .parseCategoryList((String) msg.obj);
                    // A null parse result leaves hasMore and the list unchanged, so the next pull
                    // retries the same offset.
                    if (datas == null) {
                        return false;
                    }
                    if (datas.size() > 0) {
                        // A partial page is still added but marks the end: with 15 per page, a
                        // reply of 9 items sets all three loading labels to the no-more text and
                        // clears hasMore.
                        if (datas.size() < TOPIC_LIST_TOTAL) {
                            gridView.getLoadingLayoutProxy().setPullLabel(
                                    getResources().getString(R.string.no_more_resource));
                            gridView.getLoadingLayoutProxy().setRefreshingLabel(
                                    getResources().getString(R.string.no_more_resource));
                            gridView.getLoadingLayoutProxy().setReleaseLabel(
                                    getResources().getString(R.string.no_more_resource));
                            hasMore = false;
                        }
                        topicList.addAll(datas);
                        // The adapter is built on the first non-empty page; later pages pass the
                        // same topicList back through setItems.
                        if (adapter == null) {
                            adapter = new ColumnImageAdapter(
                                    FamousColumnActivity.this, topicList);
                            gridView.setAdapter(adapter);
                        } else {
                            adapter.setItems(topicList);
                        }
                    } else {
                        gridView.getLoadingLayoutProxy().setPullLabel(
                                getResources().getString(R.string.no_more_resource));
                        gridView.getLoadingLayoutProxy().setRefreshingLabel(
                                getResources().getString(R.string.no_more_resource));
                        gridView.getLoadingLayoutProxy().setReleaseLabel(
                                getResources().getString(R.string.no_more_resource));
                        hasMore = false;
                    }
                    break;
                // 数据获取结束，停止刷新
                case 5:
                    if (gridView != null) {
                        gridView.onRefreshComplete();
                    }
                    break;

                default:
                    break;
            }
            return false;
        }
    };

    @Override
    public final void onRefresh(PullToRefreshBase refreshView) {
        // With no more data no request is sent, and message 5 is delayed 500 ms so the indicator
        // closes after a short pause.
        if (topicList != null && hasMore) {
            loadTopics();
        } else {
            if (handler != null) {
                handler.sendEmptyMessageDelayed(5, 500L);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The network check runs before the debounce, so a rejected tap does not update
        // lastClickTime.
        if (!NetworkUtils.isNetworkAvailable(FamousColumnActivity.this)) {
            toast.show(R.string.network_invalid);
            return;
        }
        long curTime = System.currentTimeMillis();
        if (curTime - lastClickTime < 400) {
            return;
        }
        lastClickTime = curTime;
        // Positions beyond the loaded list are ignored rather than read.
        if (topicList != null && topicList.size() > position) {
            openCategoryActivity(FamousColumnActivity.this,
                    TopicSecondActivity.class,
                    topicList.get(position), homeMenuData);
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (volumeView != null) {
            volumeView.release();
        }
        // Nulling handler makes a pending network listener and any queued messages skip their
        // work; cancelling by tag below stops a page request still running.
        if (handler != null) {
            handler.removeAllCallbacks();
            handler = null;
        }
        RetrofitClient.getInstance().cancel(TAG);
    }

}
