/*
 * Runs a paged keyword search for story programs, shows the results in a pull-to-refresh grid, and
 * lets the user play audio items or download the others. A delayed handler message starts the
 * first request; each HTTP reply comes back as message 11, which appends the parsed page to
 * programList and refreshes the adapter. Pulling the grid asks for the next page until totalNum
 * items are held. The back button, the back key and the search box all close this page and reopen
 * SearchActivity. Like and payment events from EventBus patch matching items in place.
 */
package com.mimelor.xiaoyustory.activity;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.common.commontool.permisssion.PermissionActivity;
import com.common.commontool.permisssion.PermissionDialog;
import com.common.commontool.permisssion.PermissionRequest;
import com.common.commontool.permisssion.PermissionResultCallback;
import com.common.commontool.permisssion.RationaleHandler;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseProgramActivity;
import com.mimelor.xiaoyustory.ProApplication;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.adapter.SearchResultAdapter;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.codec.ProgramInfoHolder;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.HomeMenuDatas;
import com.mimelor.xiaoyustory.datas.ProgramDatas;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.download.DownloadManager;
import com.mimelor.xiaoyustory.localdb.DownloadDatabase;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.util.UsageLimitUtil;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 二次搜索页面
 */
public class SearchSecondActivity extends BaseProgramActivity implements View.OnClickListener, AdapterView.OnItemClickListener, SearchResultAdapter.OnItemClickListener, PullToRefreshBase.OnRefreshListener {

    private static final String TAG = "SearchSecondActivity";

    private ProApplication app = null;

    private HomeMenuDatas homeMenuData = null;

    private ProgramList selectedProgram = null;

    /**
     * Search text from the launching intent; it is trimmed before each request and sent as the
     * form field search.
     */
    private String searchContent = null;
    /**
     * Base URL read from IndexDB under searchUrl; when it is null or empty, requestSearchResults
     * sends nothing.
     */
    private String searchUrl = null;
    private Button backButton = null;
    private EditText searchEditText = null;
    private TextView remindText = null;


    private PullToRefreshGridView gridView = null;

    private SearchResultAdapter adapter = null;

    /**
     * Accumulates every page received so far; its size is the start offset of the next page
     * request.
     */
    private List<ProgramList> programList = null;

    /**
     * Set in initData and nulled in onDestroy; every sender checks it for null, so HTTP callbacks
     * that arrive after destruction post nothing.
     */
    private SafeHandler messageHandler = null;
    /**
     * Total match count reported by the server; stays 0 until the first non-empty page, and
     * onRefresh treats 0 as more pages may exist.
     */
    private int totalNum = 0;
    /**
     * Added to the list size to form the start offset of the next request.
     */
    private int loadedOffset = 0;

    /**
     * Time of the last accepted grid click, used for the 400 ms repeat-click filter in
     * onItemClick.
     */
    private long lastClickTime = 0L;

    /**
     * Created lazily on the first download and then reused.
     */
    private DownloadDatabase downloadDB = null;

    private LinearLayout noResultLayout = null;

    /**
     * Runs every message on the handler: 11 carries a search reply (String or null), 12 starts a
     * request, 299 only ends the pull indicator.
     */
    private Handler.Callback handlerCallback = new Handler.Callback() {

        @Override
        public final boolean handleMessage(final Message msg) {

            // After onDestroy has nulled messageHandler, any message still delivered is consumed
            // without touching the views.
            if (messageHandler == null) {

                return true;
            }

            switch (msg.what) {

            //刷新列表消息
            case 11:
                // The reminder and the pull indicator are reset before parsing, so they end even
                // when the reply is null or unparsable.
                remindText.setVisibility(View.GONE);
                gridView.onRefreshComplete();
                final String response = (String) msg.obj;
                if (parseSearchResult(response)) {
                    refreshAdapter();
                } else if (programList == null || programList.size() <= 0) {
                    noResultLayout.setVisibility(View.VISIBLE);
                }
                break;

            //没有更多数据，结束刷新
            case 299:
                gridView.onRefreshComplete();
                break;
            //延时发起搜索请求
            case 12:
                requestSearchResults();
                break;

            default:
                break;
            }

            return true;
        }
    };

    @SuppressWarnings("unchecked")
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        pageName = TAG;

        // Result code 1 with the launching intent is set up front, so whatever closes this page
        // returns that result.
        setResult(1, getIntent());

        //注册事件接收者
        EventBus.getDefault().register(this);

        // messageHandler is only assigned in initData, so the first search is scheduled (300 ms
        // later, as message 12) only if initData has already run.
        if (null != messageHandler) {

            messageHandler.sendEmptyMessageDelayed(12, 300);
        }
    }

    @Override
    protected final void initView() {

        noResultLayout = (LinearLayout) findViewById(R.id.layout_noresult);
        noResultLayout.setVisibility(View.GONE);
        backButton = (Button) findViewById(R.id.btn_back);
        searchEditText = (EditText) findViewById(R.id.et_search);
        remindText = (TextView) findViewById(R.id.search_remind);
        remindText.setVisibility(View.VISIBLE);
        // The field searchContent is read from the same extra in initData; this only fills the box
        // for display.
        searchEditText.setText(getIntent().getStringExtra("searchContent"));
        searchEditText.requestFocus();
        gridView = (PullToRefreshGridView) findViewById(R.id.search_refresh_gridView);
        // 搜索结果展示
        adapter = new SearchResultAdapter(getApplicationContext(), programList);
        gridView.setAdapter(adapter);
        adapter.listener = this;
    }

    @SuppressWarnings("unchecked")
    @Override
    protected final void initData() {

        app = ProApplication.getInstance();
        // The callback is shared with SafeHandler, which both posts and removes the messages used
        // in this class.
        messageHandler = new SafeHandler(handlerCallback);
        searchContent = getIntent().getStringExtra("searchContent");
        programList = new ArrayList<ProgramList>();
        IndexDB indexDB = new IndexDB(SearchSecondActivity.this);
        searchUrl = indexDB.getValue("searchUrl");
        // Passed on to SearchActivity and to the player, and its id and name become the parent of
        // any download.
        homeMenuData = (HomeMenuDatas) getIntent().getSerializableExtra("homeMenuData");
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_search_second;
    }

    @Override
    protected final void initListener() {
        super.initListener();
        backButton.setOnClickListener(this);
        searchEditText.setOnClickListener(this);
        gridView.setOnItemClickListener(this);
        gridView.setOnRefreshListener(this);
    }

    @SuppressWarnings("unchecked")
    private void requestSearchResults() {
        // Fixed sort value 1 and page size 20 are sent with every request.
        int sort = 1;
        int start = 0;
        // Start is the number of items already held plus loadedOffset; for example, with 40 items
        // loaded and offset 0 the next request asks for start=40, total=20.
        if (programList == null) {
            start = loadedOffset;
        } else {
            start = programList.size() + loadedOffset;
        }

        int total = 20;
        if (searchUrl != null && !TextUtils.isEmpty(searchUrl)) {

            // Positional format slots: 1 usertoken, 2 pid, 3 sorts, 4 start, 5 total; the fixed
            // flags isGetImgList=1 and type=AndroidMobile go with every call.
            String param = "usertoken=%1$s&pid=%2$s&sorts=%3$d&start=%4$d&total=%5$d&isGetImgList=1&type=AndroidMobile";
            String fullSearchUrl = CommonUtil.appendParam(searchUrl, param);

            IndexDB indexDB = new IndexDB(SearchSecondActivity.this);
            String pid = indexDB.getValue("FunctionPid");

            // A missing FunctionPid is sent as pid 0.
            if (pid == null) {
                pid = "0";
            }
            // Passing the literal "%s" as the first argument leaves a %s in the usertoken slot of
            // the URL, while pid, sort, start and total are written in as numbers; the result then
            // goes through CommonUtil.formatWithConfig.
            fullSearchUrl = String.format(fullSearchUrl, "%s", Integer.valueOf(pid), Integer.valueOf(sort), Integer.valueOf(start),
                    Integer.valueOf(total));
            fullSearchUrl = CommonUtil.formatWithConfig(fullSearchUrl);
            if (null != searchContent) {
                searchContent = searchContent.trim();
            }

            // The search text goes in the POST form body rather than the URL; the reply is read as
            // a raw String for JsonParser.
            new HttpRequest.Builder().url(fullSearchUrl).param("search", searchContent).build().postForm(String.class, new Listener() {

                @Override
                public final void onSuccess(Object object) {

                    String response = (String) object;
                    if (messageHandler != null) {

                        //刷新搜索列表
                        Message msg = messageHandler.handler.obtainMessage();
                        msg.what = 11;
                        msg.obj = response;
                        messageHandler.sendMessage(msg);
                    }
                }

                @Override
                public final void onError(Throwable error) {

                    // Errors are posted as message 11 with a null payload, so the handler ends the
                    // pull indicator and can show the no-result layout the same way as for an
                    // empty reply.
                    if (messageHandler != null) {

                        //刷新搜索列表
                        Message msg = messageHandler.handler.obtainMessage();
                        msg.what = 11;
                        msg.obj = null;
                        messageHandler.sendMessage(msg);
                    }

                }
            });
        }
    }

    @Override
    public void onClick(View view) {

        // Tapping the search box does not edit here; like back, it closes this page and opens
        // SearchActivity with homeMenuData.
        switch (view.getId()) {
        // 点击事件
        case R.id.btn_back:
        case R.id.et_search:
            finish();
            startSearchActivity();
            break;

        default:
            break;
        }

    }

    /**
     * Only homeMenuData is forwarded; the current search text is not passed to the new page.
     */
    private void startSearchActivity() {
        Intent intent = new Intent();
        intent.setClass(this, SearchActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("homeMenuData", homeMenuData);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is taken over; every other key goes to the superclass.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            startSearchActivity();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public final void onRefresh(PullToRefreshBase base) {

        // More pages are requested only while fewer than totalNum items are held, or while
        // totalNum is still 0 before the first result. Otherwise message 299 ends the pull
        // indicator after 500 ms.
        if (programList != null && (totalNum == 0 || programList.size() < totalNum)) {

            requestSearchResults();
        } else {
            messageHandler.sendEmptyMessageDelayed(299, 500);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Shows network_invalid and stops whenever NetworkUtils.isNetworkAvailable(this) returns false.
        if (!NetworkUtils.isNetworkAvailable(this)) {

            toast.show(R.string.network_invalid);
            return;
        }
        long curClickTime = System.currentTimeMillis();
        // Clicks less than 400 ms after the last accepted one are dropped; clicks at 1000 and 1300
        // ms keep only the first, while one at 1450 ms is accepted because 450 ≥ 400. The
        // timestamp moves only on accepted clicks.
        if (curClickTime - lastClickTime < 400) {
            //不额外处理，认为是重复点击
            return;
        } else {
            lastClickTime = curClickTime;
        }

        // Plays from the full result list, so the player's queue holds every playable result, not
        // just the tapped item.
        cachePlayList(programList, position);
    }

    // 缓存播放列表
    private void cachePlayList(List<ProgramList> playList, int position) {
        // An out-of-range position or a null list plays nothing.
        if (playList != null && playList.size() > position) {
            ProgramList initialProgram = playList.get(position);
            List<ProgramList> originDatas = new ArrayList<>();
            int newPos = 0;
            // Keeps only mediaType 1 items and finds the tapped item's index among them by id; for
            // [A(type 2), B(1), C(1)] with C tapped at position 2 the queue is [B, C] and newPos
            // is 1. If the tapped item is filtered out, newPos stays 0; with duplicate ids the
            // last match wins.
            for (int i = 0; i < playList.size(); i++) {
                ProgramList p = playList.get(i);
                if (p.getMediaType() == 1){
                    originDatas.add(p);
                    if (p.getId() == initialProgram.getId()) {
                        newPos = originDatas.size() - 1;
                    }
                }
            }
            // With no mediaType 1 item in the list nothing is played.
            if (originDatas.size() > 0) {
                super.playProgram(homeMenuData, null, originDatas, newPos, 0);
            }
        }
    }

    final void downloadSelectedProgram() {

        // Stops early when UsageLimitUtil.checkMobileNet returns false.
        if (!UsageLimitUtil.checkMobileNet(SearchSecondActivity.this)) {

            return;
        }
        if (selectedProgram == null) {

            return;
        }
        ProgramInfoData data = null;
        if (null != selectedProgram) {
            data = new ProgramInfoData();
            // homeMenuData must be non-null here, since its id and name become the parent of the
            // download record.
            data.setParentId(homeMenuData.getId());
            data.setParentName(homeMenuData.getName());
            data.setVideoId(selectedProgram.getId());
            data.setVideoName(selectedProgram.getName());
            data.setType(selectedProgram.getType());
            data.setMediaType(selectedProgram.getMediaType());
            data.setVideoImageUrl(selectedProgram.getImageUrl());
            data.setProgramListUrl(selectedProgram.getProgramListUrl());
            data.setDetailUrl(selectedProgram.getDetailUrl());
            data.setTerminalStateUrl(selectedProgram.getTerminalStateUrl());
            // Price fields come only from the first charge entry; with no entries they stay at
            // ProgramInfoData's defaults.
            if (selectedProgram.getCharge() != null && selectedProgram.getCharge().size() > 0) {
                data.setFree(selectedProgram.getCharge().get(0).getFree());
                data.setProductid(selectedProgram.getCharge().get(0).getProductid());
                data.setProductprice(selectedProgram.getCharge().get(0).getProductprice());
            }
            // For type 2 the compilation id is -1 with an empty name; any other type uses the
            // program itself as its compilation.
            if (selectedProgram.getType() == 2) {
                data.setCompilationId(-1);
                data.setCompilationName("");
            } else {
                data.setCompilationId(selectedProgram.getId());
                data.setCompilationName(selectedProgram.getName());
            }
            data.setCompilationImage(selectedProgram.getImageUrl());
        }

        if (data != null) {
            // free 3 and free 1 each stop the download with their own message; every other value,
            // including 2 set by a payment event, proceeds.
            if (data.getFree() == 3) {

                toast.show(R.string.listen_card_not_download);
                return;
            } else if (data.getFree() == 1) {

                toast.show(R.string.pay_download);
                return;
            } else {
                // 下载

                    String downloadFilePath = null;
                    // The database opened here is named AudioDownloads.
                    if (downloadDB == null) {
                        downloadDB = new DownloadDatabase(this, "AudioDownloads");
                    }
                    // Only mediaType 1 gets a file path, built as the external storage path plus
                    // /XiaoyuStoryApp/Download/ plus the cleaned name plus .mp3; a name like A/B
                    // becomes A_B.mp3. Other media types are stored with a null path.
                    if (data.getMediaType() == 1) {
                        downloadFilePath = CommonUtil.getExternalStoragePath() + "/XiaoyuStoryApp/Download/" + toFileName(data.getVideoName())
                                + ".mp3";
                    }

                    data.setFilePath(downloadFilePath);

                    // The download database is keyed by video id, so a program already recorded is
                    // not queued twice.
                    if (downloadDB.hasVideo(data.getVideoId())) {
                        toast.show(R.string.download_exist);
                        return;
                    } else {
                        // The success message is shown before the download request and the
                        // database insert below are made.
                        toast.show(R.string.download_success);// 下载成功
                    }

                    // 发断点下载请求
                    DownloadManager.startDownload(this, data);
                    // 插入列表
                    downloadDB.insertProgram(data);
                    // 标记正在下载的节目并刷新列表
                    adapter.selected = true;
                    // The adapter marks this id as downloading; only one selected id is held, so a
                    // new download replaces the previous mark.
                    adapter.selectedId = selectedProgram.getId();
                    adapter.notifyDataSetChanged();
                }

        }

    }

    /**
     * Replaces both slash kinds with underscores so the name cannot add folders to the path; a
     * null name is returned as null.
     */
    private static String toFileName(String name) {
        if (name == null) {
            return null;
        }
        return name.replace('/', '_').replace('\\', '_');
    }

    @Override
    public final void onItemClick2(ProgramList program, int position) {

        // Stored before the login check, so a failed check still leaves this program as the
        // selection.
        selectedProgram = program;

        if (!CommonUtil.checkNetworkAndLogin(context, SearchSecondActivity.this)) {

            return;
        }

        // Type 1 items are played from the full list; every other type goes to download.
        if (program.getType() == 1) {

            cachePlayList(programList, position);
        } else {
            // From Android M on, WRITE_EXTERNAL_STORAGE is requested at runtime before
            // downloading; earlier versions download directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                PermissionRequest request = PermissionRequest.create(SearchSecondActivity.this);
                // Cancelling the rationale dialog calls notifyDenied on the permission activity,
                // so onFailure below shows the failure message.
                request.rationaleHandler = new RationaleHandler() {
                    @Override
                    public void showRationale(final PermissionActivity activity) {
                        PermissionDialog permissionDialog = new PermissionDialog(activity);
                        permissionDialog.setFocus(PermissionDialog.FOCUS_DIR.FOCUS_YES);
                        permissionDialog.show();
                        permissionDialog.cancelCallback = new PermissionDialog.CancelCallback() {
                            @Override
                            public void onCancel() {
                                activity.notifyDenied();
                            }
                        };
                    }
                };
                request.addPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE).request(new PermissionResultCallback() {
                    @Override
                    public void onSuccess() {

                        //有权限
                        downloadSelectedProgram();
                    }

                    @Override
                    public void onFailure() {

                        //没有权限
                        toast.show(R.string.permission_message_permission_failed);
                    }
                });
            } else {
                //低版本无需动态申请权限
                downloadSelectedProgram();
            }

        }
    }

    //节目点赞、付费信息更新时引发
    public void onEventMainThread(ProgramInfoHolder progressHolder) {

        // Called by EventBus on the main thread because of the onEventMainThread name, so the
        // adapter can be updated here directly.
        if (null != progressHolder) {

            String action = progressHolder.eventType;

            // Switching on a String throws NullPointerException if eventType is null.
            switch (action) {
            case "updateLikeProgramInfo":
                ProgramInfoData programInfo0 = progressHolder.programInfo;
                // Only the first item with a matching id is updated, and the loop stops there.
                if (adapter != null && programList != null) {
                    for (int i = 0; i < programList.size(); i++) {
                        if (programList.get(i).getId() == programInfo0.getVideoId()) {
                            programList.get(i).setLikeCount(programInfo0.getLikeCount());
                            programList.get(i).setToggleLike(programInfo0.getToggleLike());
                            adapter.setItems(programList);
                            break;
                        }
                    }
                }
                break;
            case "updatePayProgramInfo":
                ProgramInfoData programInfo = progressHolder.programInfo;
                if (adapter != null && programList != null) {
                    for (int i = 0; i < programList.size(); i++) {
                        if (programList.get(i).getId() == programInfo.getVideoId()) {
                            // A payment event sets free to 2 on the first charge entry, which lets
                            // downloadSelectedProgram proceed; items without charge entries are
                            // left unchanged.
                            if (programList.get(i).getCharge() != null && programList.get(i).getCharge().size() > 0) {
                                programList.get(i).getCharge().get(0).setFree(2);
                                adapter.setItems(programList);
                            }
                            break;
                        }
                    }
                }
                break;

            default:

                return;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        //取消注册的事件接收者
        EventBus.getDefault().unregister(this);

        // Removing pending messages and then nulling the handler stops a delayed message 12 or 299
        // and late HTTP replies from reaching views after destruction.
        if (null != messageHandler) {

            //清除所有消息
            messageHandler.removeAllCallbacks();
            messageHandler = null;
        }

        // Cancels whatever RetrofitClient holds under this page's TAG.
        RetrofitClient.getInstance().cancel(TAG);

    }

    private boolean parseSearchResult(String response) {

        boolean haveSearchResult = false;

        // Returns true only for a parsed reply with return code 0 and at least one item; a null
        // result from JsonParser returns false.
        if (!StringUtil.isEmpty(response)) {

            ProgramDatas programDatas = JsonParser.parseProgramDatas(response);

            if (programDatas == null) {//json解析出错了
                return haveSearchResult;
            }

            if (null != programDatas && "0".equals(programDatas.getReturnCode())) {

                if (null != programDatas && null != programDatas.getList() && programDatas.getList().size() > 0) {

                    // Each page is appended rather than replacing the list, and totalNum is
                    // refreshed from every page.
                    totalNum = programDatas.getTotalNum();
                    for (int i = 0; i < programDatas.getList().size(); i++) {
                        programList.add(programDatas.getList().get(i));
                    }

                    // When the held count reaches totalNum, for example 20+20+5 items against a
                    // total of 45, all three pull labels switch to no_more_resource.
                    if (programList.size() == totalNum) {
                        gridView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.no_more_resource));
                        gridView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.no_more_resource));
                        gridView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.no_more_resource));
                    }

                    haveSearchResult = true;
                } else if (null != programDatas && null != programDatas.getList() && programDatas.getList().size() == 0) {
                    gridView.getLoadingLayoutProxy().setPullLabel(getResources().getString(R.string.no_more_resource));
                    gridView.getLoadingLayoutProxy().setRefreshingLabel(getResources().getString(R.string.no_more_resource));
                    gridView.getLoadingLayoutProxy().setReleaseLabel(getResources().getString(R.string.no_more_resource));
                }
            }
        }
        return haveSearchResult;
    }

    private void refreshAdapter() {

        // initView normally creates the adapter; the null branch builds one on the same list and
        // wires the item listener the same way.
        if (adapter == null) {
            adapter = new SearchResultAdapter(getApplicationContext(), programList);
            gridView.setAdapter(adapter);
            adapter.listener = this;
        } else {
            adapter.setItems(programList);
        }

    }
}
