/*
 * Shows the user's comments as a paged list in a pull-to-refresh recycler view, with LoadSir
 * switching between the list, an empty layout and an error layout. Every step goes through the
 * SafeHandler presenter. Message 100 starts a request, and MineDynamicListener answers with 101
 * carrying the response text or 99 on failure. Message 102 ends loading when every item is held,
 * and 103 redraws the adapter. dataList is the shared state: pages are appended to it, its size
 * gives the next page offset, and a local "commentChanged" broadcast removes items from it. The
 * first fetch from onActivityCreated is sent only if loadData has already created the presenter.
 */
package com.mimelor.xiaoyustory.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.loadviewcallback.EmptyCallback;
import com.mimelor.xiaoyustory.loadviewcallback.ErrorCallback;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.message.MessageActivity;
import com.mimelor.xiaoyustory.message.adapter.DynamicAdapter;
import com.mimelor.xiaoyustory.message.data.DynamicDatas;
import com.mimelor.xiaoyustory.message.data.MineDynamicInfo;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.widget.RefreshRecycleView;
import com.handmark.pulltorefresh.library.PullToRefreshLayout;
import com.kingja.loadsir.core.LoadService;
import com.kingja.loadsir.core.LoadSir;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 评论
 */
public class CommentFragment extends BaseFragment implements DynamicAdapter.ItemClickListener, DynamicAdapter.DynamicListener, PullToRefreshLayout.OnRefreshListener {
    /**
     * Tags every page request, so cancel(TAG) in onHidden and in requestDynamics drops whichever
     * request is still pending.
     */
    public final static String TAG = "c";
    private PullToRefreshLayout refreshLayout = null;// 下拉刷新
    private RefreshRecycleView recyclerView = null;// 评论

    /**
     * Null until loadData creates it around handlerCallback, so code that may run earlier checks
     * for null before sending.
     */
    SafeHandler presenter = null;
    /**
     * Starts false, so load-more pulls are ignored until the first reply. It is cleared while a
     * request is in flight and set again by messages 101 and 99 and by
     * MineDynamicListener.onError.
     */
    boolean canLoadMore = false;// 是否可以加载更多

    /**
     * Last total reported by the server, compared with dataList.size() to decide whether another
     * page exists.
     */
    private int totalCount = 0;// 总数
    List<DynamicDatas> dataList = null;// 评论数据

    private DynamicAdapter adapter = null;// 评论适配器
    LoadService loadService = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The reload listener retries only from the error layout, and EmptyTransport sets the
        // empty layout's text. The fragment returns LoadSir's wrapping layout instead of rootView,
        // so the status layouts can cover the list.
        loadService = LoadSir.getDefault().register(rootView, new ReloadListener(this)).setCallBack(EmptyCallback.class, new EmptyTransport(this));
        return loadService.getLoadLayout();
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (presenter != null) {
            // The first page is requested 150 ms later through message 100.
            presenter.sendEmptyMessageDelayed(100, 150);
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("commentChanged");
        // Stays registered until onDestroy, so changes made while the fragment is hidden still
        // update dataList.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commentReceiver, intentFilter);
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_comment;
    }

    @Override
    protected final void initViews() {
        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.comment_pulltorefresh);
        recyclerView = (RefreshRecycleView) rootView.findViewById(R.id.ns_comment);
    }

    @Override
    protected final void loadData() {
        presenter = new SafeHandler(handlerCallback);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setNestedScrollingEnabled(false);
    }

    @Override
    protected final void initListeners() {
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * 显示加载状态
     *
     * @param isError true 无数据时显示错误; false 无数据时显示空
     */
    private void showStatus(boolean isError) {
        // isError matters only when nothing is held. For example, a failed load-more after 20
        // items still shows the list, not the error layout.
        if (dataList == null || dataList.size() <= 0) {
            if (isError) {
                loadService.showCallback(ErrorCallback.class);
            } else {
                loadService.showCallback(EmptyCallback.class);
            }
        } else {
            loadService.showSuccess();
        }
    }

    @Override
    protected final void onHidden() {
        super.onHidden();
        // dataList is kept, so showing the fragment again does not refetch when items are already
        // held.
        RetrofitClient.getInstance().cancel(TAG);
    }

    @Override
    protected final void onShown() {
        super.onShown();
        // Refetches only when nothing is held, for example when the fragment was hidden before its
        // first page arrived.
        if (dataList == null || dataList.size() <= 0) {
            if (presenter != null) {
                presenter.sendEmptyMessage(100);
            }
        }
    }

    @Override
    public final void onLoadMore() {
        if (!canLoadMore) {
            return;
        }
        if (presenter != null) {
            // For example, with totalCount 45 and 40 items held, the page at offset 40 is
            // requested. With 45 held, message 102 ends loading after 200 ms.
            if (dataList != null && totalCount > dataList.size()) {
                presenter.sendEmptyMessage(100);
            } else {
                presenter.sendEmptyMessageDelayed(102, 200);
            }
        }
    }

    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 100:// 请求数据
                    requestDynamics();
                    break;
                case 101:// 请求成功，解析并刷新
                    // Ends the load-more indicator before parsing, whether or not the page adds
                    // anything.
                    refreshLayout.loadMoreFinish(0);
                    String content = (String) msg.obj;
                    // The adapter is redrawn only when items were appended. showStatus still runs,
                    // so an empty first page turns into the empty layout.
                    boolean append = appendPage(content);
                    if (append) {
                        updateAdapter();
                    }
                    showStatus(false);
                    // Allows the next load-more pull once a reply has been handled.
                    canLoadMore = true;
                    break;
                case 102:// 结束加载
                    refreshLayout.loadMoreFinish(6);
                    showStatus(false);
                    break;
                case 103:// 刷新适配器
                    updateAdapter();
                    break;
                case 99:// 请求失败
                    refreshLayout.loadMoreFinish(0);
                    showStatus(true);
                    canLoadMore = true;
                    break;
            }
            return false;
        }
    };

    @Override
    public final void onItemClick(DynamicDatas datas) {
        // Items without a root comment id are not opened.
        if (datas == null || datas.getRoot_commentId() == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(getActivity(), MessageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("dynamicDatasIntent", datas);
        bundle.putInt("message_softinput_type", 0);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the adapter's audio player and stops its playing animation on the first frame,
        // so playback does not outlive the fragment.
        if (adapter != null) {
            if (adapter.audioPlayer != null) {
                adapter.audioPlayer.release();
                adapter.audioPlayer = null;
            }
            if (adapter.playingDrawable != null) {
                adapter.playingDrawable.stop();
                adapter.playingDrawable.selectDrawable(0);
                adapter.playingDrawable = null;
            }
        }
        if (commentReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commentReceiver);
        }
    }

    /**
     * Requests the next page, starting at the number of items held (0 on first load), 20 per page.
     * Does nothing without an activity, network or stored URL; with no network a toast is shown,
     * loading ends and canLoadMore is left as it was.
     */
    void requestDynamics() {
        if (getActivity() == null) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(getActivity())) {
            toast.show(this.getResources().getString(R.string.network_invalid));
            refreshLayout.loadMoreFinish(0);
            return;
        }
        // Any held items make the offset equal to their count, because earlier pages are appended
        // in order.
        int pageStart = 0;
        if (dataList != null && dataList.size() > 0) {
            pageStart = dataList.size();
        }
        String path = new IndexDB(getActivity()).getValue("mineDynamicUrl");
        if (!StringUtil.isNullOrEmpty(path)) {
            String usertoken = AppConfig.getInstance().customerInfo.getUserid();
            // The four positional arguments fill the template in order. The first is the literal
            // "%s", which remains in the URL passed to formatWithConfig. The others are the user
            // id, the offset and 20. For example, with 40 items held the URL ends in
            // start=40&pageSize=20.
            String url = CommonUtil.appendParam(path, "usertoken=%1$s&s_userid=%2$s&start=%3$d&pageSize=%4$d");
            url = CommonUtil.formatWithConfig(String.format(url, "%s", usertoken, pageStart, 20).trim());

            // Cleared before sending, so further load-more pulls do nothing until
            // MineDynamicListener reports back.
            canLoadMore = false;
            RetrofitClient.getInstance().cancel(TAG);
            HttpRequest request = new HttpRequest.Builder().tag(TAG).url(url).build();
            // The reply is asked for as a String, which MineDynamicListener casts and hands to
            // message 101.
            request.get(String.class, new MineDynamicListener(this));
        }
    }

    private BroadcastReceiver commentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int compare = -1;
            if (intent.getAction() == null) {
                return;
            }
            // The action is matched first by hash, then by equals. compare becomes 0 only for
            // "commentChanged", and every other action falls through to the default case.
            switch (intent.getAction().hashCode()) {
                case 658895701:
                    if (intent.getAction().equals("commentChanged")) {
                        compare = 0;
                    }
                    break;
            }
            switch (compare) {
                case 0:
                    // Of the three extras, only the first non-empty one in this order acts.
                    // rootCommentId removes every item of that thread, commentId removes the first
                    // item with that id, and disLikeRootCommentId removes the first item whose
                    // root id matches.
                    String root_commentId = intent.getStringExtra("rootCommentId");
                    String commentId = intent.getStringExtra("commentId");
                    String disLikeRootCommentId = intent.getStringExtra("disLikeRootCommentId");
                    if (dataList != null && dataList.size() > 0) {//有数据
                        if (!StringUtil.isNullOrEmpty(root_commentId)) {
                            // Size before removal, used to tell whether anything was removed and
                            // whether the server may still hold more.
                            int oldSize = dataList.size();
                            // The explicit iterator's remove lets several items be deleted during
                            // one pass.
                            for (Iterator<DynamicDatas> it = dataList.iterator(); it.hasNext(); ) {
                                DynamicDatas data = it.next();
                                if (root_commentId.equals(data.getRoot_commentId())) {
                                    it.remove();
                                }
                            }
                            // When the list has emptied, the adapter is redrawn, then the first
                            // page is requested again from offset 0 if the old size did not exceed
                            // totalCount. For example, with totalCount 30 and 20 items all
                            // removed, message 100 refetches. Otherwise the empty layout is shown.
                            if (dataList.size() == 0) {
                                presenter.sendEmptyMessage(103);
                                if (oldSize <= totalCount) {
                                    presenter.sendEmptyMessage(100);
                                } else {
                                    showStatus(false);
                                }
                            } else if (oldSize != dataList.size()) {
                                if (presenter != null) {
                                    presenter.sendEmptyMessage(103);
                                }
                            }
                        } else if (!StringUtil.isNullOrEmpty(commentId)) {
                            for (DynamicDatas data : dataList) {
                                if (commentId.equals(data.getCommentId())) {
                                    // The loop breaks right after this call, because removeDynamic
                                    // changes the list under the for-each iterator.
                                    removeDynamic(data);
                                    break;
                                }
                            }
                        } else if (!StringUtil.isNullOrEmpty(disLikeRootCommentId)) {
                            for (DynamicDatas data : dataList) {
                                if (disLikeRootCommentId.equals(data.getRoot_commentId())) {
                                    removeDynamic(data);
                                    break;
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Returns true only when the reply has code 1 and a non-empty page, which is then appended.
     * totalCount is updated from any code-1 reply with a result object, even when its page is
     * empty. Null or empty content changes nothing.
     */
    boolean appendPage(String content) {
        if (StringUtil.isNullOrEmpty(content)) {
            return false;
        }
        MineDynamicInfo parser = JsonParser.parseMineDynamicInfo(content);
        if (parser != null && parser.getCode() == 1) {
            if (parser.getResultObj() == null) {
                return false;
            }
            totalCount = parser.getResultObj().getTotalCount();
            List<DynamicDatas> tmpList = parser.getResultObj().getDatas();
            if (tmpList != null && tmpList.size() > 0) {
                if (dataList == null) {
                    dataList = new ArrayList<>();
                }
                dataList.addAll(tmpList);
                return true;
            }
        }
        return false;
    }

    /**
     * Creates the adapter once, on first use. It is given dataList itself, so later removals show
     * up on the next notify; an empty list is notified as well.
     */
    void updateAdapter() {
        if (adapter == null) {
            adapter = new DynamicAdapter(getActivity());
            recyclerView.setAdapter(adapter);
            // The fragment receives both item clicks and the adapter's dynamic callbacks.
            adapter.clickListener = this;
            adapter.listener = this;
        }
        if (dataList != null) {
            adapter.datas = dataList;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes by equals. The status is refreshed first, so removing the last item shows the empty
     * layout, and message 103 then redraws the list.
     */
    void removeDynamic(DynamicDatas dynamicDatas) {
        dataList.remove(dynamicDatas);
        showStatus(false);
        if (presenter != null) {
            presenter.sendEmptyMessage(103);
        }
    }

}
