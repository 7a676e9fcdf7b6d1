/*
 * Shows a category's programs in a pull-to-refresh grid, 20 per request page, adding each page to
 * one growing list. Message 310, posted after 300 ms, runs loadPrograms. Its reply 311 appends the
 * page, updates the total and the page count, and decides whether more remain. Message 5 ends the
 * grid's refresh indicator. Each pull loads the next page while more remain, and a tap hands the
 * whole list and the tapped position to playProgram.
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
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.adapter.PullToRefreshProgramGridAdapter;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.datas.HomeMenuDatas;
import com.mimelor.xiaoyustory.datas.ProgramDatas;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.widget.VolumeView;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.util.ArrayList;
import java.util.List;

/**
 * @filename MoreStoryActivity.java
 * @description 更多故事
 */
public class MoreStoryActivity extends BaseProgramActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, PullToRefreshBase.OnRefreshListener {

    /**
     * Request tag: each load cancels the previous one under it, and onDestroy cancels any request
     * still pending.
     */
    private static final String TAG = MoreStoryActivity.class.getSimpleName();

    /**
     * 是否还有更多节目
     */
    private boolean hasMore = true;

    /**
     * Created in initView. Nulled in onDestroy, after which callbacks and handleMessage do
     * nothing.
     */
    private SafeHandler handler = null;

    private CategoryDatas categoryData = null;

    /**
     * Holds every page loaded so far, in order. The adapter shows it, and tap positions index it,
     * so it is passed whole to playProgram.
     */
    private List<ProgramList> programList = null;

    /**
     * 页数
     */
    private int pageIndex = 0;

    /**
     * 节目总数
     */
    private int totalCount = 0;

    /**
     * 返回
     */
    private ImageView backButton = null;

    private PullToRefreshGridView gridView = null;

    /**
     * 播放中
     */
    private VolumeView volumeView = null;

    /**
     * 适配器
     */
    private PullToRefreshProgramGridAdapter adapter = null;

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_more_story;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = TAG;

        // Runs only if initView has already set handler, and it starts the first page load after
        // 300 ms.
        if (handler != null) {
            handler.sendEmptyMessageDelayed(310, 300L);
        }
    }

    @Override
    protected final void initView() {
        super.initView();
        handler = new SafeHandler(messageCallback);

        categoryData = (CategoryDatas) getIntent().getSerializableExtra("categoryDataIntent");
        programList = new ArrayList<ProgramList>();

    }

    @SuppressLint("WrongViewCast")
    @Override
    protected final void initData() {
        super.initData();
        backButton = (ImageView) findViewById(R.id.iv_back_more_story);
        gridView = (PullToRefreshGridView) findViewById(R.id.gridview_more_story);
        volumeView = (VolumeView) findViewById(R.id.volume_play_more_story);

        volumeView.setPlaying(false);
    }

    @Override
    protected final void initListener() {
        super.initListener();
        backButton.setOnClickListener(this);
        gridView.setOnRefreshListener(this);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();
        switch (id) {
            case R.id.iv_back_more_story:
                finish();
                break;

            default:
                break;
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast.show(R.string.network_invalid);
            return;
        }
        // A story opens the player, a series its page.
        super.playProgram((HomeMenuDatas) getIntent().getSerializableExtra("homeMenuData"), categoryData,
                programList, position, totalCount);
    }

    /**
     * Message 310 calls loadPrograms; 311 posts 5 at once and adds the page it carries to the grid;
     * 5 calls gridView.onRefreshComplete() when the grid exists.
     */
    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            if (handler == null) {
                return true;
            }

            switch (msg.what) {
                case 310:
                    loadPrograms();
                    break;

                case 311:
                    // Ends the refresh indicator first, so a pull finishes even when the reply
                    // cannot be parsed.
                    handler.sendEmptyMessage(5);
                    Object streamData = msg.obj;
                    ProgramDatas datas = JsonParser.parseProgramDatas((String) streamData);
                    if (datas != null && "0".equals(datas.getReturnCode()) && datas.getList() != null) {
                        programList.addAll(datas.getList());
                        totalCount = datas.getTotalNum();
                        pageIndex++;
                        // Example: totalNum 45 gives pages of 20, 20 and 5. After the third page
                        // the list holds 45, which is not below 45, so hasMore is false. An empty
                        // page also ends paging.
                        hasMore = datas.getList().size() > 0 && programList.size() < totalCount;
                        if (adapter == null) {
                            adapter = new PullToRefreshProgramGridAdapter(MoreStoryActivity.this, programList, gridView);
                            gridView.setAdapter(adapter);
                        } else {
                            adapter.setItems(programList);
                        }
                        // Every label then reads "no more", so later pulls show that text;
                        // onRefresh only ends those pulls.
                        if (!hasMore) {
                            String noMore = getResources().getString(R.string.no_more_resource);
                            gridView.getLoadingLayoutProxy().setPullLabel(noMore);
                            gridView.getLoadingLayoutProxy().setRefreshingLabel(noMore);
                            gridView.getLoadingLayoutProxy().setReleaseLabel(noMore);
                        }
                    }
                    break;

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

    /**
     * Without network or without a program-list URL it posts 5, so a pending pull does not hang.
     */
    private void loadPrograms() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast.show(R.string.network_invalid);
            if (handler != null) {
                handler.sendEmptyMessage(5);
            }
            return;
        }

        if (!NetworkUtils.isNetworkAvailable(this)) {
            return;
        }

        if (categoryData != null && !StringUtil.isEmpty(categoryData.getProgramListUrl())) {
            if (programList != null) {
                // Page pageIndex of 20, e.g. start=20&total=20 for the second; the reply comes as 311.
                String url = CommonUtil.formatWithConfig(String.format(CommonUtil.appendParam(
                        categoryData.getProgramListUrl(), "usertoken=%1$s&start=%2$d&total=%3$d&isGetImgList=1&type=AndroidMobile"),
                        "%s", pageIndex * 20, 20));
                RetrofitClient.getInstance().cancel(TAG);
                new HttpRequest.Builder().tag(TAG).url(url).build().get(String.class, new Listener<String>() {
                    @Override
                    public void onSuccess(String result) {
                        if (handler != null) {
                            Message msg = handler.handler.obtainMessage();
                            msg.what = 311;
                            msg.obj = result;
                            handler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        if (handler != null) {
                            handler.sendEmptyMessage(5);
                        }
                    }
                });
            }
        } else if (handler != null) {
            handler.sendEmptyMessage(5);
        }
    }

    /**
     * 刷新更多故事列表
     */
    @Override
    public final void onRefresh(PullToRefreshBase refreshView) {
        // Loads the next page while more remain, and otherwise ends the indicator after 500 ms.
        if (programList != null && hasMore) {
           loadPrograms();
            return;
        } else
            {
            if (handler != null) {
                handler.sendEmptyMessageDelayed(5, 500L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Releases the volume view and nulls the handler before cancelling the request, so a reply
        // that still arrives is dropped.
        if (volumeView != null) {
            volumeView.release();
        }

        if (handler != null) {
            handler.removeAllCallbacks();
            handler = null;
        }

        RetrofitClient.getInstance().cancel(TAG);

    }

}
