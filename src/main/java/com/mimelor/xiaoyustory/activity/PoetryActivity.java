/*
 * Shows a paged list of programs for one category, fetched 30 at a time from the category's
 * program list URL, and links that list to the audio player service and the download manager.
 * Requests and their results pass through a SafeHandler: message 334 starts a request, 335 carries
 * a response body, 1 reports an error, and 2 ends a load-more when nothing is left. Parsed pages
 * are appended to programList, which the ProgramAdapter shares, and the LoadSir view switches
 * between success, empty and error. The activity binds AudioPlayerService, registers
 * replyMessenger with it and updates the row play marks on playback messages. A row tap copies a
 * play queue into ProApplication and opens AudioPlayerActivity, and a download tap goes through a
 * storage permission check before downloadProgram runs.
 */
package com.mimelor.xiaoyustory.activity;

import android.Manifest;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.commontool.permisssion.PermissionRequest;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.PreferenceUtil;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.ProApplication;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.adapter.ProgramAdapter;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.codec.ProgramInfoHolder;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.datas.Charge;
import com.mimelor.xiaoyustory.datas.HomeMenuDatas;
import com.mimelor.xiaoyustory.datas.ImageList;
import com.mimelor.xiaoyustory.datas.ProgramDatas;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.download.DownloadManager;
import com.mimelor.xiaoyustory.loadviewcallback.EmptyCallback;
import com.mimelor.xiaoyustory.loadviewcallback.ErrorCallback;
import com.mimelor.xiaoyustory.localdb.DownloadDatabase;
import com.mimelor.xiaoyustory.service.AudioPlayerService;
import com.mimelor.xiaoyustory.service.ServiceUtil;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.widget.RefreshRecycleView;
import com.mimelor.xiaoyustory.widget.ScrollLayout;
import com.mimelor.xiaoyustory.widget.VolumeView;
import com.handmark.pulltorefresh.library.PullToRefreshLayout;
import com.kingja.loadsir.core.LoadService;
import com.kingja.loadsir.core.LoadSir;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PoetryActivity extends BaseActivity implements View.OnClickListener, ProgramAdapter.OnProgramActionListener, ScrollLayout.OnGiveUpTouchEventListener, ScrollLayout.OnUpTouchCompleteListener, PullToRefreshLayout.OnRefreshListener{
    private static final String TAG = PoetryActivity.class.getSimpleName();
    private ProApplication application = null;
    private SafeHandler activityHandler = null;
    private Messenger serviceMessenger = null;
    private CategoryDatas categoryData = null;
    private HomeMenuDatas homeMenuData = null;
    private List<ProgramList> programList = null;
    private ImageView backView = null;
    private TextView titleView = null;
    private VolumeView volumeView = null;
    private ScrollLayout scrollLayout = null;
    private RelativeLayout topLayout = null;
    private Toolbar toolbar = null;
    private PullToRefreshLayout refreshLayout = null;
    private RefreshRecycleView recyclerView = null;
    private LinearLayout titleLayout = null;
    private TextView titleText = null;
    private TextView numText = null;
    /**
     * Package-visible so the permission result listener can clear its downloading mark after a
     * denial.
     */
    ProgramAdapter adapter = null;
    private LinearLayoutManager layoutManager = null;
    private DownloadDatabase downloadDb = null;
    /**
     * Row picked in onDownloadClick; downloadProgram reads it later, after the permission grant.
     */
    private ProgramList selectedProgram = null;
    /**
     * Time of the last accepted play tap, used for the 400 ms debounce in onPlayClick.
     */
    private long lastClickTime = 0;
    /**
     * Server-side total taken from the latest parsed page; onLoadMore compares it with
     * loadedCount.
     */
    private int totalCount = 0;
    /**
     * Sum of the sizes of all parsed pages, also used as the start offset of the next request.
     */
    private int loadedCount = 0;
    /**
     * Last playback state applied to the adapter; onBackPressed returns it as the playStatus
     * result.
     */
    private boolean playing = false;
    /**
     * Gate for onLoadMore: cleared when a request is issued and set again once its result or error
     * message is handled.
     */
    private boolean loadEnabled = false;
    /**
     * Holds the return value of bindService, so a second bind is skipped and onDestroy unbinds
     * only when a binding exists.
     */
    private boolean serviceBound = false;

    /**
     * Set once a row tap has opened the player; only then does onBackPressed hand the play queue
     * back.
     */
    private boolean hasStartedPlayer = false;

    /**
     * Package-visible because ReloadListener reads the current callback and switches it.
     */
    LoadService loadService = null;


    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            // After onDestroy has cleared activityHandler, any message still delivered is dropped
            // so no view is touched.
            if (activityHandler == null) {
                return true;
            }
            switch (msg.what) {
                case 334:
                    requestProgramList();
                    break;
                case 335:
                    // The load-more indicator is finished before parsing, whatever the outcome.
                    refreshLayout.loadMoreFinish(0);
                    final String programResult = (String) msg.obj;
                    boolean ok = false;
                    // A blank body, an unparsable one, a returnCode other than "0" or a missing
                    // list leaves ok false and appends nothing.
                    if (!StringUtil.isBlank(programResult)) {
                        ProgramDatas proBean = JsonParser.parseProgramDatas(programResult);
                        if (proBean != null && "0".equals(proBean.getReturnCode()) && proBean.getList() != null) {
                            // The total is overwritten by every page and shown in numText through
                            // the program_num format.
                            totalCount = proBean.getTotalNum();
                            numText.setText(String.format(getString(R.string.program_num), totalCount));

                            // For example, a first page of 30 items makes loadedCount 30, so the
                            // next request starts at 30.
                            loadedCount += proBean.getList().size();
                            if (programList == null) {
                                programList = new ArrayList<>();
                            }
                            final List<ProgramList> sets = proBean.getList();
                            for (int i = 0; i < sets.size(); i++) {
                                final ProgramList info = sets.get(i);
                                // The stored id of the last played item marks the matching row;
                                // with the default 0 only an item whose id is 0 is marked.
                                final int lastIndex = PreferenceUtil.getInt(context, "poetryLastPlayIndex", 0);
                                if (info.getId() == lastIndex) {
                                    info.setLastPlayIndex(true);
                                } else {
                                    info.setLastPlayIndex(false);
                                }
                                // Every item of the page gets program style 1 before it is
                                // appended.
                                info.setProgramStyle(1);
                            }
                            programList.addAll(sets);
                            ok = true;
                        }
                    }
                    if (ok) {
                        // The adapter is created on the first page that parses.
                        // registerWithService sends only when serviceMessenger is set, so if the
                        // service connected earlier, the reply messenger is registered again here.
                        if (adapter == null) {
                            adapter = new ProgramAdapter(PoetryActivity.this);
                            recyclerView.setAdapter(adapter);
                            adapter.listener = PoetryActivity.this;
                            registerWithService();
                        }
                        if (programList != null && programList.size() > 0) {
                            // The adapter gets this same list object, so later pages appended to
                            // programList reach it after notifyDataSetChanged.
                            adapter.programs = programList;
                            adapter.notifyDataSetChanged();
                        }
                    }
                    // Rows from earlier pages keep the success view even when this page failed;
                    // only a list with no rows shows the empty view.
                    if (programList != null && programList.size() > 0) {
                        loadService.showSuccess();
                    } else {
                        loadService.showCallback(EmptyCallback.class);
                    }
                    // Load-more is enabled again whether or not this page parsed.
                    loadEnabled = true;
                    break;
                // Posted by onLoadMore when loadedCount has reached totalCount, so no request is
                // made.
                case 2:
                    refreshLayout.loadMoreFinish(6);
                    break;
                // Network error: rows already shown stay visible; with none, the error view is
                // shown, which ReloadListener retries on a tap.
                case 1:
                    refreshLayout.loadMoreFinish(0);
                    loadEnabled = true;
                    if (programList != null && programList.size() > 0) {
                        loadService.showSuccess();
                    } else {
                        loadService.showCallback(ErrorCallback.class);
                    }
                    break;
            }
            return false;
        }
    };

    /**
     * A disconnect leaves serviceMessenger as it is.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override  
        public final void onServiceDisconnected(ComponentName name) {
        }  
          
        @Override  

        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is wrapped in a Messenger, then the reply messenger is registered at
            // once.
            serviceMessenger = new Messenger(service); 
            registerWithService();
        }  

    }; 
    
    /**
     * Built while the activity is constructed, so this Handler uses the main thread's looper; it
     * receives the messages the service sends to the registered reply messenger.
     */
    Messenger replyMessenger = new Messenger(new Handler(new Handler.Callback() {
        
        @Override
        public final boolean handleMessage(Message msg) {
            if (null == msg) {
                return true;
            }
            switch (msg.what) {
                // arg1 equal to 1 is treated as playing and any other value as stopped; nothing
                // changes when no current program can be resolved from the queue.
                case 113:
                    final int playbackState = msg.arg1;
                    final ProgramInfoData currProgramInfoData = getCurrentProgramInfo();
                    if (currProgramInfoData != null) {
                        if (playbackState == 1) {
                            volumeView.setPlaying(true);
                            updatePlayingState(true, currProgramInfoData);
                        } else {
                            volumeView.setPlaying(false);
                            updatePlayingState(false, currProgramInfoData);
                        }
                    }
                    break;
            }
            return false;
        }
    }));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = TAG;
        // Registration is needed for onEventMainThread to receive like updates; onDestroy
        // unregisters.
        EventBus.getDefault().register(this);
        // The first request is scheduled 300 ms later, and only if initView has already created
        // activityHandler.
        if (activityHandler != null) {
            activityHandler.sendEmptyMessageDelayed(334, 300L);
        }
        bindAudioService();
    }
    
    @Override
    protected final int getLayoutId() {
        return R.layout.activity_poetry;
    }
    
    @Override
    protected final void initView() {
        application = ProApplication.getInstance();
        layoutManager = new LinearLayoutManager(this);
        // The same database name is used when onDownloadClick re-creates it, so both refer to the
        // same download records.
        downloadDb = new DownloadDatabase(this, "AudioDownloads");
        activityHandler = new SafeHandler(handlerCallback);

        // Without a category, the title stays unset and requestProgramList issues no request.
        categoryData = (CategoryDatas) getIntent().getSerializableExtra("categoryDataIntent");
        homeMenuData = (HomeMenuDatas) getIntent().getSerializableExtra("homeMenuData");
        programList = new ArrayList<>();
    }
    
    @Override
    protected final void initData() {
        backView = (ImageView) findViewById(R.id.iv_back);
        titleView = (TextView) findViewById(R.id.tv_program_title);
        volumeView = (VolumeView) findViewById(R.id.volume_poetry);
        toolbar = (Toolbar) findViewById(R.id.toolbar_program);
        topLayout = (RelativeLayout) findViewById(R.id.top_title);
        scrollLayout = (ScrollLayout) findViewById(R.id.sticky_layout);
        scrollLayout.setOnGiveUpTouchEventListener(this);
        scrollLayout.setOnUpTouchCompleteListener(this);
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.poetry_pulltorefresh);
        recyclerView = (RefreshRecycleView) findViewById(R.id.ns_poetry);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setNestedScrollingEnabled(false);
        titleText = (TextView) findViewById(R.id.title_text);
        numText = (TextView) findViewById(R.id.num_text);
        titleLayout = (LinearLayout) findViewById(R.id.title_layout);

        // The top bar is padded by the status bar height so its content sits below the status bar.
        int statusHeight = CommonUtil.getStatusBarHeight(this);
        topLayout.setPadding(0, statusHeight, 0, 0);


        volumeView.setPlaying(false);
        setSupportActionBar(toolbar);
        if (categoryData != null) {
            titleView.setText(categoryData.getName());
            titleText.setText(categoryData.getName());
        }
        // The refresh layout is wrapped by LoadSir. Taps on its state views go to ReloadListener,
        // and the empty view's text is replaced by LoadFailTransport.
        loadService = LoadSir.getDefault().register(refreshLayout, new ReloadListener(this))
                .setCallBack(EmptyCallback.class, new LoadFailTransport(this));
    }
    
    @Override
    protected final void initListener() {
        backView.setOnClickListener(this);
        volumeView.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * Called from message 334 and from ReloadListener. The response arrives later as message 335,
     * or as message 1 on error.
     */
    public final void requestProgramList() {
    // Without a network a toast is shown and the load view ends; loadEnabled stays as it was.
    if (!NetworkUtils.isNetworkAvailable(this)) {
        toast.show(getResources().getString(R.string.network_invalid));
        refreshLayout.loadMoreFinish(0);
        return;
    }
        // If the category has no list URL, no request is made and load-more stays disabled.
        loadEnabled = false;
        if (categoryData != null && !StringUtil.isEmpty(categoryData.getProgramListUrl())) {
            // For example, after two full pages the request asks for start=60 and total=30.
            int startPosition = loadedCount;
            int pageCount = 30;
            // the user token placeholder is kept as "%s" here
            String url = String.format(CommonUtil.appendParam(categoryData.getProgramListUrl(),
                    "usertoken=%1$s&start=%2$d&total=%3$d&isGetImgList=1&type=AndroidMobile"), "%s", startPosition, pageCount);
            url = CommonUtil.formatWithConfig(url);
            // Any earlier request under the same tag is cancelled before this one is issued.
            RetrofitClient.getInstance().cancel("poetryTag");
            HttpRequest request = new HttpRequest.Builder().tag("poetryTag")
                    .url(url).build();
            request.get(String.class, new Listener() {
                @Override
                public final void onSuccess(Object response) {
                    String result = (String) response;
                    // A result that arrives after onDestroy finds activityHandler null and is
                    // dropped.
                    if (activityHandler != null) {
                        Message msg = activityHandler.handler.obtainMessage();
                        msg.what = 335;
                        msg.obj = result;
                        activityHandler.sendMessage(msg);
                    }
                }

                @Override
                public final void onError(Throwable throwable) {
                    super.onError(throwable);
                    if (activityHandler != null) {
                        Message msg = activityHandler.handler.obtainMessage();
                        msg.what = 1;
                        activityHandler.sendMessage(msg);
                    }
                }
            });
        }
    }

    /**
     * bindService's result is stored, so a failed bind leaves serviceBound false and a later call
     * tries again.
     */
    private void bindAudioService() {
        if (!serviceBound) {
            Intent intent = new Intent(this, AudioPlayerService.class);
            serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Runs after the storage permission is granted, or directly on versions below M. It works on
     * selectedProgram, and only for the "aixuegushi" category is a fallback image taken: the first
     * category image of type 0.
     */
    final void downloadProgram() {
        final String menuCode = categoryData.getCode();
        String defaultImg = null;
        if ("aixuegushi".equals(menuCode)) {
            final List<ImageList> imageSets = categoryData.getImageList();
            if (imageSets != null && imageSets.size() > 0) {
                for (int i = 0; i < imageSets.size(); i++) {
                    if (imageSets.get(i) != null && imageSets.get(i).getType() == 0) {
                        defaultImg = imageSets.get(i).getFileurl();
                        break;
                    }
                }
            }
        }
        final ProgramInfoData programInfoData = buildProgramInfo(homeMenuData, selectedProgram, menuCode, defaultImg);
        // Nothing is saved when selectedProgram or homeMenuData is missing.
        if (programInfoData == null) {
            return;
        }
        // For example, a video named Spring is stored as <external
        // storage>/XiaoyuStoryApp/Download/Spring.mp3.
        programInfoData.setFilePath(CommonUtil.getExternalStoragePath() + "/XiaoyuStoryApp/Download/" + programInfoData.getVideoName() + ".mp3");
        // The record is written before the download starts, so hasVideo in onDownloadClick already
        // reports it as existing.
        downloadDb.insertProgram(programInfoData);
        toast.show(R.string.download_success);
        DownloadManager.startDownload(context, programInfoData);
    }

    /**
     * Converts one list row into a ProgramInfoData, or returns null when the row or homeMenuData
     * is missing. Type 1 fills both the compilation and the video fields from the row. Type 2
     * fills only the video fields, and any other type fills neither.
     */
    private static ProgramInfoData buildProgramInfo(HomeMenuDatas homeMenuData,
                                                    ProgramList programList, final String menuCode, final String defaultImg) {
        if (programList == null || homeMenuData == null) {
            return null;
        }
        final ProgramInfoData programInfoData = new ProgramInfoData();
        programInfoData.setParentId(homeMenuData.getId());
        programInfoData.setParentName(homeMenuData.getName());
        programInfoData.setParentImageUrl(null);
        if (programList.getType() == 1) {
            programInfoData.setCompilationId(programList.getId());
            programInfoData.setCompilationName(programList.getName());
            programInfoData.setCompilationImage(programList.getImageUrl());
            programInfoData.setVideoId(programList.getId());
            programInfoData.setVideoName(programList.getName());
            programInfoData.setVideoImageUrl(programList.getImageUrl());
        } else if (programList.getType() == 2) {
            programInfoData.setCompilationId(0);
            programInfoData.setCompilationName(null);
            programInfoData.setCompilationImage(null);
            programInfoData.setVideoId(programList.getId());
            programInfoData.setVideoName(programList.getName());
            programInfoData.setVideoImageUrl(programList.getImageUrl());
            // For a blank image or one ending in the server's default.jpg path, "aixuegushi" rows
            // use the category's fallback image, which may itself be null.
            if ((StringUtil.isBlank(programList.getImageUrl()) || programList.getImageUrl().endsWith("/epgserver/images/default.jpg")) && "aixuegushi".equals(menuCode)) {
                programInfoData.setVideoImageUrl(defaultImg);
            }
            programInfoData.setProgramStyle(programList.getProgramStyle());
        }
        // The first image of type 4 becomes the recommend image; a non-empty list without one sets
        // it to null.
        final List<ImageList> iamgeSets = programList.getImageList();
        if (iamgeSets != null && iamgeSets.size() > 0) {
            String recommendImageUrl = null;
            for (int i = 0; i < iamgeSets.size(); i++) {
                if (iamgeSets.get(i) != null && iamgeSets.get(i).getType() == 4) {
                    recommendImageUrl = iamgeSets.get(i).getFileurl();
                    break;
                }
            }
            programInfoData.setRecommendImgUrl(recommendImageUrl);
        }

        // Only the first charge entry is copied.
        if (programList.getCharge() != null && programList.getCharge().size() > 0) {
            programInfoData.setFree(programList.getCharge().get(0).getFree());
            programInfoData.setProductid(programList.getCharge().get(0).getProductid());
            programInfoData.setProductprice(programList.getCharge().get(0).getProductprice());
        }
        programInfoData.setParentIsSeries(0);
        programInfoData.setType(programList.getType());
        programInfoData.setMediaType(programList.getMediaType());
        programInfoData.setProgramListUrl(programList.getProgramListUrl());
        programInfoData.setDetailUrl(programList.getDetailUrl());
        programInfoData.setTerminalStateUrl(programList.getTerminalStateUrl());
        programInfoData.setDuration(programList.getDuration());
        programInfoData.setPlayCount(programList.getPlaycount());
        programInfoData.setLikeCount(programList.getLikeCount());
        programInfoData.setToggleLike(programList.getToggleLike());

        return programInfoData;
    }

    /**
     * Sends message 156 with replyTo set to replyMessenger. It does nothing before the service is
     * connected, and a RemoteException is only printed.
     */
    private void registerWithService() {
        if (serviceMessenger != null) {
            Message msg = Message.obtain();
            msg.replyTo = replyMessenger;
            msg.what = 156;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();

        } else if (id == R.id.volume_poetry) {
            // The player opens only when ProApplication already holds a play queue.
            if (application.getProgramList() == null || application.getProgramList().size() <= 0) {
                toast.show(getResources().getString(R.string.empty_playlist));
                return;
            }
            Intent intent = new Intent(PoetryActivity.this, AudioPlayerActivity.class);
            // enterToPley is true exactly when AudioPlayerService is running.
            final boolean isPlay = ServiceUtil.isServiceRunning(this, AudioPlayerService.class.getName());
            if (!isPlay) {
                intent.putExtra("enterToPley", false);
            } else {
                intent.putExtra("enterToPley", true);
            }
            intent.putExtra("isShowPayLayoutKey", true);
            bindAudioService();
            EventBus.getDefault().post(new ProgramInfoHolder("startAudioPlayerService"));
            startActivity(intent);
        }
    }

    /**
     * Collapsed header: the toolbar title is shown and the large title block is hidden; onExpand
     * reverses this.
     */
    @Override
    public final void onCollapse() {
        titleView.setVisibility(View.VISIBLE);
        titleLayout.setVisibility(View.GONE);
    }

    @Override
    public final void onExpand() {
        titleView.setVisibility(View.INVISIBLE);
        titleLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Checks run in order: network and login, network again, charge, existing download, then
     * permission. A failure at any step stops the download.
     */
    @Override
    public final void onDownloadClick(ProgramList programInfoData) {
        if (!CommonUtil.checkNetworkAndLogin(this, this)) {
            return;
        }
        final boolean netLinked = NetworkUtils.isNetworkAvailable(this);
        if (!netLinked) {
            return;
        }

        final List<Charge> charges = programInfoData.getCharge();
        boolean canDownload = true;
        if (charges != null && charges.size() > 0) {
            final Charge charge = charges.get(0);
            // A first charge with free equal to 1 or 3 blocks the download with the pay_download
            // toast; other values, or no charges, allow it.
            if (charge.getFree() == 1 || charge.getFree() == 3) {
                toast.show(R.string.pay_download);
                canDownload = false;
            }
        }
        if (canDownload) {
            if (downloadDb == null) {
                downloadDb = new DownloadDatabase(this, "AudioDownloads");
            }
            final boolean exist = downloadDb.hasVideo(programInfoData.getId());
            if (exist) {
                toast.show(R.string.download_exist);
                return;
            }
            // The row is marked as downloading before the permission result is known; on a denial,
            // PermissionResultListener clears the mark.
            selectedProgram = programInfoData;
            int parentId = selectedProgram.getId();
            adapter.downloading = true;
            adapter.downloadingId = parentId;
            adapter.notifyDataSetChanged();
            // From API 23 the runtime storage permission is requested first, and
            // PermissionResultListener continues on the result.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // 权限请求，每次都要请求权限
                PermissionRequest request = PermissionRequest.with(this);
                request.rationaleListener = new PermissionRequestListener(this);
                request.permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .request(new PermissionResultListener(this));
            } else {
                downloadProgram();
            }
        }
    }

    /**
     * For example, taps at 1000 ms and 1300 ms: the second is ignored because it came less than
     * 400 ms after the first. Only rows with media type 1 and type 2 open the player; other rows
     * do nothing.
     */
    @Override
    public final void onPlayClick(int index) {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastClickTime < 400) {
            return;
        }
        lastClickTime = currentTime;
        final HomeMenuDatas homeMenuData = this.homeMenuData;
        final CategoryDatas categoryData = this.categoryData;
        final List<ProgramList> programList = this.programList;
        if (homeMenuData == null || programList == null) {
            return;
        }
        final Intent intent = new Intent();
        final Bundle bundle = new Bundle();
        // index is taken as a position in programList, which is also the list the adapter shows.
        final ProgramList programInfoData = programList.get(index);
        if (programInfoData.getMediaType() == 1 && programInfoData.getType() == 2) {
            application.currentProgram = null;
            final boolean isPlay = ServiceUtil.isServiceRunning(this, AudioPlayerService.class.getName());
            if (isPlay) {
                ProgramInfoData playingData = getCurrentProgramInfo();
                // enterToPley is true only when the service is running and already playing this
                // row's id.
                if (playingData != null && programInfoData.getId() == playingData.getVideoId()) {
                    bundle.putBoolean("enterToPley", true);
                } else {
                    bundle.putBoolean("enterToPley", false);
                }
            } else {
                bundle.putBoolean("enterToPley", false);
            }
            bindAudioService();
            EventBus.getDefault().post(new ProgramInfoHolder("startAudioPlayerService"));
            int startPosition = buildPlayQueue(homeMenuData, programList, programInfoData, index);
            bundle.putSerializable("categoryKey", categoryData);
            bundle.putInt("groupTotalNumKey", totalCount);
            // With a -1 queue result no activity starts and hasStartedPlayer stays unchanged.
            if (startPosition != -1) {
                bundle.putInt("startRequestPositionKey", startPosition);
                intent.setClass(this, AudioPlayerActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);

                hasStartedPlayer = true;
            }
        }
    }

    /**
     * For example, with totalCount 75 and loadedCount 60 a new page is requested; with 75 and 75,
     * message 2 is posted 200 ms later.
     */
    @Override
    public final void onLoadMore() {
        if (!loadEnabled) {
            return;
        }
        if (activityHandler != null) {
            if (totalCount > loadedCount) {
                activityHandler.sendEmptyMessage(334);
            } else {
                activityHandler.sendEmptyMessageDelayed(2, 200L);
            }
        }
    }

    @Override
    public final boolean canGiveUpTouch() {
        // The list can give up the touch only when its first item is at position 0 with its top
        // exactly at the top edge.
        if (recyclerView.getChildAt(0) != null) {
            return layoutManager.findFirstVisibleItemPosition() == 0 && recyclerView.getChildAt(0).getTop() == 0;
        }
        // With no child view laid out, the answer depends only on whether programList is null.
        return programList == null;
    }

    /**
     * Copies a window of media-type-1 rows around the tapped row into ProApplication as the play
     * queue. It returns -1 when the row is not in the list or the index is out of range.
     */
    private int buildPlayQueue(HomeMenuDatas homeMenuData, List<ProgramList> data, ProgramList parentInfo, int group) {
        if (data == null || data.size() <= group || !data.contains(parentInfo)) {
            return -1;
        }
        final String menuCode = categoryData.getCode();
        String defaultImg = null;
        if ("aixuegushi".equals(menuCode)) {
            final List<ImageList> imageSets = categoryData.getImageList();
            if (imageSets != null && imageSets.size() > 0) {
                for (int i = 0; i < imageSets.size(); i++) {
                    if (imageSets.get(i) != null && imageSets.get(i).getType() == 0) {
                        defaultImg = imageSets.get(i).getFileurl();
                        break;
                    }
                }
            }
        }
        List<ProgramInfoData> datas = null;
        int selectIndex = -1;
        final int radix = 30;
        datas = new ArrayList<>();

        // Walks backward from the tapped row, inserting at the front, until 30 entries are held;
        // size then counts the tapped row and those collected before it.
        for (int i = group; i >= 0; i--) {
            ProgramInfoData programInfoData = buildProgramInfo(homeMenuData, data.get(i), menuCode, defaultImg);
            if (programInfoData != null && programInfoData.getMediaType() == 1) {
                datas.add(0, programInfoData);
            }
            if (datas.size() == radix) {
                break;
            }
        }
        int size = datas.size();
        // Walks forward from the next row and adds up to 30 more entries.
        for (int i = group + 1; i < data.size(); i++) {
            ProgramInfoData programInfoData = buildProgramInfo(homeMenuData, data.get(i), menuCode, defaultImg);
            if (programInfoData != null && programInfoData.getMediaType() == 1) {
                datas.add(programInfoData);
                if (datas.size() == radix + size) {
                    break;
                }
            }
        }
            if (datas.size() > 0) {
                // For example, with 50 audio rows and group 10: the backward walk takes rows 10 to
                // 0 (size 11), the forward walk takes rows 11 to 40, the queue holds 41, the
                // result is 41 + 10 - 11 + 1 = 41 and selectedIndex is 10.
                selectIndex = datas.size() + group - size + 1;
                application.selectedIndex = size - 1;
                // pageIndex is set equal to selectedIndex; getCurrentProgramInfo uses it only for
                // type 1 entries.
                application.pageIndex = application.selectedIndex;
                application.programList = datas;
                // The cached detail map is dropped once it holds more than 100 entries.
                if (application.getProgramMap() != null && application.getProgramMap().size() > 100) {
                    application.programMap = null;
                }
            }
        return selectIndex;
    }

    /**
     * Resolves the current item from ProApplication. A type 1 queue entry is looked up in the
     * program map by its video id, and pageIndex picks the item in that group. Any other entry is
     * returned as it is. The result is null when an index is out of range or the map has no entry.
     */
    public static ProgramInfoData getCurrentProgramInfo() {
        ProApplication mApplication = ProApplication.getInstance();
        final int currentIndex = mApplication.selectedIndex;
        final int currentGroup = mApplication.pageIndex;
        final List<ProgramInfoData> playList = mApplication.getProgramList();
        ProgramInfoData res = null;
        if (playList != null && playList.size() > currentIndex) {
            if (playList.get(currentIndex).getType() == 1) {
                Map<Integer, List<ProgramInfoData>> playDetails = mApplication.getProgramMap();
                if (playDetails != null && playDetails.containsKey(playList.get(currentIndex).getVideoId())) {
                    List<ProgramInfoData> groupData = playDetails.get(playList.get(currentIndex).getVideoId());
                    if (groupData != null && groupData.size() > currentGroup) {
                        res = groupData.get(currentGroup);
                    }
                }
            } else {
                res = playList.get(currentIndex);
            }
        }

        return res;
    }

    /**
     * Does nothing until the adapter exists; a null program clears the playing mark by passing id
     * 0 with false.
     */
    public final void updatePlayingState(boolean isPlay, ProgramInfoData currProgramInfoData) {
        if (adapter == null) {
            return;
        }
        if (currProgramInfoData != null) {
            playing = isPlay;
            adapter.setPlayingState(currProgramInfoData.getVideoId(), isPlay);
            adapter.notifyDataSetChanged();
        } else {
            playing = false;
            adapter.setPlayingState(0, false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * EventBus calls this on the main thread. Only "updateLikeProgramInfo" is handled: the first
     * row whose id matches gets the new like count and like toggle, then the method returns.
     */
    public void onEventMainThread(ProgramInfoHolder eventBean) {
        if (eventBean != null) {
            switch (eventBean.eventType) {
                case "updateLikeProgramInfo":
                    final ProgramInfoData programInfoData = eventBean.programInfo;
                    if (adapter != null && programList != null) {
                        for (int i = 0; i < programList.size(); i++) {
                            if (programList.get(i).getId() == programInfoData.getVideoId()) {
                                programList.get(i).setLikeCount(programInfoData.getLikeCount());
                                programList.get(i).setToggleLike(programInfoData.getToggleLike());
                                adapter.notifyDataSetChanged();
                                return;
                            }
                        }
                    }
                    break;
            }
        }
    }


    @Override
    public void onBackPressed() {
        // Only after the player was opened from here is the queue converted back to list items. It
        // is handed over through AppConfig, with the last playing state as the result.
        if (hasStartedPlayer) {
            final List<ProgramInfoData> playList = ProApplication.getInstance().getProgramList();
            List<ProgramList> sets = new ArrayList<>();
            // With an empty or null queue, AppConfig is left unchanged but the result is still
            // set.
            if (playList != null && playList.size() > 0) {
                for (int i = 0; i < playList.size(); i++) {
                    ProgramInfoData source = playList.get(i);
                    // 转化类型
                    ProgramList programList = null;
                    if (source != null) {
                        programList = new ProgramList();
                        programList.setId(source.getVideoId());
                        programList.setName(source.getVideoName());
                        programList.setImageUrl(source.getVideoImageUrl());
                        programList.setProgramStyle(source.getProgramStyle());

                        // Each converted item gets a single charge entry built from the queue
                        // item's free, product id and price.
                        Charge charge = new Charge();
                        charge.setFree(source.getFree());
                        charge.setProductid(source.getProductid());
                        charge.setProductprice(source.getProductprice());
                        List<Charge> charges = new ArrayList<>();
                        charges.add(charge);
                        programList.setCharge(charges);

                        programList.setType(source.getType());
                        programList.setMediaType(source.getMediaType());
                        programList.setProgramListUrl(source.getProgramListUrl());
                        programList.setDetailUrl(source.getDetailUrl());
                        programList.setTerminalStateUrl(source.getTerminalStateUrl());
                        programList.setDuration(source.getDuration());
                        programList.setPlaycount(source.getPlayCount());
                        programList.setLikeCount(source.getLikeCount());
                        programList.setToggleLike(source.getToggleLike());
                    }
                    if (programList != null) {
                        sets.add(programList);
                    }

                }
                // Replaces any list AppConfig held before.
                AppConfig.getInstance().playProgramList = sets;
            }
            Intent intent = new Intent();
            intent.putExtra("playStatus", playing);
            setResult(RESULT_OK, intent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // The service is sent message 152 with arg1 10 if it is connected.
        super.onDestroy();
        if (serviceMessenger != null) {
            Message msg = Message.obtain();
            msg.what = 152;
            msg.arg1 = 10;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) { }
        }
        if (activityHandler != null) {
            // Clearing activityHandler also makes late network results and delayed 334 or 2
            // messages do nothing.
            activityHandler.removeAllCallbacks();
            activityHandler = null;
        }
        if (volumeView != null) {
            volumeView.release();
        }

        // Unbinds whenever this activity holds a binding.
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        // Cancels any request still in flight under this page's tag.
        RetrofitClient.getInstance().cancel("poetryTag");
        EventBus.getDefault().unregister(this);
    }
}
