package com.mimelor.xiaoyustory.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.xiaoyustory.ProApplication;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.adapter.PushNotificationAdapter;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.loadviewcallback.EmptyCallback;
import com.mimelor.xiaoyustory.loadviewcallback.ErrorCallback;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.push.PushNavigator;
import com.mimelor.xiaoyustory.push.data.CustomPushInfo;
import com.mimelor.xiaoyustory.push.data.PushHistoryData;
import com.mimelor.xiaoyustory.push.data.PushResult;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.util.SpacingDecoration;
import com.mimelor.xiaoyustory.widget.RefreshRecycleView;
import com.handmark.pulltorefresh.library.PullToRefreshLayout;
import com.kingja.loadsir.core.LoadService;
import com.kingja.loadsir.core.LoadSir;

import java.util.ArrayList;
import java.util.List;

/**
 * 业务功能：消息通知栏
 */
public class NotificationFragment extends BaseFragment implements ApkConfig,
        PushNotificationAdapter.OnItemClickListener,
        PullToRefreshLayout.OnRefreshListener {
    /**
     * 界面控件
     */
    private PullToRefreshLayout refreshLayout = null;
    private RefreshRecycleView recyclerView = null;
    private LinearLayout emptyView = null;

    private PushNotificationAdapter adapter = null;
    SafeHandler handler = null;
    String pushUrl = null;

    List<CustomPushInfo> pushList = null;
    private int totalCount = 0;
    boolean loaded = false;
    LoadService loadService = null;

    public static final String requestTag = "";

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_notification;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        loadService = LoadSir.getDefault().register(rootView, new ReloadListener(this)).setCallBack(EmptyCallback.class, new EmptyTransport(this));
        return loadService.getLoadLayout();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (handler != null) {
            loaded = false;
            handler.sendEmptyMessageDelayed(98, 200L);
        }
    }

    @Override
    protected final void initViews() {
        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.notification_pulltorefresh);
        recyclerView = (RefreshRecycleView) rootView.findViewById(R.id.ns_notification);
        emptyView = (LinearLayout) rootView.findViewById(R.id.ll_notification_empty);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.addItemDecoration(new SpacingDecoration(DensityUtils.dp2px(getActivity(), 18), DensityUtils.dp2px(getActivity(), 22),
                DensityUtils.dp2px(getActivity(), 10), DensityUtils.dp2px(getActivity(), 10)));

    }

    @Override
    protected final void loadData() {
        handler = new SafeHandler(handlerCallback);

        IndexDB indexDB = new IndexDB(getActivity());
        pushUrl = indexDB.getValue("getUMengPushMesUrl");
        Intent intent = new Intent();
        intent.setAction("notificationPush");
        intent.putExtra("hasNotification", false);
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);

        ProApplication.hasPendingNotification = false;
    }

    @Override
    protected final void initListeners() {
        super.initListeners();

        refreshLayout.setOnRefreshListener(this);
    }

    // 下拉刷新回调：还有未加载的数据时加载下一页，否则结束刷新
    @Override
    public final void onLoadMore() {
        if (loaded == false) {
            refreshLayout.loadMoreFinish(6);
            return;
        }
        if (handler == null) {
            refreshLayout.loadMoreFinish(6);
            return;
        }
        if (pushList == null || pushList.size() >= totalCount) {
            handler.sendEmptyMessageDelayed(100, 1000L);
        }
        else {
            handler.sendEmptyMessage(98);
        }
    }

    @Override
    public final void onItemClick(CustomPushInfo info) {
        PushNavigator.openPush(getActivity().getApplicationContext(), info);
    }

    @Override
    protected final void onHidden() {
        super.onHidden();

        RetrofitClient.getInstance().cancel(requestTag);
    }

    @Override
    protected final void onShown() {
        super.onShown();

        if (pushList == null || pushList.size() <= 0) {
            if (handler != null) {
                handler.sendEmptyMessage(98);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        RetrofitClient.getInstance().cancel(requestTag);
        if (handler != null) {
            handler.removeAllCallbacks();
            handler = null;
        }
    }

    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            if (handler == null) {
                return true;
            }

            switch (msg.what) {
                case 97:
                    updateEmptyState(true);
                    break;
                case 98:
                    loadPushList();
                    break;
                case 99:
                    refreshLayout.loadMoreFinish(0);
                    String result = (String) msg.obj;
                    boolean counts = handlePushHistory(result);
                    if (counts == true) {
                        updateAdapter();
                    }
                    updateEmptyState(false);
                    break;
                case 100:
                    if (refreshLayout != null) {
                        refreshLayout.loadMoreFinish(6);
                    }
                    break;
            }
            return false;
        }
    };

    private void updateEmptyState(boolean error) {
        if (pushList != null && pushList.size() > 0) {
            loadService.showSuccess();
        }
        else {
            if (error) {
                loadService.showCallback(ErrorCallback.class);
            }
            else {
                loadService.showCallback(EmptyCallback.class);
            }
        }
    }

    void loadPushList() {
        if (StringUtil.isNullOrEmpty(pushUrl)) {
            return;
        }
        int number = (pushList == null) ? 1 : (pushList.size()) / 30 + 1;
        if (number <= 0) {
            number = 1;
        }
        String url = String.format(CommonUtil.appendParam(pushUrl, "page=%1$d&pageSize=%2$d&usertoken=%3$s"), number, 30, "");
        url = CommonUtil.formatWithConfig(url);
        RetrofitClient.getInstance().cancel(requestTag);
        HttpRequest request = new HttpRequest.Builder().tag(requestTag).url(url).build();
        request.get(String.class, new PushHistoryListener(this));
    }

    private boolean handlePushHistory(String resultStr) {
        if (StringUtil.isNullOrEmpty(resultStr)) {
            return false;
        }
        PushHistoryData histData = JsonParser.parsePushHistoryData(resultStr);
        if (histData != null && histData.getResult() == 1) {
            PushResult pushResult = histData.getResultObj();
            if (pushResult == null) {
                return false;
            }
            if (totalCount <= 0) {
                totalCount = pushResult.getCounts();
            }
            List<CustomPushInfo> histList = pushResult.getMesList();
            if (histList != null && histList.size() > 0) {
                if (pushList == null) {
                    pushList = new ArrayList<CustomPushInfo>();
                }
                pushList.addAll(histList);
                return true;
            }
            else {
                return false;
            }
        }
        return false;
    }

    private void updateAdapter() {
        if (adapter == null) {
            adapter = new PushNotificationAdapter(getActivity(), pushList, recyclerView);
            adapter.onItemClickListener = this;
            recyclerView.setAdapter(adapter);
        }
        else {
            adapter.pushInfos = pushList;
            adapter.notifyDataSetChanged();
        }
    }

    boolean markLoaded() {
        loaded = true;
        return true;
    }

}
