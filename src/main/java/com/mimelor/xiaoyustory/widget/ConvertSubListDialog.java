/*
 * Shows a frameless dialog with a pull-to-refresh grid of the programs under one list entry,
 * loaded page by page from a URL taken from the "programInfo" argument. Every step runs through
 * one SafeHandler using message codes: 16 requests the next page, 17 parses a successful reply, 18
 * handles a failure, and 19 ends the refresh and settles the state view. The network callbacks
 * post 17 or 18 back to that handler and never touch views themselves. LoadSir wraps the grid to
 * switch between loading, empty, error and content states. A click hands the accumulated list to
 * the owning fragment and closes the dialog.
 */
package com.mimelor.xiaoyustory.widget;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.adapter.PullToRefreshProgramGridAdapter;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.ProgramDatas;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.fragment.ConvertedFragment;
import com.mimelor.xiaoyustory.loadviewcallback.EmptyCallback;
import com.mimelor.xiaoyustory.loadviewcallback.ErrorCallback;
import com.mimelor.xiaoyustory.loadviewcallback.LoadingCallback;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.kingja.loadsir.callback.Callback;
import com.kingja.loadsir.core.LoadService;
import com.kingja.loadsir.core.LoadSir;
import com.kingja.loadsir.core.Transport;

import java.util.ArrayList;
import java.util.List;

/**
 * 类目下的子列表，用员转化为节目列表
 */
public class ConvertSubListDialog extends DialogFragment implements PullToRefreshBase.OnRefreshListener {

    /**
     * Every request is built with this tag, and the pending request under the same tag is
     * cancelled before each new one, so all of this dialog's requests share it.
     */
    public static final String TAG = "e";

    /**
     * Total count reported by the last successful reply. It starts at 0, so until a page arrives
     * onRefresh treats the list as complete and only ends the refresh.
     */
    private int totalCount = 0;
    private View rootView = null;
    private ImageView closeButton = null;
    private PullToRefreshGridView gridView = null;
    private PullToRefreshProgramGridAdapter adapter = null;
    /**
     * Programs from all loaded pages, appended in reply order. The grid adapter and the item click
     * callback both receive this same list.
     */
    List<ProgramList> programs = null;
    LoadService loadService = null;

    /**
     * Set only when the "programInfo" argument is present. Without it no load is ever scheduled
     * and the dispatcher stays null.
     */
    private String programListUrl = null;
    private int programId = 0;

    /**
     * Receives the clicked position and the whole list. If it is null, item clicks do nothing and
     * the dialog stays open.
     */
    public ConvertedFragment itemClickListener = null;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.Dialog);
        Bundle args = getArguments();
        ProgramList programInfo = (ProgramList) args.getSerializable("programInfo");
        // Only with a program argument are the list and dispatcher created. The first page
        // request, message 16, is posted with a 300 ms delay rather than run at once.
        if (programInfo != null) {
            programListUrl = programInfo.getProgramListUrl();
            programId = programInfo.getId();
            programs = new ArrayList<>();
            messageDispatcher = new SafeHandler(handlerCallback);
            messageDispatcher.sendEmptyMessageDelayed(16, 300);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = LayoutInflater.from(getActivity()).inflate(R.layout.convert_sub_list_dialog, container, false);
        gridView = (PullToRefreshGridView) rootView.findViewById(R.id.refresh_gv_sub_converted);

        closeButton = (ImageView) rootView.findViewById(R.id.iv_close);
        gridView.setOnRefreshListener(this);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clicks are ignored while the list is empty. Otherwise the listener gets the
                // position plus the full list, then the dialog closes.
                if (programs != null && programs.size() > 0) {
                    if (itemClickListener != null) {
                        itemClickListener.onProgramClicked(position, programs);
                        dismiss();
                    }
                }
            }
        });

        // The reload listener below is the only retry path, and it acts only from the error state.
        loadService = LoadSir.getDefault().register(gridView,
                new Callback.OnReloadListener() {
                    @Override
                    public void onReload(View v) {
                        // 显示loading状态，重新加载数据
                        if (ErrorCallback.class.equals(loadService.getCurrentCallback())) {
                            loadService.showCallback(LoadingCallback.class);
                            if (messageDispatcher != null) {
                                messageDispatcher.sendEmptyMessageDelayed(16, 200);
                            }
                        }
                    }
                }
        ).setCallBack(
                EmptyCallback.class, new Transport() {
                    @Override
                    public void order(Context context, View view) {
                        TextView empty = (TextView) view.findViewById(R.id.tv_empty);
                        empty.setText(R.string.converted_empty_result);
                    }
                }
        );

        return rootView;
    }

    /**
     * Created in onCreate and nulled in onDestroy. Every handler branch and network callback
     * checks it, so replies that arrive after destruction are dropped.
     */
    SafeHandler messageDispatcher = null;
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {

            // After onDestroy a message is consumed here without any action.
            if (messageDispatcher == null) {
                return true;
            }

            switch (msg.what) {
                case 16:
                    // 获取节目列表
                    if (NetworkUtils.isNetworkAvailable(getActivity())) {
                        // The next page starts at the number of items already held. For example,
                        // with 40 loaded the request asks for start=40 and total=20, that is items
                        // 40 to 59.
                        int startIndex = programs != null && programs.size() > 0 ? programs.size() : 0;
                        // The token slot %1$s is filled with the literal "%s", so formatUrl still
                        // carries that placeholder when passed to CommonUtil.formatWithConfig. The
                        // id, start index and page size 20 are substituted here.
                        String formatUrl = String.format(
                                CommonUtil.appendParam(
                                        programListUrl, "usertoken=%1$s&id=%2$s&start=%3$d&total=%4$d&isGetImgList=1&type=AndroidMobile"
                                ),
                                "%s", programId, startIndex, 20
                        );
                        final String url = CommonUtil.formatWithConfig(formatUrl);
                        // With an empty list URL no request is sent, so no 17 or 18 message
                        // follows from this branch.
                        if (!StringUtil.isNullOrEmpty(programListUrl)){
                            // Asks the client to drop any request still pending under this
                            // dialog's tag before starting the new one.
                            RetrofitClient.getInstance().cancel(TAG);
                            HttpRequest.Builder builder = new HttpRequest.Builder();
                            HttpRequest request = builder.tag(TAG).url(url).build();
                            // The reply is posted back into the handler rather than applied here.
                            // Each callback rechecks the dispatcher so nothing is posted after
                            // onDestroy.
                            request.get(String.class, new Listener(){
                                @Override
                                public void onSuccess(Object o) {
                                    String result = (String) o;
                                    super.onSuccess(result);
                                    if (messageDispatcher != null) {
                                        Message message = messageDispatcher.handler.obtainMessage();
                                        message.what = 17;
                                        message.obj = result;
                                        messageDispatcher.sendMessage(message);
                                    }
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    super.onError(throwable);
                                    if (messageDispatcher != null) {
                                        Message message = messageDispatcher.handler.obtainMessage();
                                        message.what = 18;
                                        messageDispatcher.sendMessage(message);
                                    }
                                }
                            });
                        }
                    } else {
                        // With no network, the code goes straight to failure handling without
                        // building a request.
                        messageDispatcher.sendEmptyMessage(18);
                    }
                    break;
                case 17:
                    // 请求成功
                    if (messageDispatcher != null) {
                        // 19 is queued first but runs only after this message finishes. So the
                        // refresh completes after the list and adapter below are updated.
                        messageDispatcher.sendEmptyMessage(19);
                    }
                    String json = (String) msg.obj;
                    boolean hasResult = false;
                    if (!StringUtil.isNullOrEmpty(json)) {
                        ProgramDatas programDatas = JsonParser.parseProgramDatas(json);
                        // A reply counts only when it parses and its return code is "0". An empty
                        // body, a parse failure or any other code leaves the list unchanged.
                        if (programDatas != null &&
                                "0".equals(programDatas.getReturnCode())) {
                            totalCount = programDatas.getTotalNum();
                            List<ProgramList> updatedResult = programDatas.getList();
                            if (updatedResult != null) {
                                if (updatedResult.size() > 0) {
                                    if (programs == null) {
                                        programs = new ArrayList<>();
                                    }
                                    programs.addAll(updatedResult);
                                    hasResult = true;
                                    // Example: with totalNum 45 and pages of 20 the list grows to
                                    // 20, 40, then 45. At 45 the pull labels switch to the no-more
                                    // text. An empty page switches them too.
                                    if (programs.size() >= totalCount) {
                                        setNoMoreLabels();
                                    }
                                } else {
                                    setNoMoreLabels();
                                }
                            }
                        }
                    }
                    if (hasResult) {
                        // The adapter is created and bound on the first non-empty page. Later
                        // pages pass it the same list through setItems.
                        if (adapter == null) {
                            adapter = new PullToRefreshProgramGridAdapter(getActivity(), programs, gridView);
                            gridView.setAdapter(adapter);
                        } else {
                            adapter.setItems(programs);
                        }
                    }

                    if (programs != null && programs.size() > 0) {
                        loadService.showSuccess();
                    } else {
                        loadService.showCallback(EmptyCallback.class);
                    }
                    break;
                case 19:
                    // 更新完成
                    if (programs != null && programs.size() > 0) {
                        loadService.showSuccess();
                    } else {
                        loadService.showCallback(EmptyCallback.class);
                    }
                    if (gridView != null) {
                        gridView.onRefreshComplete();
                    }
                    break;
                case 18:
                    // 请求失败
                    if (programs != null && programs.size() > 0) {
                        loadService.showSuccess();
                    } else {
                        loadService.showCallback(ErrorCallback.class);
                    }
                    if (gridView != null) {
                        gridView.onRefreshComplete();
                    }
                    break;
            }
            // Returning false lets the SafeHandler's own handling proceed after this callback.
            return false;
        }
    };

    /**
     * All three pull states get the same no-more text, so the footer reads the same whether
     * pulling, releasing or refreshing. getResources requires the fragment to be attached.
     */
    private void setNoMoreLabels() {
        gridView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.no_more_resource));
        gridView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.no_more_resource));
        gridView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.no_more_resource));
    }

    @Override
    public void onRefresh(PullToRefreshBase refreshView) {
        // When everything is loaded, or before totalCount is known because it is still 0, no
        // request is made: 19 after 500 ms only ends the refresh animation. Otherwise the next
        // page is requested after 200 ms.
        if (programs == null || programs.size() >= totalCount) {
            if (messageDispatcher != null) {
                messageDispatcher.sendEmptyMessageDelayed(19, 500);
            }
        } else {
            if (messageDispatcher != null) {
                messageDispatcher.sendEmptyMessageDelayed(16, 200);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (messageDispatcher != null){
            // Removing pending messages stops queued loads. Nulling the dispatcher makes late
            // network callbacks skip posting their results.
            messageDispatcher.removeAllCallbacks();
            messageDispatcher = null;
        }
    }
}
