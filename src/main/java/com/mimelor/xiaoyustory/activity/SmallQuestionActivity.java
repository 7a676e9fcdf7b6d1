/*
 * Shows a paged list of short audio programs grouped under date header rows, and starts playback
 * or download from it. A list request goes out through HttpRequest, comes back through
 * listListener as handler message 330 (or 1 on error), and uiCallback merges it into questionList
 * before handing that list to SmallQuestionAdapter. The activity binds AudioPlayerService,
 * registers replyMessenger with message 151, and uses the 113 replies to update the volume icon
 * and the playing row. A tap on an item writes a playlist window into the shared ProApplication
 * queue and opens AudioPlayerActivity. A download tap checks network, login, charge and storage
 * permission, then records the program in DownloadDatabase and starts DownloadManager.
 */
package com.mimelor.xiaoyustory.activity;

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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.commontool.permisssion.PermissionActivity;
import com.common.commontool.permisssion.PermissionDialog;
import com.common.commontool.permisssion.PermissionRequest;
import com.common.commontool.permisssion.PermissionResultCallback;
import com.common.commontool.permisssion.RationaleHandler;
import com.common.commontool.util.TimeUtil;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.ProApplication;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.adapter.SmallQuestionAdapter;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.codec.ProgramInfoHolder;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.datas.Charge;
import com.mimelor.xiaoyustory.datas.HomeMenuDatas;
import com.mimelor.xiaoyustory.datas.ImageList;
import com.mimelor.xiaoyustory.datas.ProgramDatas;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.datas.SmallQuestionData;
import com.mimelor.xiaoyustory.download.DownloadManager;
import com.mimelor.xiaoyustory.loadviewcallback.EmptyCallback;
import com.mimelor.xiaoyustory.loadviewcallback.ErrorCallback;
import com.mimelor.xiaoyustory.loadviewcallback.LoadingCallback;
import com.mimelor.xiaoyustory.localdb.DownloadDatabase;
import com.mimelor.xiaoyustory.message.MessageActionCallback;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.service.AudioPlayerService;
import com.mimelor.xiaoyustory.service.ServiceUtil;
import com.mimelor.xiaoyustory.util.AppHelper;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.util.UsageLimitUtil;
import com.mimelor.xiaoyustory.widget.RefreshRecycleView;
import com.mimelor.xiaoyustory.widget.ScrollLayout;
import com.mimelor.xiaoyustory.widget.VolumeView;
import com.handmark.pulltorefresh.library.PullToRefreshLayout;
import com.kingja.loadsir.callback.Callback;
import com.kingja.loadsir.core.LoadService;
import com.kingja.loadsir.core.LoadSir;
import com.kingja.loadsir.core.Transport;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 小问号页面
 */
public class SmallQuestionActivity extends BaseActivity implements View.OnClickListener, SmallQuestionAdapter.OnItemActionListener, ScrollLayout.OnGiveUpTouchEventListener, ScrollLayout.OnUpTouchCompleteListener, PullToRefreshLayout.OnRefreshListener {
    /**
     * Also assigned to the inherited pageName field in onCreate, so the same string names this
     * page there.
     */
    private static final String TAG = "SmallQuestionActivity";
    /**
     * Shared application object whose play queue fields (programList, pageIndex, selectedIndex,
     * programMap) are written by buildPlaylist and read by getCurrentProgram.
     */
    private ProApplication app = null;
    /**
     * Created in initView around uiCallback and set to null in onDestroy; every sender checks it
     * for null, so callbacks after destruction post nothing.
     */
    private SafeHandler uiHandler = null;
    /**
     * Stays null until the bind connects, so sendRegisterMessage and onDestroy send nothing before
     * that.
     */
    private Messenger serviceMessenger = null; // 连接音频播放服务的 Messenger
    // 页面内容数据
    private CategoryDatas categoryData = null; // 页面信息
    private HomeMenuDatas homeMenu = null; // 首页一级菜单
    /**
     * Mixed display list of date header rows and program rows in on-screen order; the adapter is
     * given this same list object, so rows added here appear after notifyDataSetChanged.
     */
    private List<SmallQuestionData> questionList = null; // 所有小问号数据
    // 页面 UI
    private ImageView backButton = null; // 返回
    private TextView titleText = null; // 页面标题
    private VolumeView volumeView = null; // 播放状态
    private ScrollLayout stickyLayout = null;
    private RelativeLayout topTitleLayout = null;
    private Toolbar toolbar = null;
    private PullToRefreshLayout refreshLayout = null; // 下拉刷新控件
    private RefreshRecycleView recyclerView = null; // 小问号列表控件
    private SmallQuestionAdapter adapter = null; // 小问号适配器
    private LinearLayoutManager layoutManager = null;
    // 下载
    private DownloadDatabase downloadDb = null;
    /**
     * Program picked in onDownloadClick, kept in a field so startDownload can still reach it when
     * the permission result arrives later.
     */
    private ProgramList pendingProgram = null;

    // 其它
    private long lastClickTime = 0; // 防止快速双击
    /**
     * Server-reported total, overwritten by every successful page; onLoadMore compares it with
     * loadedCount.
     */
    private int totalNum = 0; // 总数
    /**
     * Sum of list sizes received so far, used as the start offset of the next page request.
     */
    private int loadedCount = 0; // 已经请求的数量
    /**
     * Running number given only to program rows, never to header rows; it restarts at 0 when the
     * list is empty and buildPlaylist reads it back through getNumber.
     */
    private int itemCounter = 0; // 所有 item 的独立计次器
    /**
     * Last play state passed to updatePlayingState; cleared when there is no current program.
     */
    private boolean playing = false;
    /**
     * Set to false while a page request is pending and back to true after success or failure, so
     * onLoadMore cannot start overlapping requests; it also starts false, so pulling before the
     * first response does nothing.
     */
    private boolean canRefresh = false; // 是否可上拉加载
    /**
     * Result of bindService; prevents binding twice and decides whether onDestroy unbinds.
     */
    private boolean serviceBound = false;

    /**
     * LoadSir wrapper around refreshLayout that switches between the loading, error, empty and
     * content views.
     */
    LoadService loadService = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The first page is requested 300 ms later through message 329, and only if uiHandler
        // already exists at this point.
        super.onCreate(savedInstanceState);
        pageName = TAG;
        if (uiHandler != null) {
            uiHandler.sendEmptyMessageDelayed(329, 300); // 请求小问号数据
        }
        // Binding early lets play-state replies arrive before the user opens anything.
        bindPlayerService(); // 绑定播放服务
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_small_question;
    }

    @Override
    protected void initView() {
        // 成员初始化
        app = ProApplication.getInstance();
        layoutManager = new LinearLayoutManager(this);
        // The same database name is used again in onDownloadClick if this field is ever null.
        downloadDb = new DownloadDatabase(this, "AudioDownloads");
        // Messages 1, 329, 330 and 331 posted through this handler are dispatched to uiCallback.
        uiHandler = new SafeHandler(uiCallback);
        // May be null when the intent lacks the extra; loadPrograms then sends no request and the
        // title keeps its layout text.
        categoryData = (CategoryDatas) getIntent().getSerializableExtra("categoryDataIntent");
        // When null, onItemClick does nothing and convertToProgramInfo returns null, which ends
        // startDownload early.
        homeMenu = (HomeMenuDatas) getIntent().getSerializableExtra("homeMenuData");
        questionList = new ArrayList<>();
    }

    @Override
    protected void initData() {
        // 页面 UI
        backButton = (ImageView) findViewById(R.id.iv_back);
        titleText = (TextView) findViewById(R.id.tv_question_title);
        volumeView = (VolumeView) findViewById(R.id.volume_small_question);
        toolbar = (Toolbar) findViewById(R.id.toolbar_question);
        topTitleLayout = (RelativeLayout) findViewById(R.id.top_title);
        stickyLayout = (ScrollLayout) findViewById(R.id.sticky_layout);
        stickyLayout.setOnGiveUpTouchEventListener(this);
        stickyLayout.setOnUpTouchCompleteListener(this);
        refreshLayout = (PullToRefreshLayout) findViewById(R.id.question_pulltorefresh);
        recyclerView = (RefreshRecycleView) findViewById(R.id.ns_question);
        recyclerView.setLayoutManager(layoutManager);
        // Nested scrolling is off; the header's collapse and expand are driven by ScrollLayout
        // through the canGiveUpTouch callback instead.
        recyclerView.setNestedScrollingEnabled(false);
        // 适配状态栏高度
        int statusBarHeight = CommonUtil.getStatusBarHeight(this);
        // Top padding equal to the status bar height keeps the title bar content below the system
        // status bar.
        topTitleLayout.setPadding(0, statusBarHeight, 0, 0);
        volumeView.setPlaying(false);

        setSupportActionBar(toolbar);
        if (categoryData != null) {
            // Without category data the title keeps whatever text the layout sets.
            titleText.setText(categoryData.getName());
        }
        // A tap on the error view shows the loading view and requests again; taps in any other
        // state are ignored because of the ErrorCallback check.
        loadService = LoadSir.getDefault().register(refreshLayout, new Callback.OnReloadListener() {
            @Override
            public void onReload(View v) {
                if (ErrorCallback.class.equals(loadService.getCurrentCallback())) {
                    loadService.showCallback(LoadingCallback.class);
                    loadPrograms();
                }
            }
        }).setCallBack(EmptyCallback.class, new Transport() {
            @Override
            public void order(Context context, View view) {
                TextView errorTextView = (TextView) view.findViewById(R.id.tv_empty);
                // The empty view reuses the load_fail string, so an empty result reads the same as
                // a failed one.
                errorTextView.setText(R.string.load_fail);
            }
        });
    }

    @Override
    protected void initListener() {
        // Both clicks go to onClick, and pull-up load-more goes to onLoadMore.
        backButton.setOnClickListener(this);
        volumeView.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * 绑定播放服务
     */
    private void bindPlayerService() {
        // bindService returning false leaves serviceBound false, so the later calls from onClick
        // and onItemClick try again.
        if (!serviceBound) {
            Intent intent = new Intent(this, AudioPlayerService.class);
            serviceBound = bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * 加载小问号数据
     */
    public void loadPrograms() {
        // Without network the pending load-more spinner is stopped and canRefresh is left as it
        // was, so the user can pull again.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast.show(getResources().getString(R.string.network_invalid));
            refreshLayout.loadMoreFinish(0); // 上拉加载结束
            return; // 没有网络连接则返回不请求
        }
        // Reset to true only in the handler for message 1 or 330.
        canRefresh = false;
        if (categoryData != null) {
            // With no list URL nothing is requested and canRefresh stays false. Otherwise the URL
            // gets start=loadedCount and total=30 appended, so after two pages of 30 the next
            // request starts at 60.
            if (!StringUtil.isEmpty(categoryData.getProgramListUrl())) {
                // 用户令牌暂保留 %s 占位符
                String listApi = CommonUtil.formatWithConfig(String.format(
                        CommonUtil.appendParam(categoryData.getProgramListUrl(), "usertoken=%1$s&start=%2$d&total=%3$d&isGetImgList=1&type=AndroidMobile"),
                        "%s", loadedCount, 30));
                // Cancelling by tag keeps at most one list request alive, so an older page cannot
                // arrive after a newer request.
                RetrofitClient.getInstance().cancel("smallQuestion"); // 先取消一次列表的请求
                HttpRequest request = new HttpRequest.Builder().tag("smallQuestion").url(listApi).build();
                // The response string reaches listListener, which turns it into handler message
                // 330, or message 1 on error.
                request.get(String.class, listListener);
            }
        }
    }

    /**
     * 服务绑定监听
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is wrapped so messages can be sent to the service, and registration
            // follows at once.
            serviceMessenger = new Messenger(service);
            sendRegisterMessage();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    /**
     * 发送状态同步请求消息
     */
    private void sendRegisterMessage() {
        // replyTo carries replyMessenger, so answers reach its handler, where message 113 carries
        // the play state. It is also called again when the adapter is first created, because
        // updatePlayingState ignores states that arrive while the adapter is null.
        if (serviceMessenger != null) {
            Message msg = Message.obtain();
            msg.replyTo = replyMessenger;
            msg.what = 151;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 响应 View 点击事件
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back: // 返回
                finish();
                break;
            case R.id.volume_small_question: // 播放状态
                // The player page opens only when the shared queue already holds programs, for
                // example one built by an earlier item tap.
                if (app.getProgramList() != null && app.getProgramList().size() > 0) {
                    Intent intent = new Intent(this, AudioPlayerActivity.class);
                    // 如果播放服务没有开启过则进入播放页后不直接播放
                    if (!ServiceUtil.isServiceRunning(this, "com.mimelor.xiaoyustory.service.AudioPlayerService")) {
                        intent.putExtra("enterToPley", false);
                    } else {
                        intent.putExtra("enterToPley", true);
                    }
                    // Unlike onItemClick, this path always sends isShowPayLayoutKey as true.
                    intent.putExtra("isShowPayLayoutKey", true);
                    // A no-op when already bound; otherwise retries a bind that failed or never
                    // ran.
                    bindPlayerService();
                    // 通知播放服务重新播放
                    de.greenrobot.event.EventBus.getDefault().post(new ProgramInfoHolder("startAudioPlayerService"));
                    startActivity(intent);
                } else {
                    toast.show(getResources().getString(R.string.empty_playlist));
                }
                break;
        }
    }

    /**
     * UI 线程消息中心
     */
    private Handler.Callback uiCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Guards messages that still arrive after onDestroy has cleared uiHandler, so no view
            // is touched.
            if (uiHandler == null) {
                return true;
            }
            switch (msg.what) {
                case 1: // 请求失败
                    // loadedCount is not changed on failure, so the next attempt requests the same
                    // offset.
                    refreshLayout.loadMoreFinish(0); // 上拉加载结束
                    // The error view appears only when no rows exist yet; a failed later page
                    // keeps the loaded list visible.
                    showLoadState(true);
                    canRefresh = true;
                    break;
                // 列表加载
                case 329: // 加载小问号数据
                    loadPrograms();
                    break;
                case 330:
                    // 解析并拼装小问号
                    refreshLayout.loadMoreFinish(0); // 上拉加载结束
                    // Becomes true only when at least one non-null program row is added from this
                    // page.
                    boolean isRefreshSuccess = false;
                    String jsonStr = (String) msg.obj;
                    if (!StringUtil.isNullOrEmpty(jsonStr)) {
                        ProgramDatas programDatas = JsonParser.parseProgramDatas(jsonStr);
                        // A page counts only when returnCode is the string "0" and a list exists;
                        // otherwise nothing is merged and only the spinner and load state change.
                        if (programDatas != null && "0".equals(programDatas.getReturnCode()) && programDatas.getList() != null) {
                            totalNum = programDatas.getTotalNum(); // 总数
                            // Null entries are counted here but skipped below, so the next offset
                            // follows the server's positions, not the number of rows shown.
                            loadedCount += programDatas.getList().size(); // 已经加载了的数据
                            SmallQuestionData lastData = null; // 当前添加完成后列表最后一条数据
                            if (questionList == null) {
                                questionList = new ArrayList<>();
                                itemCounter = 0;
                            }
                            // The last element is always a program row, because each header is
                            // added in the same iteration as the program row that follows it, so
                            // lastData always has a date.
                            if (questionList.size() <= 0) { // 如果最后一条数据不存在，表示是第一个页面，item 计数归零
                                itemCounter = 0;
                            } else {
                                lastData = questionList.get(questionList.size() - 1);
                            }
                            List<ProgramList> allDatas = programDatas.getList();
                            for (int i = 0; i < allDatas.size(); i++) {
                                ProgramList programList = allDatas.get(i);
                                if (programList != null) {
                                    // 1、如果当前列表数据的时间为空，则使用列表中上一个节点的时间
                                    if (StringUtil.isNullOrEmpty(programList.getOrgairdate()) && lastData != null) {
                                        programList.setOrgairdate(lastData.getDate());
                                    }

                                    // 2、如果当前列表数据的时间依然无效，则取上一条数据的时间字符串
                                    String curStr = programList.getOrgairdate();
                                    if (!TimeUtil.isValidDate(curStr) && lastData != null) {
                                        programList.setOrgairdate(lastData.getDate()); // 赋值给当前数据
                                        curStr = lastData.getDate();
                                    }

                                    // The normalized string is also stored in the row through the
                                    // constructor below, so later rows are compared against
                                    // normalized dates.
                                    curStr = TimeUtil.toDateString(curStr); // 当前数据日期的字符串格式
                                    String dateTitle = "";
                                    // 如果当前没有任何数据，直接判断当前数据是不是今天
                                    if (questionList.size() <= 0 && TimeUtil.isToday(curStr)) {
                                        dateTitle = getResources().getString(R.string.today).toString();
                                    } else {
                                        // 有上一条数据，直接比较本条数据和上一条数据
                                        if (lastData != null && curStr.equals(lastData.getDate())) {
                                            // 如果当前日期等于上一条数据的日期，则不需要新添加日期标签，
                                            dateTitle = "";
                                        } else {
                                            // 否则就是到了新的一天，创建日期数据标签
                                            dateTitle = AppHelper.formatDate(curStr);
                                        }
                                    }

                                    // 判断是否需要添加日期标题项
                                    if (!StringUtil.isNullOrEmpty(dateTitle)) {
                                        // 新建日期标题对象
                                        SmallQuestionData item = new SmallQuestionData(dateTitle);
                                        questionList.add(item);
                                    }

                                    // itemCounter rises only here, so program rows are numbered 0,
                                    // 1, 2 and so on across pages, while headers get no number.
                                    lastData = new SmallQuestionData(programList, curStr, itemCounter++);
                                    questionList.add(lastData);

                                    isRefreshSuccess = true; // 有数据添加成功，至少页面有数据
                                }
                            }
                        }
                    }

                    // 刷新列表
                    if (isRefreshSuccess) {
                        // The adapter is created at the first successful page, so an empty first
                        // result never creates one.
                        if (adapter == null) {
                            adapter = new SmallQuestionAdapter(SmallQuestionActivity.this);
                            recyclerView.setAdapter(adapter);
                            adapter.listener = SmallQuestionActivity.this;
                            sendRegisterMessage();
                        }
                        if (questionList != null && questionList.size() > 0) {
                            // Hands over the same list object each time and rebinds all rows with
                            // a full notifyDataSetChanged.
                            adapter.items = questionList;
                            adapter.notifyDataSetChanged();
                        }
                    }

                    // With rows the content is shown; without rows the empty view is shown even
                    // though the request succeeded.
                    showLoadState(false);
                    canRefresh = true;
                    break;
                case 331: // 已全部加载，更新上拉状态
                    // Unlike the 0 passed after each request, the all-loaded case passes 6 to
                    // loadMoreFinish.
                    refreshLayout.loadMoreFinish(6);
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * 根据列表数据显示页面状态
     *
     * @param requestFailed 请求是否失败
     */
    private void showLoadState(boolean requestFailed) {
        // Loaded rows take priority over a failure, so requestFailed matters only while the list
        // is empty.
        if (questionList != null && questionList.size() > 0) {
            loadService.showSuccess();
        } else if (requestFailed) {
            loadService.showCallback(ErrorCallback.class);
        } else {
            loadService.showCallback(EmptyCallback.class);
        }
    }

    /**
     * 加载监听
     */
    Listener listListener = new Listener<String>() {
        @Override
        public void onSuccess(String response) {
            // The response is not parsed here; it goes to uiCallback as message 330 so parsing and
            // view updates run there.
            if (uiHandler != null) {
                android.os.Message msg = uiHandler.handler.obtainMessage();
                msg.what = 330;
                msg.obj = response;
                uiHandler.sendMessage(msg);
            }
        }

        @Override
        public void onError(Throwable e) {
            // Runs the Listener's own error handling first, then posts message 1 so the load state
            // and canRefresh are restored.
            super.onError(e);
            if (uiHandler != null) {
                android.os.Message msg = uiHandler.handler.obtainMessage();
                msg.what = 1;
                uiHandler.sendMessage(msg);
            }
        }
    };

    /**
     * 上拉加载更多
     */
    @Override
    public void onLoadMore() {
        // canRefresh is false while a page request is pending and before the first response.
        if (!canRefresh) {
            return; // 如果当前状态不允许加载，则直接返回
        }
        if (uiHandler != null) {
            // With totalNum 75, pages of 30 and 30 give loadedCount 60, so a request starting at
            // 60 follows; after its 15 items loadedCount is 75, which is not greater, so message
            // 331 is sent instead.
            if (totalNum > loadedCount) { // 加载更多
                uiHandler.sendEmptyMessage(329);
            } else { // 已经是全部了，不再请求后台数据
                uiHandler.sendEmptyMessageDelayed(331, 200);
            }
        }
    }

    /**
     * 滑动拦截相关
     */
    @Override
    public boolean canGiveUpTouch() {
        // Returns true only when the first row is at position 0 with its top at 0, which lets
        // ScrollLayout take the touch and expand the header.
        if (recyclerView.getChildAt(0) != null) {
            return layoutManager.findFirstVisibleItemPosition() == 0 && recyclerView.getChildAt(0).getTop() == 0;
        } else {
            // With no child views it returns true only for a null list; initView creates an empty
            // list, so an empty page returns false.
            return questionList == null;
        }
    }

    /**
     * 头部收起时回调
     */
    @Override
    public void onCollapse() {
        // The toolbar title shows only while the header is collapsed and hides again when it
        // expands.
        titleText.setVisibility(View.VISIBLE);
    }

    /**
     * 头部展开时回调
     */
    @Override
    public void onExpand() {
        titleText.setVisibility(View.INVISIBLE);
    }

    /**
     * 小问号下载回调
     */
    @Override
    public void onDownloadClick(final ProgramList program) {
        // 先判断网络和登录状态
        if (!CommonUtil.checkNetworkAndLogin(this, this)) {
            return;
        }
        // Becomes false when the first charge entry has free value 1 or 3; the user then sees
        // pay_download and nothing more happens.
        boolean ret = true;
        // 在下载之前判断流量控制开关
        if (!UsageLimitUtil.checkMobileNet(this)) {
            return;
        }
        // Only the first Charge entry is checked.
        if (program.getCharge() != null && program.getCharge().size() > 0) {
            Charge charge = program.getCharge().get(0);
            if (charge.getFree() == 1 || charge.getFree() == 3) {
                toast.show(R.string.pay_download);
                ret = false;
            }
        }

        if (ret) {
            if (downloadDb == null) { // 每次点击前判断 downloadDb
                downloadDb = new DownloadDatabase(this, "AudioDownloads");
            }
            // Already recorded programs stop here with a toast, before any loading state is shown.
            if (downloadDb.hasVideo(program.getId())) {
                toast.show(R.string.download_exist);
                return;
            }
            // Kept in the field because startDownload may run later from the permission callback.
            pendingProgram = program;
            // 下载 loading 效果
            int id = pendingProgram.getId();
            // downloading and downloadingId make the adapter show a loading mark on this row; they
            // are reset when permission fails or conversion returns null.
            adapter.downloading = true;
            adapter.downloadingId = id;
            adapter.notifyDataSetChanged();
            /* *
             * Android 6.0 版本及以上申请和管理权限
             */
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PermissionRequest request = PermissionRequest.create(this);
                request.rationaleHandler = new RationaleHandler() {
                    @Override
                    public void showRationale(final PermissionActivity activity) {
                        // Cancelling the rationale dialog reports denial through notifyDenied on
                        // the permission activity.
                        PermissionDialog dialog = new PermissionDialog(activity);
                        dialog.setFocus(PermissionDialog.FOCUS_DIR.FOCUS_YES);
                        dialog.show();
                        dialog.cancelCallback = new PermissionDialog.CancelCallback() {
                            @Override
                            public void onCancel() {
                                activity.notifyDenied();
                            }
                        };
                    }
                };
                request.addPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        .request(new PermissionResultCallback() {
                            @Override
                            public void onSuccess() {
                                // Runs only after storage permission is granted, using
                                // pendingProgram set before the request.
                                startDownload();
                            }

                            @Override
                            public void onFailure() {
                                // Clears the row's loading mark so the list returns to normal.
                                toast.show(R.string.permission_message_permission_failed);
                                adapter.downloading = false;
                                adapter.notifyDataSetChanged();
                            }
                        });
            } else {
                startDownload();
            }
        }
    }

    /**
     * Looks up the category image only for code "xiaowenhao", taking the first image of type 0;
     * convertToProgramInfo uses it in place of a missing or default program image. buildPlaylist
     * repeats the same lookup.
     */
    void startDownload() {
        String categoryImgUrl = null;
        String categoryCode = categoryData.getCode();
        if ("xiaowenhao".equals(categoryCode)) {
            List<ImageList> imageList = categoryData.getImageList();
            if (imageList != null && imageList.size() > 0) {
                for (int i = 0; i < imageList.size(); i++) {
                    if (imageList.get(i) != null && imageList.get(i) != null) {
                        if (imageList.get(i).getType() == 0) {
                            categoryImgUrl = imageList.get(i).getFileurl();
                            break;
                        }
                    }
                }
            }
        }
        // Null only when homeMenu or pendingProgram is null; the loading mark is then cleared and
        // nothing is saved.
        ProgramInfoData program = convertToProgramInfo(homeMenu, pendingProgram, categoryCode, categoryImgUrl);
        if (program == null) {
            adapter.downloading = false;
            adapter.notifyDataSetChanged();
            return;
        }
        // The file name is the program's video name as is, so a name "abc" gives a path ending in
        // /XiaoyuStoryApp/Download/abc.mp3 under whatever getExternalStoragePath returns.
        String filePath = CommonUtil.getExternalStoragePath() + "/XiaoyuStoryApp/Download/"
                + program.getVideoName() + ".mp3"; // 给下载数据的路径赋值
        // The record with this path is stored in downloadDb before the toast and before
        // DownloadManager.startDownload runs.
        program.setFilePath(filePath);
        // 本地下载记录更新
        downloadDb.insertProgram(program);
        // 提示下载开始
        toast.show(R.string.download_success);
        // 开始下载音频
        DownloadManager.startDownload(context, program);
    }

    /**
     * 列表项点击
     */
    @Override
    public void onItemClick(SmallQuestionData data, int requestNum) {
        long current = System.currentTimeMillis();
        // Only accepted clicks update lastClickTime: clicks at 1000 and 1300 ms drop the second,
        // and a click at 1450 ms is accepted because 450 ms have passed since 1000.
        if (current - lastClickTime < 400) {
            return;
        } else {
            lastClickTime = current;
        }
        // Local copies of the fields used throughout the method.
        final HomeMenuDatas curHomeMenu = homeMenu; // 一级菜单对象
        final CategoryDatas curCategory = categoryData; // 分类对象
        // 开始拼装播放列表
        List<SmallQuestionData> allItems = questionList; // 所有列表项
        if (curHomeMenu != null && allItems != null) {
            SmallQuestionData clickData = data;
            ProgramList clickProgram = clickData.getProgramList();
            // 仅处理可播放的节目
            if (clickProgram.getMediaType() == 1 && clickProgram.getType() == 2) {
                // Cleared before the shared queue is rebuilt below.
                app.currentProgram = null;

                // 传递是否立即播放
                Intent intent = new Intent();
                Bundle extras = new Bundle();
                if (!ServiceUtil.isServiceRunning(this, "com.mimelor.xiaoyustory.service.AudioPlayerService")) { // service 是否开启过
                    extras.putBoolean("enterToPley", false); // 未开启 service 则传递不播放数据
                } else {
                    // 如果已经播放过了，则判断当前点击的内容是否是正在播放的那个
                    ProgramInfoData curPlayProgram = getCurrentProgram();
                    if (curPlayProgram != null && clickProgram.getId() == curPlayProgram.getVideoId()) {
                        extras.putBoolean("enterToPley", true);
                    } else {
                        extras.putBoolean("enterToPley", false);
                    }
                }

                bindPlayerService(); // 绑定播放服务

                // 通知播放服务重新播放
                de.greenrobot.event.EventBus.getDefault().post(new ProgramInfoHolder("startAudioPlayerService"));

                // A result of -1 means the clicked row was not found or nothing playable was
                // collected, and then no player page is started.
                int realIndex = buildPlaylist(curHomeMenu, allItems, clickData, requestNum);

                extras.putSerializable("categoryKey", curCategory); // 分类信息
                // Passes the server total of the whole category, not the size of the window built
                // here.
                extras.putInt("groupTotalNumKey", totalNum); // 总数

                // 传递真实位置参数
                if (realIndex != -1) {
                    extras.putInt("startRequestPositionKey", realIndex);
                    intent.setClass(this, AudioPlayerActivity.class);
                    intent.putExtras(extras);
                    startActivity(intent);
                }
            }
        }
    }

    /**
     * 根据日期拼装小问号虚拟专辑
     *
     * @param homeMenu  首页一级数据对象
     * @param allItems  所有列表项
     * @param curItem   当前点击项
     * @param requestId 当前点击项在列表中的位置
     * @return 当前点击对象在虚拟列表中的真实位置
     */
    private int buildPlaylist(HomeMenuDatas homeMenu, List<SmallQuestionData> allItems, SmallQuestionData curItem, int requestId) {
        // requestId is used as an index into allItems, so it must be below the list size, and
        // curItem must be in the list.
        if (allItems == null || allItems.size() <= requestId || !allItems.contains(curItem)) {
            return -1; // 找不到指定数据，返回无效
        }

        // The window holds at most 30 programs up to and including the clicked row plus at most 30
        // after it, so at most 60 in all.
        final int leftNum = 30; // 向左添加的最大数量
        final int rightNum = 30; // 向右添加的最大数量

        // 先获取分类图片的地址
        String categoryImgUrl = null;
        String categoryCode = categoryData.getCode();
        if ("xiaowenhao".equals(categoryCode)) {
            List<ImageList> imageList = categoryData.getImageList();
            if (imageList != null && imageList.size() > 0) {
                for (int i = 0; i < imageList.size(); i++) {
                    if (imageList.get(i) != null && imageList.get(i) != null) {
                        if (imageList.get(i).getType() == 0) { // 小问号分类图片
                            categoryImgUrl = imageList.get(i).getFileurl();
                            break; // 找到就跳出，不要继续遍历
                        }
                    }
                }
            }
        }

        // 向左递减，寻找列表数据
        int indexTemp = requestId;
        List<ProgramInfoData> realList = new ArrayList<>(); // 实际列表，接收列表数据
        for (; indexTemp >= 0; indexTemp--) { // 向左添加正常列表数据
            SmallQuestionData tempData = allItems.get(indexTemp);
            // Header rows are skipped, as are program rows whose converted mediaType is not 1.
            if (tempData.getType() == 1) { // 获取小问号数据对象，日期分隔项跳过
                ProgramList tempProgram = tempData.getProgramList();
                ProgramInfoData program = convertToProgramInfo(homeMenu, tempProgram, categoryCode, categoryImgUrl);
                if (program != null && program.getMediaType() == 1) { // 必须是可播放的媒资才加入播放列表
                    realList.add(0, program);
                }
            }
            // Checked after every index, so the walk ends as soon as the 30th program is added.
            if (realList.size() == leftNum) { // 如果已经添加了 30 个则不要再加了
                break;
            }
        }

        // Includes the clicked program when it is playable, so that program sits at index
        // leftNumDone - 1.
        int leftNumDone = realList.size(); // 向左请求完成后的当前播放列表数量
        // The right walk starts just after the clicked row and stops after 30 more programs or at
        // the list end.
        for (indexTemp = requestId + 1; indexTemp < allItems.size(); indexTemp++) {
            SmallQuestionData tempData = allItems.get(indexTemp);
            if (tempData.getType() == 1) { // 获取小问号数据对象，日期分隔项跳过
                ProgramList tempProgram = tempData.getProgramList();
                ProgramInfoData program = convertToProgramInfo(homeMenu, tempProgram, categoryCode, categoryImgUrl);
                if (program != null && program.getMediaType() == 1) { // 必须是可播放的媒资才加入播放列表
                    realList.add(program);
                }
            }
            if (realList.size() == leftNumDone + rightNum) { // 如果向右已经添加了 30 个则不要再加了
                break;
            }
        }

        // 当前项目的编号
        int realIndex = curItem.getNumber();

        if (realList.size() > 0) {
            // Adds the number of right-side programs plus one: with number 40, 30 on the left and
            // 20 on the right (50 in all), the result is 40 + 50 - 30 + 1 = 61.
            realIndex += realList.size() - leftNumDone + 1;
            // Both indices point at the clicked program's position in the new queue, 29 when the
            // left side is full.
            app.pageIndex = app.selectedIndex = leftNumDone - 1;
            // Replaces the whole shared queue that getCurrentProgram and onClick read.
            app.programList = realList;
            // The episode map is dropped once it holds more than 100 entries; getCurrentProgram
            // then returns null for album entries.
            if (app.getProgramMap() != null && app.getProgramMap().size() > 100) {
                app.programMap = null; // 清空数据
            }
        } else {
            // 凡是指定数据找不到都算做无效，返回 -1
            realIndex = -1;
        }
        return realIndex;
    }

    /**
     * 将后台请求到的节目数据转换为播放数据
     *
     * @param homeMenu      一级分类信息
     * @param program       小问号数据
     * @param categoryCode  所属类目编码
     * @param categoryUrl   所属类目图片
     * @return 播放数据，参数为空时返回 null
     */
    private static ProgramInfoData convertToProgramInfo(HomeMenuDatas homeMenu, ProgramList program, String categoryCode, String categoryUrl) {
        // Static and reads only its parameters; a null program or homeMenu gives null, which
        // callers treat as a skip.
        if (program == null || homeMenu == null) {
            return null;
        }

        ProgramInfoData curProgram = new ProgramInfoData(); // 可播放数据对象
        curProgram.setParentId(homeMenu.getId()); // 一级分类ID
        curProgram.setParentName(homeMenu.getName()); // 一级分类名称
        // The parent image is always left null.
        curProgram.setParentImageUrl(null);

        // Type 1 (album) fills both the compilation and video fields from the same program; type 2
        // has no compilation, with id 0; other types get only the common fields set below.
        if (program.getType() == 1) {
            curProgram.setCompilationId(program.getId()); // 专辑 ID
            curProgram.setCompilationName(program.getName()); // 内容主题名称
            curProgram.setCompilationImage(program.getImageUrl()); // 内容列表图
            curProgram.setVideoId(program.getId());
            curProgram.setVideoName(program.getName());
            curProgram.setVideoImageUrl(program.getImageUrl()); // 专辑图片
        } else if (program.getType() == 2) {
            curProgram.setCompilationId(0); // 专辑 ID
            curProgram.setCompilationName(null); // 内容主题名称
            curProgram.setCompilationImage(null); // 内容列表图
            curProgram.setVideoId(program.getId());
            curProgram.setVideoName(program.getName());
            curProgram.setVideoImageUrl(program.getImageUrl()); // 专辑图片

            // 对小问号的默认图片做特殊处理
            if (StringUtil.isNullOrEmpty(program.getImageUrl()) || program.getImageUrl().endsWith("/epgserver/images/default.jpg")) {
                if ("xiaowenhao".equals(categoryCode)) {
                    curProgram.setVideoImageUrl(categoryUrl);
                }
            }
        }
        List<ImageList> imageList = program.getImageList();
        // When images exist, the first type 4 image becomes the recommend image, or null if there
        // is none; with no images the field is not set at all.
        if (imageList != null && imageList.size() > 0) {
            String imgUrl = null;
            for (int m = 0; m < imageList.size(); m++) {
                if (imageList.get(m) != null) {
                    if (imageList.get(m).getType() == 4) { // 如果是节目宣传图片
                        imgUrl = imageList.get(m).getFileurl();
                        break;
                    }
                }
            }
            curProgram.setRecommendImgUrl(imgUrl);
        }

        // Price data comes only from the first charge entry.
        if (program.getCharge() != null && program.getCharge().size() > 0) {
            curProgram.setFree(program.getCharge().get(0).getFree());
            curProgram.setProductid(program.getCharge().get(0).getProductid());
            curProgram.setProductprice(program.getCharge().get(0).getProductprice());
        }
        curProgram.setParentIsSeries(0);
        curProgram.setType(program.getType());
        curProgram.setMediaType(program.getMediaType());
        curProgram.setProgramListUrl(program.getProgramListUrl());
        curProgram.setDetailUrl(program.getDetailUrl());
        curProgram.setTerminalStateUrl(program.getTerminalStateUrl());
        curProgram.setDuration(program.getDuration());
        curProgram.setPlayCount(program.getPlaycount());
        curProgram.setLikeCount(program.getLikeCount());
        curProgram.setToggleLike(program.getToggleLike());
        return curProgram;
    }

    /**
     * 回复消息处理
     */
    Messenger replyMessenger = new Messenger(new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null) {
                return true;
            }
            switch (msg.what) {
                case 113:
                    // arg1 equal to 1 means playing; every other value is shown as stopped.
                    // Nothing changes when getCurrentProgram finds no current program.
                    int playState = msg.arg1;
                    ProgramInfoData data = SmallQuestionActivity.getCurrentProgram();
                    if (data != null) {
                        if (playState == 1) {
                            volumeView.setPlaying(true);
                            updatePlayingState(true, data);
                        } else {
                            volumeView.setPlaying(false);
                            updatePlayingState(false, data);
                        }
                    }
                    break;
            }
            return false;
        }
    }));

    /**
     * 获取当前正在播放的节目
     *
     * @return 当前正在播放的节目数据
     */
    public static ProgramInfoData getCurrentProgram() {
        // Resolves the current program from the shared queue. An album entry (type 1) at
        // selectedIndex is looked up in programMap by its videoId and indexed by pageIndex; any
        // other entry is returned directly.
        ProApplication app = ProApplication.getInstance();
        int selectedIndex = app.selectedIndex;
        int pageIndex = app.pageIndex;
        List<ProgramInfoData> programList = app.getProgramList();
        // After buildPlaylist both indices equal leftNumDone - 1, so for a single item this
        // returns the clicked program, for example realList.get(29).
        if (programList != null && programList.size() > selectedIndex) {
            ProgramInfoData data = null;
            if (programList.get(selectedIndex).getType() == 1) { // 专辑
                Map<Integer, List<ProgramInfoData>> programMap = app.getProgramMap();
                if (programMap == null || !programMap.containsKey(programList.get(selectedIndex).getVideoId())) {
                    return null;
                }
                List<ProgramInfoData> specialProgramList = programMap.get(programList.get(selectedIndex).getVideoId());
                // Returns null when the album's episode list is missing or shorter than pageIndex
                // + 1.
                if (specialProgramList != null && specialProgramList.size() > pageIndex) {
                    data = specialProgramList.get(pageIndex);
                }
            } else { // 独立单集
                data = programList.get(selectedIndex);
            }
            return data;
        } else {
            return null;
        }
    }

    /**
     * 更新正在播放的状态
     *
     * @param isPlaying 是否正在播放
     * @param data      当前正在播放的数据
     */
    public void updatePlayingState(boolean isPlaying, ProgramInfoData data) {
        // Does nothing before the first successful page has created the adapter.
        if (adapter == null) {
            return;
        }
        if (data != null) {
            playing = isPlaying;
            // The adapter marks the row whose id equals this videoId; passing 0 with false below
            // clears every mark.
            adapter.setPlayingState(data.getVideoId(), isPlaying);
            adapter.notifyDataSetChanged();
        } else {
            playing = false;
            adapter.setPlayingState(0, false);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sends message 152 with arg1 4 to the service without a replyTo; a failed send is
        // ignored.
        if (serviceMessenger != null) {
            Message msg = Message.obtain();
            msg.what = 152;
            msg.arg1 = 4;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {
                // 什么都不需要做
            }
        }
        if (uiHandler != null) {
            // Pending handler messages are dropped and the field nulled, so later listListener
            // callbacks post nothing.
            uiHandler.removeAllCallbacks();
            uiHandler = null;
        }
        if (volumeView != null) {
            volumeView.release();
        }
        // Unbinding happens only when serviceBound is true, and the flag is then cleared.
        if (ServiceUtil.isServiceRunning(this, "com.mimelor.xiaoyustory.service.AudioPlayerService") || serviceBound) {
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }
        // Stops any list request still pending under the same tag used in loadPrograms.
        RetrofitClient.getInstance().cancel("smallQuestion");
    }
}
