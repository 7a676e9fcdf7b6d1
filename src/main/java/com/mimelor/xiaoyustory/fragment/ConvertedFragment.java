/*
 * Shows a paged list of programs fetched from the server, with pull-up loading, empty and error
 * placeholders, and tap handling that either opens a program or shows a sub-list dialog. All work
 * runs through one SafeHandler. Message 16 starts a fetch, the HTTP callback posts 17 with the
 * response body or 18 on failure, and 19 ends a load-more when nothing is left. Each page is
 * appended to programList, and its size is the next start offset unless reloadPending asks for a
 * fresh first page. The server's totalCount decides whether more pages exist, and loadService
 * swaps the success, empty, error and loading layouts around the root view.
 */
package com.mimelor.xiaoyustory.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.activity.MyListenActivity;
import com.mimelor.xiaoyustory.adapter.ConvertedAdapter;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.datas.HomeMenuDatas;
import com.mimelor.xiaoyustory.datas.ProgramDatas;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.loadviewcallback.EmptyCallback;
import com.mimelor.xiaoyustory.loadviewcallback.ErrorCallback;
import com.mimelor.xiaoyustory.loadviewcallback.LoadingCallback;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.widget.ConvertSubListDialog;
import com.mimelor.xiaoyustory.widget.HorItemDecoration;
import com.mimelor.xiaoyustory.widget.RefreshRecycleView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.handmark.pulltorefresh.library.PullToRefreshLayout;
import com.kingja.loadsir.callback.Callback;
import com.kingja.loadsir.core.LoadService;
import com.kingja.loadsir.core.LoadSir;
import com.kingja.loadsir.core.Transport;

import java.util.ArrayList;
import java.util.List;

public class ConvertedFragment extends BaseHomeFragment implements ApkConfig, PullToRefreshLayout.OnRefreshListener {
    public static final String TAG = "";
    private PullToRefreshLayout refreshLayout = null;
    private RefreshRecycleView recyclerView = null;
    private ConvertedAdapter adapter = null;
    List<ProgramList> programList = null;
    /**
     * Total item count from the last response with return code "0". onLoadMore compares it with
     * programList.size() to choose between fetching (16) and finishing (19), and openProgram also
     * receives it.
     */
    private int totalCount = 0;
    /**
     * Created in loadData and set to null in onDestroy. Every sender checks it for null, and the
     * handler callback drops messages once it is null.
     */
    SafeHandler dispatcher = null;
    LoadService loadService = null;
    /**
     * Copied from the activity's resultVisible in onShown. While true, loadProgramList asks for
     * start 0, and applyFetchResult clears the list before adding the page and then resets both
     * flags.
     */
    private boolean reloadPending = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Wraps rootView so that the returned load layout, not rootView, becomes the fragment's
        // view. The reload listener retries only from the error state, and the transport sets the
        // empty-state text.
        loadService = LoadSir.getDefault().register(rootView, new ErrorReloadListener(this))
                .setCallBack(EmptyCallback.class, new EmptyViewTransport(this));
        return loadService.getLoadLayout();
    }

    @Override
    protected final void initViews() {
        super.initViews();
        refreshLayout = (PullToRefreshLayout) rootView.findViewById(R.id.refreshLayout_converted);
        recyclerView = (RefreshRecycleView) rootView.findViewById(R.id.recycle_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new HorItemDecoration(getContext()));
    }


    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_converted;
    }

    @Override
    protected final void loadData() {
        super.loadData();
        // Starts with an empty list and a fresh handler, then posts message 16 after 200 ms, which
        // runs loadProgramList for the first page.
        programList = new ArrayList<>();
        dispatcher = new SafeHandler(handlerCallback);
        dispatcher.sendEmptyMessageDelayed(16, 200);
    }


    @Override
    protected final void initListeners() {
        super.initListeners();
        refreshLayout.setOnRefreshListener(this);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // State 0 is RecyclerView.SCROLL_STATE_IDLE, so image loading is paused while the
                // list moves and resumed when it stops.
                if (newState == 0) {
                    Fresco.getImagePipeline().resume();
                } else {
                    Fresco.getImagePipeline().pause();
                }
            }
        });
    }

    @Override
    protected final void onShown() {
        super.onShown();

        // The cast requires the host to be MyListenActivity. Removing any queued 16 before posting
        // a new one keeps a single delayed fetch pending.
        reloadPending = ((MyListenActivity) getActivity()).resultVisible;
        if (reloadPending && dispatcher != null) {
            dispatcher.removeMessages(16);
            dispatcher.sendEmptyMessageDelayed(16, 200);
        }
    }

    /**
     * 媒体列表点击事件
     */
    public final void onProgramClicked(int position, List<ProgramList> programList) {
        // Throws if position is outside the list; null entries are ignored.
        ProgramList programInfo = programList.get(position);
        if (programInfo == null) {
            return;
        }

        // 验证是否有播放权限
        if (programInfo.getListenCard() != null && programInfo.getListenCard().getStatus() == 1) {
            toast.show(R.string.invalid_listen_card);
            return;
        }

        // 处理媒体播放或弹出可播放列表
        int mediaType = programInfo.getMediaType();
        // Only media type 1 goes on; any other media type does nothing.
        if (mediaType != 1) {
            return;
        }

        // 播放逻辑处理
        int programType = programInfo.getType();
        switch (programType) {
            case 1:
            case 2:
                // 单个媒体播放
                HomeMenuDatas homeMenuDatas = AppConfig.getInstance().homeMenus.get(0);
                CategoryDatas categoryDatas = new CategoryDatas();
                categoryDatas.setCode("changtingka");
                categoryDatas.setImageList(programInfo.getImageList());
                super.openProgram(homeMenuDatas, categoryDatas, programList, position, totalCount);
                break;

            case 6:
            case 15:
                // 显示列表
                ConvertSubListDialog dialog = new ConvertSubListDialog();
                Bundle bundle = new Bundle();
                bundle.putSerializable("programInfo", programInfo);
                dialog.setArguments(bundle);
                dialog.itemClickListener = this;
                dialog.show(dialog.itemClickListener.getFragmentManager(), ConvertSubListDialog.TAG);
                break;

            default:
                break;
        }

    }

    /**
     * 上拉加载
     */
    @Override
    public final void onLoadMore() {
        // With 15 of 40 loaded, message 16 is posted after 200 ms and fetches from start 15. With
        // 40 of 40, or a null list after onDestroy, message 19 is posted after 1 s to close the
        // footer.
        if (programList != null && programList.size() < totalCount) {
            if (dispatcher != null) {
                dispatcher.sendEmptyMessageDelayed(16, 200);
            }
        } else {
            if (dispatcher != null) {
                dispatcher.sendEmptyMessageDelayed(19, 1000);
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // 取消网络请求
        RetrofitClient.getInstance().cancel(TAG);
        if (dispatcher != null) {
            dispatcher.removeAllCallbacks();
            dispatcher = null;
        }

        if (programList != null) {
            programList = null;
        }
    }

    private void loadProgramList() {
        // With no network, a toast is shown and the load-more footer is closed with code 0, the
        // same code used after a response, without sending any request.
        if (!NetworkUtils.isNetworkAvailable(getContext())) {
            toast.show(R.string.network_invalid);
            if (refreshLayout != null) {
                refreshLayout.loadMoreFinish(0);
            }
            return;
        }

        // With 30 items and reloadPending false, start is 30, so the next page is appended. With
        // reloadPending true, start is 0, so the list is replaced once data arrives.
        int start = 0;
        if (programList != null && programList.size() > 0 && !reloadPending) {
            start = programList.size();
        }

        // The base URL comes from the local IndexDB by key, and appendParam adds a query template
        // with slots for token, start and page size. An empty result aborts with no layout change.
        String url = new IndexDB(getContext()).getValue("getProgramListByListenCard");
        url = CommonUtil.appendParam(url, "usertoken=%1$s&start=%2$d&total=%3$d&isGetImgList=1&type=AndroidMobile");
        if (StringUtil.isNullOrEmpty(url)) {
            return;
        }
        // Fills start and a page size of 15, but puts a literal "%s" back into the token slot, so
        // the string handed to formatWithConfig still holds that placeholder.
        url = String.format(url, "%s", start, 15);
        url = CommonUtil.formatWithConfig(url);
        if (StringUtil.isNullOrEmpty(url)) {
            // If formatting yields nothing, existing items stay on screen untouched; only an empty
            // list switches to the error layout.
            if (programList != null && programList.size() > 0) {
                return;
            }

            loadService.showCallback(ErrorCallback.class);
            return;
        }
        // Cancels any earlier request with the same tag so that only one fetch is active. The
        // callback reports back by posting 17 or 18.
        RetrofitClient.getInstance().cancel(TAG);
        new HttpRequest.Builder().tag(TAG).url(url).build().get(String.class, new ConvertedRequestCallback(this));
    }

    /**
     * Any items mean the success layout, even after an error, so a failed load-more keeps the list
     * visible. Only an empty list shows the error or empty layout.
     */
    private void updateResultState(boolean error) {
        if (programList != null && programList.size() > 0) {
            loadService.showSuccess();
        } else {
            if (error) {
                loadService.showCallback(ErrorCallback.class);
            } else {
                loadService.showCallback(EmptyCallback.class);
            }
        }
    }

    /**
     * Returns true only when the response parses, the return code is "0" and the page has at least
     * one item. totalCount is updated whenever the code is "0", even for an empty page. An empty
     * reload page leaves the old items and reloadPending untouched.
     */
    private boolean applyFetchResult(String result) {
        boolean success = false;
        if (StringUtil.isNullOrEmpty(result)) {
            return false;
        }

        ProgramDatas programDatas = JsonParser.parseProgramDatas(result);
        if (programDatas != null && "0".equals(programDatas.getReturnCode())) {
            totalCount = programDatas.getTotalNum();
            List<ProgramList> dataList = programDatas.getList();
            if (dataList != null && dataList.size() > 0) {
                if (programList == null) {
                    programList = new ArrayList<>();
                }

                if (reloadPending) {
                    programList.clear();
                    reloadPending = false;
                    ((MyListenActivity) getActivity()).resultVisible = false;
                }

                programList.addAll(dataList);
                success = true;
            }
        }
        return success;
    }

    private void refreshAdapter() {
        // The adapter is created on the first successful page and wired to the click listener. It
        // is given the same list reference each time and then redrawn in full.
        if (adapter == null) {
            adapter = new ConvertedAdapter(getActivity());
            recyclerView.setAdapter(adapter);
            adapter.itemClickListener = new ConvertedItemClickListener(this);
        }

        adapter.items = programList;
        adapter.notifyDataSetChanged();
    }

    /**
     * Forwards adapter taps to onProgramClicked together with the fragment's current list.
     */
    private static final class ConvertedItemClickListener implements ConvertedAdapter.OnItemClickListener {
        final ConvertedFragment fragment;

        ConvertedItemClickListener(ConvertedFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onItemClick(int position) {
            fragment.onProgramClicked(position, fragment.programList);
        }
    }

    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            // Messages that arrive after onDestroy has nulled dispatcher are consumed without any
            // action.
            if (dispatcher == null) {
                return true;
            }
            switch (msg.what) {
                case 17:
                    // 请求成功，解析数据
                    if (refreshLayout != null) {
                        // Message 17 closes the footer, merges the page, rebuilds the adapter only
                        // when items were added, and then picks the layout.
                        refreshLayout.loadMoreFinish(0);
                    }
                    String result = (String) msg.obj;
                    if (applyFetchResult(result)) {
                        refreshAdapter();
                    }
                    updateResultState(false);
                    break;

                case 18:
                    // 请求失败
                    if (refreshLayout != null) {
                        refreshLayout.loadMoreFinish(0);
                    }
                    // Message 18 shows the error layout only when no items are loaded.
                    updateResultState(true);
                    break;

                case 16:
                    // 加载数据，刷新列表
                    loadProgramList();
                    break;

                case 19:
                    // 没有更多数据，结束加载
                    updateResultState(false);
                    if (refreshLayout != null) {
                        // Message 19 passes 6 rather than 0 to loadMoreFinish.
                        refreshLayout.loadMoreFinish(6);
                    }
                    break;
            }

            return false;
        }
    };


    static final class EmptyViewTransport implements Transport {
        final ConvertedFragment fragment;

        EmptyViewTransport(ConvertedFragment fragment) {
            this.fragment = fragment;
        }
        @Override
        public void order(Context context, View view) {
            TextView textView = (TextView) view.findViewById(R.id.tv_empty);
            textView.setText(R.string.converted_empty_result);
        }
    }

    static final class ErrorReloadListener implements Callback.OnReloadListener {
        final ConvertedFragment fragment;

        ErrorReloadListener(ConvertedFragment fragment) {
            this.fragment = fragment;
        }
        @Override
        public void onReload(View view) {
            // Retries only when the error layout is showing: it switches to loading and posts 16.
            // Taps on the empty layout do nothing.
            if (ErrorCallback.class.equals(fragment.loadService.getCurrentCallback())) {
                fragment.loadService.showCallback(LoadingCallback.class);
                if (fragment.dispatcher != null) {
                    fragment.dispatcher.sendEmptyMessageDelayed(16, 200);
                }
            }
        }
    }

    static final class ConvertedRequestCallback extends Listener {
        final ConvertedFragment fragment;

        ConvertedRequestCallback(ConvertedFragment fragment) {
            this.fragment = fragment;
        }
        @Override
        public void onSuccess(Object response) {
            // The cast matches the String.class passed to get. The body is posted as 17 only while
            // the fragment still has a dispatcher.
            String data = (String) response;
            super.onSuccess(data);
            if (fragment.dispatcher != null) {
                Message msg = fragment.dispatcher.handler.obtainMessage();
                msg.what = 17;
                msg.obj = data;
                fragment.dispatcher.sendMessage(msg);
            }
        }
        @Override
        public void onError(Throwable e) {
            // A failure posts 18 without a payload, and again only while a dispatcher exists.
            super.onError(e);
            if (fragment.dispatcher != null) {
                Message msg = fragment.dispatcher.handler.obtainMessage();
                msg.what = 18;
                fragment.dispatcher.sendMessage(msg);
            }
        }
    }
}
