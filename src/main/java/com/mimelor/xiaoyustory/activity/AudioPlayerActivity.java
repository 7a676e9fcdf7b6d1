/*
 * Runs the full-screen audio player screen: it binds to AudioPlayerService and talks to it only
 * through Messenger messages, sending numbered commands (play, next, previous, seek, select an
 * item) and taking state updates back on MessageHandler through replyMessenger. The track on
 * screen is not kept in its own field; getCurrentProgram works it out each time from
 * ProApplication's shared program list, program map, selectedIndex and pageIndex, which this
 * screen writes before it sends a select command. Replies from network requests for share, like,
 * history detail and the pay steps are turned into Messages on messageSender, so playerCallback
 * handles them on the main thread, and payment results also arrive through EventBus. An action
 * that needs the network on a mobile connection is parked in pendingAction until the user answers
 * the network dialog, then replayed by onAllowClick or onActivityResult.
 */
package com.mimelor.xiaoyustory.activity;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.ShareDatas;

import com.alipay.sdk.app.PayTask;
import com.common.commontool.permisssion.PermissionRequest;
import com.common.commontool.util.FileUtil;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.PreferenceUtil;
import com.common.commontool.util.ScreenUtils;
import com.common.commontool.util.StringUtil;
import com.common.commontool.util.TimeUtil;
import com.common.commontool.widget.FocusTextView;
import com.mimelor.retrofit.HttpCallback;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.ProApplication;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.WelcomeActivity;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.codec.ProgramInfoHolder;
import com.mimelor.xiaoyustory.codec.StringWrapper;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.core.AppState;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.datas.Charge;
import com.mimelor.xiaoyustory.datas.DetailInfoDatas;
import com.mimelor.xiaoyustory.datas.Mediacontents;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.datas.ProgramLikeData;
import com.mimelor.xiaoyustory.datas.SeriesList;
import com.mimelor.xiaoyustory.download.DownloadManager;
import com.mimelor.xiaoyustory.localdb.DownloadDatabase;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.localdb.ProgramHistoryDatabase;
import com.mimelor.xiaoyustory.message.MessageActionCallback;
import com.mimelor.xiaoyustory.message.MessageActivity;
import com.mimelor.xiaoyustory.message.adapter.MessageAdapter;
import com.mimelor.xiaoyustory.message.data.CommentConfig;
import com.mimelor.xiaoyustory.message.data.CommentDatas;
import com.mimelor.xiaoyustory.message.data.MessageDatas;
import com.mimelor.xiaoyustory.pay.PayLoadingDialog;
import com.mimelor.xiaoyustory.pay.PayOrderResult;
import com.mimelor.xiaoyustory.pay.alipay.PayResult;
import com.mimelor.xiaoyustory.service.AudioPlayerService;
import com.mimelor.xiaoyustory.util.AnalyticsUtil;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.util.ShareUtil;
import com.mimelor.xiaoyustory.util.StatusBarUtil;
import com.mimelor.xiaoyustory.widget.AudioListWindow;
import com.mimelor.xiaoyustory.widget.CustomDialog;
import com.mimelor.xiaoyustory.widget.DialogNetSetActivity;
import com.mimelor.xiaoyustory.widget.PayPopupWindow;
import com.mimelor.xiaoyustory.widget.PosterView;
import com.mimelor.xiaoyustory.widget.SleepTimePopup;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.ImageLoader;
import com.facebook.fresco.helper.Phoenix;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click and touch listener and as the callback target for the network-setting
 * dialog, the playlist window, the pay popup and the message adapter, so every one of those
 * widgets reports back into methods of this class.
 */
public class AudioPlayerActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener,
        ApkConfig, MessageActionCallback, DialogNetSetActivity.NetSetListener,
        AudioListWindow.AudioListWindowListener, PayPopupWindow.OnPayListener {
    /**
     * Serves as the page name and as the request tag for share, order, order-status and history
     * requests, so each cancel(TAG) before a new request also drops any other of those still in
     * flight.
     */
    private static final String TAG = "AudioPlayerActivity";
    ProApplication proApplication = null;
    private RelativeLayout rootLayout = null;
    private ImageView commentBackView = null;
    private ImageView guideBgView = null;
    private RelativeLayout commentLayout = null;
    private LinearLayout noCommentLayout = null;
    private TextView sayMessageView = null;
    private RelativeLayout topLayout = null;
    private FocusTextView titleView = null;
    private RelativeLayout playCenterLayout = null;
    private ImageView nextButton = null;
    private ImageView previousButton = null;
    private ImageView backButton = null;
    private ImageView playModelButton = null;
    private ImageView shareButton = null;
    private ImageView playButton = null;
    private ImageView playListButton = null;
    private ImageView setTimeButton = null;
    private ImageView downloadButton = null;
    private ImageView collectionButton = null;
    private ImageView textButton = null;
    private SeekBar progressSeekBar = null;
    private ProgressBar progressBar = null;
    private TextView percentText = null;
    private TextView startTimeView = null;
    private TextView endTimeView = null;
    private PosterView posterView = null;
    private LinearLayout functionLayout = null;
    private LinearLayout playLayout = null;
    private RelativeLayout moveLayout = null;
    private SimpleDraweeView avatarView = null;
    private PullToRefreshGridView pullRefreshGrid = null;
    private AudioListWindow playlistDialog = null;
    private PayPopupWindow detailDialog = null;
    private RelativeLayout overlayLayout = null;
    /**
     * Posts network results back to the main thread through playerCallback; onDestroy sets it to
     * null, and every network callback checks it first, so replies that arrive after the screen is
     * gone are dropped.
     */
    SafeHandler messageSender = null;
    private AppConfig dataManager = null;
    /**
     * Blocks a second share while one is running; every failure path and the successful dialog
     * path in shareWithResult clear it again, otherwise the share button would only ever toast the
     * waiting text.
     */
    boolean isSharing = false;
    /**
     * Passed to the service as the obj of the first message (111); initView forces it to false on
     * a mobile network when neither mobile-data preference is set, which also makes
     * connectWhenAllowed show the network dialog.
     */
    private boolean enterToPlay = false;
    DownloadDatabase downloadDb = null;
    ProgramHistoryDatabase collectionDb = null;
    private Random random = null;
    /**
     * Indexes both playBgResIds and coverBgResIds, so the page background and the poster frame
     * always come from the same pair; it stays in 0 to 3 and also gives the share URL's bgStyle as
     * bgIndex + 1.
     */
    private int bgIndex = 0;
    /**
     * Holds the last angle reported by the rotation animator, so the next animator in
     * updatePlayState starts from where the poster stopped instead of jumping back to zero.
     */
    float startRotation = 0.0F;
    float rotationOffset = 0.0F;
    private ObjectAnimator rotateAnimator = null;
    /**
     * Time of the last accepted click in milliseconds; onClick drops any click that comes less
     * than 300 ms after it.
     */
    private long lastClickTime = 0L;
    /**
     * Paging values from the intent: when startPosition equals groupTotal there are no more pages,
     * so initPlayList shows the no-more label, and onServiceConnected only passes paging data
     * while startPosition is below groupTotal.
     */
    private int startPosition = 0;
    private int groupTotal = 0;
    private CategoryDatas category = null;
    private List<ProgramInfoData> programList = null;
    private Map<Integer, List<ProgramInfoData>> programGroups = null;
    /**
     * Null until onServiceConnected runs; every command helper checks it, so a command issued
     * before the service is bound is silently dropped rather than queued.
     */
    private Messenger serviceMessenger = null;
    /**
     * Wraps uiHandler and is handed to the service as replyTo in message 111, which is how the
     * service's updates reach MessageHandler.
     */
    private Messenger replyMessenger = null;
    private MessageHandler uiHandler = null;
    /**
     * Mirror of ProApplication.selectedIndex (group) and pageIndex (child); the methods that
     * select a track write both the mirror and the shared values.
     */
    int currentGroup = 0;
    int currentChild = currentGroup;
    /**
     * Playback position and duration in milliseconds as last reported by the service in message
     * 118; SeekListener uses totalDuration to turn a 0 to 100 seek value back into milliseconds.
     */
    private int playPosition = 0;
    private int totalDuration = 0;
    /**
     * Last seek bar value set by the user, in percent (0 to 100), kept between onProgressChanged
     * and onStopTrackingTouch.
     */
    private int seekProgress = 0;
    /**
     * Program being bought in the normal flow; it is set in onPay(program), repriced in
     * onPayDetailLoaded and unlocked in onProgramUnlocked.
     */
    ProgramInfoData payProgram = null;
    ProgramInfoData currentProgram = null;
    /**
     * Program captured when a share starts, so the share reply is built for the track that was
     * playing at the click even if playback moves on; it is reset to null when the share ends.
     */
    ProgramInfoData shareProgram = null;
    private ProgramInfoData historyProgram = null;
    /**
     * Only used when showPayLayout is true: the paid item this screen was opened to buy, taken
     * from the intent or, if absent there, from ProApplication.currentProgram.
     */
    ProgramInfoData payVideoProgram = null;
    /**
     * Read once in initView, so a login that happens while this screen is alive does not change
     * the checks that use this field; other checks read the "login_way" preference fresh each
     * time.
     */
    private int loginWay = 1;
    /**
     * Four page backgrounds; must stay the same length as coverBgResIds because bgIndex picks from
     * both.
     */
    private int[] playBgResIds = {R.mipmap.audio_play_bg1, R.mipmap.audio_play_bg2, R.mipmap.audio_play_bg3,
            R.mipmap.audio_play_bg4};
    private int[] coverBgResIds = {R.mipmap.cover_bg1, R.mipmap.cover_bg2, R.mipmap.cover_bg3, R.mipmap.cover_bg4};
    /**
     * Result of the last bindService call; it stops a second bind and tells onDestroy whether
     * unbindService must be called.
     */
    private boolean serviceBound = false;
    /**
     * Deferred action code: 1 bind the service, 2 play, 3 next, 4 previous, 6 play the item in
     * pendingGroupPos and pendingChildPos. onAllowClick and onActivityResult replay it once the
     * mobile-network question is answered.
     */
    private int pendingAction = 0;
    private int pendingChild = 0;
    private ProgramInfoData pendingProgram = null;
    private SeekListener seekListener = null;
    private ShareUtil shareUtil = null;
    /**
     * Payment channel chosen in the pay popup; -1 means none yet and requestPayOrders refuses to
     * go on while it is -1. startPay handles 1 with the WeChat SDK request and 2 with the Alipay
     * PayTask.
     */
    private int payType = -1;
    private PayLoadingDialog payLoadingDialog = null;
    /**
     * When true, pay flows use payVideoProgram, unlock it through onPayVideoUnlocked and, after
     * buying, play from the first item; otherwise they use payProgram.
     */
    boolean showPayLayout = false;
    /**
     * Set when opened from the pay detail screen; setResultPaid then returns result code 2 to it
     * after a successful purchase.
     */
    private boolean fromPayDetail = false;
    /**
     * Order record id from the unified order reply; queryOrderStatus needs it and clears it after
     * sending, and onPay clears it before each new order.
     */
    private String orderId = null;
    private SleepTimePopup timerDialog = null;
    private DialogNetSetActivity netSetDialog = null;
    /**
     * Touch coordinates on play_layout; the down point is kept until the up event so onTouch can
     * measure the swipe.
     */
    private float touchDownX = 0.0F;
    private float touchUpX = 0.0F;
    private float touchDownY = 0.0F;
    private float touchUpY = 0.0F;
    /**
     * Decoded page background kept as a field so it can be recycled when the track changes and in
     * onDestroy.
     */
    private Bitmap posterBitmap = null;
    /**
     * Cached copy of the "mobileNetSwitchOnece" preference, so the network checks skip the dialog
     * after the user has allowed mobile data once; it is refreshed in onActivityResult and set in
     * onAllowClick.
     */
    private boolean mobileNetSwitchOnce = false;
    /**
     * Target group and child for pendingAction 6; playPendingChild copies them into both the
     * mirror fields and ProApplication.
     */
    private int pendingChildPos = 0;
    private int pendingGroupPos = 0;
    private RecyclerView commentRecycler = null;
    private LinearLayout messageLayout = null;
    private ImageView recordButton = null;
    private EditText messageEdit = null;
    private TextView messageCountView = null;
    private TextView likeView = null;
    private MessageAdapter messageAdapter = null;
    /**
     * Like endpoint read from IndexDB; it is read again on click if it was null, and liking is
     * skipped while it is null or empty.
     */
    private String likeUrl = null;
    /**
     * Stops a second like request while one is in flight; both the success and failure callbacks
     * clear it.
     */
    boolean likeInProgress = false;
    /**
     * Screen height used as the slide distance for the comment panel, so it starts and ends fully
     * off screen.
     */
    private int screenHeight = 0;
    /**
     * Screen y of the function bar, filled after the first layout pass; while it is 0 the onTouch
     * check that ignores swipes starting on the bar is switched off.
     */
    private int functionLayoutY = 0;
    /**
     * List last given to the message adapter, including the trailing "more" item when one was
     * added; openMessageDetail indexes it with the adapter's clicked position.
     */
    private List<MessageDatas> messageList = null;
    /**
     * Main-thread handler for results that the network callbacks post through messageSender, and
     * for delayed start-up steps posted in onCreate.
     */
    private Handler.Callback playerCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message message) {
            // A null messageSender means onDestroy has run; returning true marks the message as
            // handled without touching any view.
            if (messageSender == null) {
                return true;
            }
            switch (message.what) {
                case 318: {
                    if (shareUtil == null) {
                        shareUtil = new ShareUtil(AudioPlayerActivity.this);
                    }
                    // Maps the program type to the share type: 1 gives 5, 2 gives 4, anything else
                    // gives 0.
                    int shareType = shareProgram.getType() == 1 ? 5 : shareProgram.getType() == 2 ? 4 : 0;
                    shareUtil.setProgramInfo(shareProgram, shareType);
                    // The raw reply from the share-page request is reduced to a share result; null
                    // counts as a failure and resets the share state.
                    String shareResult = ShareUtil.fetchShareResult((String) message.obj);
                    if (shareResult != null) {
                        shareWithResult(shareResult);
                    } else {
                        isSharing = false;
                        toast.show(getString(R.string.share_failed));
                        shareProgram = null;
                    }
                    break;
                }
                case 668:
                    // 668 and 314 are posted from onCreate with 100 ms and 200 ms delays, so the
                    // service connection starts before the history detail request.
                    checkLocalAndConnect();
                    break;
                case 314:
                    requestHistoryDetail();
                    break;
                case 315:
                    parseHistoryDetail((String) message.obj);
                    break;
                case 320: {
                    String result = (String) message.obj;
                    if (result != null) {
                        // Reply of the unified order request; a null body goes straight to
                        // onPayFailed, while a parsed result, even null, is checked in
                        // requestPayOrders.
                        requestPayOrders(JsonParser.parsePayOrderResult(result));
                        break;
                    }
                    onPayFailed();
                    break;
                }
                case 321: {
                    String result = (String) message.obj;
                    if (result != null) {
                        // Reply of the pay-orders request; only a parsed result with getResult()
                        // == 1 moves on to startPay, anything else shows the pay failure dialog
                        // through onPayFailed.
                        PayOrderResult orderResult = JsonParser.parsePayOrderResult(result);
                        if (orderResult != null && orderResult.getResult() == 1) {
                            startPay(orderResult);
                            break;
                        }
                        onPayFailed();
                        break;
                    }
                    onPayFailed();
                    break;
                }
                case 323:
                    queryOrderStatus();
                    break;
                case 888: {
                    // The obj is the map returned by PayTask.payV2 on the worker thread in
                    // startPay; only a result status equal to "9000" is treated as success, every
                    // other status shows the failure dialog.
                    PayResult payResult = new PayResult((Map<String, String>) message.obj);
                    payResult.getResult();
                    if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                        onPaySuccess();
                        break;
                    }
                    showPayFailedDialog();
                    break;
                }
                case 889:
                    showPayFailedDialog();
                    break;
                case 902:
                    // Posted from onEventMainThread when a "paySuccess" event arrives, which is
                    // the result path for the payType 1 branch of startPay.
                    onPayConfirmed();
                    break;
                case 903:
                    requestPayDetail();
                    break;
                case 904: {
                    String result = (String) message.obj;
                    if (result != null) {
                        // The failure callback of requestPayDetail posts 904 with no obj, so a
                        // null result here means the request failed and the purchase is dropped.
                        onPayDetailLoaded(JsonParser.parseDetailInfoDatas(result));
                        break;
                    }
                    payProgram = null;
                    toast.show(R.string.buy_failed);
                    break;
                }
                case 905: {
                    // Like reply; a parsed like record updates the count and state, while null
                    // parsing only toasts a failure.
                    ProgramLikeData likeData = JsonParser.parseProgramLikeData((String) message.obj);
                    if (likeData != null) {
                        toast.show(R.string.like_success);
                        onLikeSuccess(likeData);
                        break;
                    }
                    toast.show(R.string.like_failed);
                    break;
                }
                default:
                    break;
            }
            // Returning false lets the handler go on with its default handling for all handled
            // cases.
            return false;
        }
    };
    /**
     * Once bound, sends three messages in order: 111 with the play mode, start flag and reply
     * Messenger, then 115 if playback should not start on entry, then 135 with paging data for
     * loading more groups.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            serviceMessenger = new Messenger(binder);
            if (serviceMessenger != null) {
                // Play mode defaults to 1 when never chosen; the same default is used in onCreate
                // and in the play-mode click.
                int playModel = PreferenceUtil.getInt(AudioPlayerActivity.this, "playModel", 1);
                Message message = Message.obtain();
                message.arg1 = playModel;
                message.obj = enterToPlay;
                message.replyTo = replyMessenger;
                message.what = 111;
                try {
                    serviceMessenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            // 115 is only sent when playback should not start on entry and there is a list to
            // show, for example a screen opened from a list without the start flag.
            if (serviceMessenger != null && !enterToPlay) {
                Message message = Message.obtain();
                if (programList != null && programList.size() > 0) {
                    message.what = 115;
                    try {
                        serviceMessenger.send(message);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
            if (serviceMessenger != null) {
                Message message = Message.obtain();
                message.what = 135;
                // Paging data is only passed when more pages exist and the category has a list
                // URL; for example startPosition 20 with groupTotal 20 sends null and zeros
                // instead.
                if (startPosition < groupTotal && category != null && category.getProgramListUrl() != null) {
                    message.obj = category;
                    message.arg1 = startPosition;
                    message.arg2 = groupTotal;
                } else {
                    message.obj = null;
                    message.arg1 = 0;
                    message.arg2 = 0;
                }
                try {
                    serviceMessenger.send(message);
                } catch (RemoteException e) {
                    // ignored
                }
            }
        }

        // Leaves serviceMessenger as it was, so later sends go to the old Messenger and fail with
        // RemoteException, which the send helpers catch.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
        }
    };

    @Override
    protected final void applyTransparentStatusBar() {
        // Sets a black status bar with dark mode through StatusBarUtil.
        StatusBarUtil.setStatusBarColor(this, Color.parseColor("#000000"));
        StatusBarUtil.setDarkMode(this);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        pageName = TAG;
        // State -1 returns before EventBus registration and before any view setup below; any state
        // other than 0 returns after registering.
        if (AppState.getInstance().state == -1) {
            return;
        }
        try {
            if (Build.VERSION.SDK_INT >= 21) {
                Window window = getWindow();
                // Integer.MIN_VALUE is the window flag 0x80000000, the platform's flag for drawing
                // system bar backgrounds, which setStatusBarColor needs to take effect.
                window.addFlags(Integer.MIN_VALUE);
                window.setStatusBarColor(getResources().getColor(R.color.black));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Registers for the onEventMainThread handler that receives payment events.
        EventBus.getDefault().register(this);
        if (AppState.getInstance().state != 0) {
            return;
        }
        // With login_way 1 the default avatar is shown; otherwise the stored avatar address is
        // loaded.
        if (loginWay == 1) {
            ImageLoader.loadDrawable(avatarView, R.mipmap.login_user);
        } else {
            String avatarUrl = dataManager.avatarUrl;
            if (StringUtil.isEmpty(avatarUrl)) {
                ImageLoader.loadDrawable(avatarView, R.mipmap.login_user);
            } else {
                // For addresses that are not http or https the cached image is evicted first, so a
                // changed file at the same address is loaded again rather than served from cache.
                if (!avatarUrl.startsWith("http://") && !avatarUrl.startsWith("https://")) {
                    Phoenix.evictFromCache(avatarUrl);
                }
                Phoenix.with(avatarView).load(avatarUrl);
            }
        }
        // May be null when the shared list is empty or the indexes are out of range; the icon
        // updates below then show their disabled images.
        ProgramInfoData program = getCurrentProgram();
        if (program != null) {
            initCollectionAndDownloadDb(program.getParentName());
        }
        updateCollectionIcon(program);
        updateDownloadIcon(program);
        updateProgramTitle(program);
        if (program != null) {
            updateLikeView(program.getLikeCount(), program.getToggleLike());
        }
        setPlayModelIcon(PreferenceUtil.getInt(this, "playModel", 1));
        initPlayList();
        // Both start-up steps run through messageSender, so they happen after the rest of onCreate
        // finishes and after the first frame has a chance to draw.
        if (messageSender != null) {
            messageSender.sendEmptyMessageDelayed(668, 100L);
            messageSender.sendEmptyMessageDelayed(314, 200L);
        }
    }

    @Override
    protected final void initView() {
        super.initView();
        // The handlers are created here, before any network request or service message can need
        // them.
        messageSender = new SafeHandler(playerCallback);
        uiHandler = new MessageHandler(this);
        dataManager = AppConfig.getInstance();
        loginWay = PreferenceUtil.getInt(this, "login_way", 1);
        mobileNetSwitchOnce = PreferenceUtil.getBoolean(this, "mobileNetSwitchOnece", false);
        replyMessenger = new Messenger(uiHandler);
        proApplication = ProApplication.getInstance();
        // The screen shares these lists and indexes with ProApplication rather than copying them,
        // so changes made by the selection methods are seen by getCurrentProgram at once.
        programList = proApplication.getProgramList();
        programGroups = proApplication.getProgramMap();
        currentGroup = proApplication.selectedIndex;
        currentChild = proApplication.pageIndex;
        // Paging values, the start flag, the category, a history entry and the pay-screen flags
        // all come from the starting intent.
        startPosition = getIntent().getIntExtra("startRequestPositionKey", 0);
        groupTotal = getIntent().getIntExtra("groupTotalNumKey", 0);
        enterToPlay = getIntent().getBooleanExtra("enterToPley", false);
        category = (CategoryDatas) getIntent().getSerializableExtra("categoryKey");
        historyProgram = (ProgramInfoData) getIntent().getSerializableExtra("historySeriesDetailInfoKey");
        fromPayDetail = getIntent().getBooleanExtra("fromPayDetailActivityKey", false);
        showPayLayout = getIntent().getBooleanExtra("isShowPayLayoutKey", false);
        // Keeps payVideoProgram and ProApplication.currentProgram in agreement: an intent value
        // overwrites the shared one, and without one the shared value is used.
        if (showPayLayout) {
            payVideoProgram = (ProgramInfoData) getIntent().getSerializableExtra("payVideoInfoDataKey");
            if (payVideoProgram == null) {
                payVideoProgram = proApplication.currentProgram;
            } else {
                proApplication.currentProgram = payVideoProgram;
            }
        }
        // Like endpoint read once here; the like click reads it again only if it is still null.
        likeUrl = new IndexDB(this).getValue("favorLikeUrl");
        // Playback on entry is cancelled when the device is on mobile data and the user has
        // neither allowed mobile data for good nor once, so connectWhenAllowed asks first.
        if (enterToPlay && NetworkUtils.isNetworkAvailable(this) && NetworkUtils.isMobileNetwork(this)
                && !PreferenceUtil.getBoolean(this, "mobile_net_switch", false)
                && !PreferenceUtil.getBoolean(this, "mobileNetSwitchOnece", false)) {
            enterToPlay = false;
        }
    }

    @Override
    protected final void initData() {
        super.initData();
        // Finds the views and sets the first look: comment panel hidden, spinner shown and play
        // button hidden until the service reports a state.
        rootLayout = (RelativeLayout) findViewById(R.id.activity_audio_player);
        sayMessageView = (TextView) findViewById(R.id.say_message_tv);
        noCommentLayout = (LinearLayout) findViewById(R.id.no_comment_layout);
        noCommentLayout.setVisibility(View.GONE);
        commentLayout = (RelativeLayout) findViewById(R.id.comment_layout);
        commentBackView = (ImageView) findViewById(R.id.comment_back);
        commentLayout.setVisibility(View.GONE);
        topLayout = (RelativeLayout) findViewById(R.id.rl_top);
        playCenterLayout = (RelativeLayout) findViewById(R.id.play_center_layout);
        functionLayout = (LinearLayout) findViewById(R.id.ll_function);
        playLayout = (LinearLayout) findViewById(R.id.play_layout);
        titleView = (FocusTextView) findViewById(R.id.title_textview);
        shareButton = (ImageView) findViewById(R.id.iv_share);
        backButton = (ImageView) findViewById(R.id.iv_back);
        previousButton = (ImageView) findViewById(R.id.iv_play_previous);
        playModelButton = (ImageView) findViewById(R.id.iv_play_model);
        nextButton = (ImageView) findViewById(R.id.iv_play_next);
        startTimeView = (TextView) findViewById(R.id.tv_start_time);
        endTimeView = (TextView) findViewById(R.id.tv_end_time);
        progressSeekBar = (SeekBar) findViewById(R.id.sb_play_progress);
        // The seek bar works in percent, 0 to 100; updateProgress and SeekListener convert to and
        // from milliseconds.
        progressSeekBar.setMax(100);
        playButton = (ImageView) findViewById(R.id.iv_play);
        playListButton = (ImageView) findViewById(R.id.iv_play_list);
        setTimeButton = (ImageView) findViewById(R.id.iv_set_time);
        downloadButton = (ImageView) findViewById(R.id.iv_download);
        collectionButton = (ImageView) findViewById(R.id.iv_collection);
        textButton = (ImageView) findViewById(R.id.iv_text);
        progressBar = (ProgressBar) findViewById(R.id.audio_progress_bar);
        percentText = (TextView) findViewById(R.id.percent_text);
        percentText.setVisibility(View.GONE);
        playButton.setVisibility(View.GONE);
        playButton.setImageResource(R.mipmap.button_pause);
        progressBar.setVisibility(View.VISIBLE);
        moveLayout = (RelativeLayout) findViewById(R.id.ll_move);
        avatarView = (SimpleDraweeView) findViewById(R.id.photo_circle_imageview);
        posterView = (PosterView) findViewById(R.id.center_poster_view);
        random = new Random();
        // The first background is picked at random from the four pairs; onProgramChanged then
        // cycles through them in order.
        bgIndex = random.nextInt(4);
        posterView.setPosterBackground(coverBgResIds[bgIndex]);
        // The bitmap is decoded into a field rather than set as a resource so it can be recycled
        // on track change and in onDestroy.
        posterBitmap = BitmapFactory.decodeResource(getResources(), playBgResIds[bgIndex]);
        rootLayout.setBackground(new BitmapDrawable(getResources(), posterBitmap));
        screenHeight = ScreenUtils.getScreenHeight(this);
        commentRecycler = (RecyclerView) findViewById(R.id.play_comment_recyclerview);
        messageLayout = (LinearLayout) findViewById(R.id.layout_play_message);
        recordButton = (ImageView) findViewById(R.id.iv_record);
        messageEdit = (EditText) findViewById(R.id.et_edit_message);
        messageCountView = (TextView) findViewById(R.id.tv_message);
        likeView = (TextView) findViewById(R.id.tv_like);
        // The guide overlay is only looked up and shown on first use; onClick hides it and clears
        // the flag.
        if (PreferenceUtil.getBoolean(context, "isFirstUseApp", true)) {
            guideBgView = (ImageView) findViewById(R.id.iv_manuscript_guide_bg);
            guideBgView.setOnClickListener(this);
            guideBgView.setVisibility(View.VISIBLE);
        }
        messageEdit.setBackgroundResource(R.drawable.message_play_bg_corner);
        commentRecycler.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        // Nested scrolling is off so the comment list does not take over scroll gestures inside
        // its parent.
        commentRecycler.setNestedScrollingEnabled(false);
        // Records the bar's screen y once after the first layout and removes the listener, so the
        // value is measured only after the bar has real bounds.
        functionLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public final void onGlobalLayout() {
                functionLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int[] location = new int[2];
                functionLayout.getLocationOnScreen(location);
                functionLayoutY = location[1];
            }
        });
    }

    @Override
    protected final void initListener() {
        super.initListener();
        // The play area takes raw touches for the swipe gestures in onTouch; the other controls
        // use onClick.
        playLayout.setOnTouchListener(this);
        shareButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
        setTimeButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        collectionButton.setOnClickListener(this);
        textButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        playModelButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        playListButton.setOnClickListener(this);
        // The seek listener also sends the seek start and seek target messages to the service.
        seekListener = new SeekListener(this);
        progressSeekBar.setOnSeekBarChangeListener(seekListener);
        recordButton.setOnClickListener(this);
        messageEdit.setOnClickListener(this);
        messageCountView.setOnClickListener(this);
        likeView.setOnClickListener(this);
        commentBackView.setOnClickListener(this);
        sayMessageView.setOnClickListener(this);
        posterView.setOnClickListener(this);
    }

    /**
     * Sets pendingAction 1 before any check, so if the network dialog is shown its callbacks know
     * to bind the service. It binds at once when not on mobile data, when mobile data is allowed
     * for good, when playback was requested on entry, or when mobile data was allowed once.
     */
    private void connectWhenAllowed() {
        pendingAction = 1;
        if (!NetworkUtils.isMobileNetwork(this)) {
            bindPlayService();
            return;
        }
        if (PreferenceUtil.getBoolean(this, "mobile_net_switch", false)) {
            bindPlayService();
            return;
        }
        if (enterToPlay) {
            bindPlayService();
            return;
        }
        if (mobileNetSwitchOnce) {
            bindPlayService();
            return;
        }
        if (netSetDialog == null) {
            netSetDialog = new DialogNetSetActivity(this);
            netSetDialog.listener = this;
        }
        if (!netSetDialog.isShowing()) {
            netSetDialog.show();
        }
    }

    /**
     * Flag 1 is BIND_AUTO_CREATE, so binding also starts the service; a failed bind leaves
     * serviceBound false so a later call tries again.
     */
    private void bindPlayService() {
        if (!serviceBound) {
            serviceBound = bindService(new Intent(this, AudioPlayerService.class), serviceConnection, 1);
        }
    }

    /**
     * Mode 1 shows the shuffle icon, 2 the cycle icon and 3 the repeat-once icon; any other value
     * leaves the icon unchanged.
     */
    private void setPlayModelIcon(int playModel) {
        switch (playModel) {
            case 1:
                playModelButton.setImageResource(R.mipmap.icon_shuffle);
                return;
            case 2:
                playModelButton.setImageResource(R.mipmap.icon_cycle);
                return;
            case 3:
                playModelButton.setImageResource(R.mipmap.icon_repeatonce);
                break;
            default:
                break;
        }
    }

    /**
     * The collection table name includes the user id from IndexDB, so each account gets its own
     * favourites, while downloads share one table for all users.
     */
    private void initCollectionAndDownloadDb(String parentName) {
        String userId = new IndexDB(getApplicationContext()).getValue("userId");
        if (getResources().getString(R.string.story).equals(parentName)) {
            collectionDb = new ProgramHistoryDatabase(this, "StoryCollection" + userId);
        } else {
            collectionDb = new ProgramHistoryDatabase(this, "StoryCollection" + userId);
        }
        downloadDb = new DownloadDatabase(this, "AudioDownloads");
    }

    /**
     * A null program shows the disabled icon; with login_way 1 the icon is never the selected one
     * because no database lookup is made; programs with free value 1 or 3 always get the disabled
     * icon.
     */
    private void updateCollectionIcon(ProgramInfoData program) {
        if (program == null) {
            collectionButton.setImageResource(R.mipmap.play_collection_disable);
            return;
        }
        // Reads the login preference fresh, unlike the loginWay field, so a login during this
        // screen's life is seen here.
        if (PreferenceUtil.getInt(this, "login_way", 1) == 1) {
            if (program.getFree() != 1 && program.getFree() != 3) {
                collectionButton.setImageResource(R.mipmap.play_icon_collection);
                return;
            }
            collectionButton.setImageResource(R.mipmap.play_collection_disable);
            return;
        }
        // Only programs whose free value is not 1 or 3 reach the collection lookup; the rest fall
        // through to the disabled icon at the end.
        if (program.getFree() != 1 && program.getFree() != 1 && program.getFree() != 3) {
            if (collectionDb != null) {
                if (collectionDb.hasVideo(program.getVideoId())) {
                    collectionButton.setImageResource(R.mipmap.play_icon_collection_sel);
                    return;
                }
                collectionButton.setImageResource(R.mipmap.play_icon_collection);
                return;
            }
            collectionButton.setImageResource(R.mipmap.play_icon_collection);
            return;
        }
        collectionButton.setImageResource(R.mipmap.play_collection_disable);
    }

    /**
     * Same rules as the collection icon: null or free value 1 or 3 disables it, login_way 1 shows
     * the plain icon, and otherwise a download record for the video id shows the downloaded icon.
     */
    private void updateDownloadIcon(ProgramInfoData program) {
        if (program == null) {
            downloadButton.setImageResource(R.mipmap.play_download_disable);
            return;
        }
        if (PreferenceUtil.getInt(this, "login_way", 1) == 1) {
            if (program.getFree() != 1 && program.getFree() != 3) {
                downloadButton.setImageResource(R.mipmap.play_download);
                return;
            }
            downloadButton.setImageResource(R.mipmap.play_download_disable);
            return;
        }
        if (program.getFree() != 1 && program.getFree() != 3) {
            if (downloadDb != null) {
                if (downloadDb.hasVideo(program.getVideoId())) {
                    downloadButton.setImageResource(R.mipmap.play_downloaded);
                    return;
                }
                downloadButton.setImageResource(R.mipmap.play_download);
                return;
            }
            downloadButton.setImageResource(R.mipmap.play_download);
            return;
        }
        downloadButton.setImageResource(R.mipmap.play_download_disable);
    }

    /**
     * Does nothing for null, so the previous title and poster stay on screen.
     */
    private void updateProgramTitle(ProgramInfoData program) {
        if (program != null) {
            titleView.setText(program.getVideoName());
            posterView.setImageSrc(program.getVideoImageUrl());
        }
    }

    /**
     * Turns milliseconds into percent with integer maths: position 30000 of duration 120000 gives
     * 25, and with a 1000 px bar and 20 px left padding the marker moves 25 * 960 / 100 = 240 px
     * right of its layout left. A zero duration shows 0 at both ends; position * 100 stays in int
     * range only for positions below about 21.4 million ms.
     */
    private void updateProgress(int position, int duration) {
        int percent = 0;
        if (duration == 0) {
            position = 0;
        } else {
            percent = position * 100 / duration;
        }
        progressSeekBar.setProgress(percent);
        moveLayout.setX(moveLayout.getLeft()
                + percent * (progressSeekBar.getWidth() - 2 * progressSeekBar.getPaddingLeft()) / 100);
        startTimeView.setText(TimeUtil.formatMillis((long) position));
        endTimeView.setText(TimeUtil.formatMillis((long) duration));
    }

    /**
     * bufferState 2 shows the spinner in place of the play button and any other value shows the
     * button; playState 1 then forces the button back, sets the playing image and starts the spin,
     * while any other state sets the paused image and stops it.
     */
    private void updatePlayState(int playState, int bufferState) {
        if (bufferState == 2) {
            if (progressBar.getVisibility() != View.VISIBLE) {
                progressBar.setVisibility(View.VISIBLE);
                playButton.setVisibility(View.GONE);
            }
        } else if (progressBar.getVisibility() == View.VISIBLE) {
            progressBar.setVisibility(View.GONE);
            playButton.setVisibility(View.VISIBLE);
        }
        if (1 == playState) {
            if (bufferState == 2 && progressBar.getVisibility() == View.VISIBLE) {
                progressBar.setVisibility(View.GONE);
                playButton.setVisibility(View.VISIBLE);
            }
            playButton.setImageResource(R.mipmap.button_play);
            // The old animator is cancelled first so two animators never drive the poster's
            // rotation at the same time.
            float rotation = startRotation;
            if (rotateAnimator != null) {
                rotateAnimator.cancel();
            }
            // the poster keeps spinning from where it stopped
            rotateAnimator = ObjectAnimator.ofFloat(posterView, "rotation", new float[]{rotation, 359.0F + rotation});
            // One full turn takes 11 seconds, a repeat count of -1 means it repeats until
            // cancelled, and the linear interpolator keeps the speed even across repeats.
            rotateAnimator.setDuration(11000L);
            rotateAnimator.setRepeatCount(-1);
            rotateAnimator.setInterpolator(new LinearInterpolator());
            rotateAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Stores each animated angle so a later restart begins from the current
                    // position.
                    startRotation = (Float) animation.getAnimatedValue();
                }
            });
            rotateAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                }

                @Override
                public void onAnimationCancel(Animator animator) {
                    // On cancel the last angle is also copied into rotationOffset.
                    rotationOffset = startRotation;
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }
            });
            rotateAnimator.start();
            return;
        }
        playButton.setImageResource(R.mipmap.button_pause);
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
            rotateAnimator = null;
        }
    }

    /**
     * Shows the given percent while show is true; otherwise resets the text to 100% before hiding
     * it, so the next show does not flash an old value.
     */
    private void updatePercent(boolean show, int percent) {
        if (show) {
            percentText.setVisibility(View.VISIBLE);
            percentText.setText(percent + "%");
            return;
        }
        percentText.setText("100%");
        percentText.setVisibility(View.GONE);
    }

    /**
     * Creates the playlist window once with the shared group list and the current group; later
     * calls only refresh its groups. Pull to refresh is on only when a category was passed and the
     * screen is not in pay mode.
     */
    private void initPlayList() {
        if (playlistDialog == null) {
            playlistDialog = new AudioListWindow(this, findViewById(R.id.activity_audio_player), programList,
                    new ArrayList<ProgramInfoData>(), currentGroup);
            playlistDialog.listener = this;
            pullRefreshGrid = playlistDialog.audioGroupList;
            // startPosition equal to groupTotal means every page is loaded, so all three pull
            // labels say there is no more to load.
            if (pullRefreshGrid != null && startPosition == groupTotal) {
                pullRefreshGrid.getLoadingLayoutProxy()
                        .setPullLabel(getResources().getString(R.string.no_more_resource));
                pullRefreshGrid.getLoadingLayoutProxy()
                        .setRefreshingLabel(getResources().getString(R.string.no_more_resource));
                pullRefreshGrid.getLoadingLayoutProxy()
                        .setReleaseLabel(getResources().getString(R.string.no_more_resource));
            }
            if (category == null) {
                playlistDialog.setPullToRefreshEnabled(false);
            } else {
                playlistDialog.setPullToRefreshEnabled(true);
            }
            // In pay mode the window is fixed on the paid item and its group pay bar is hidden.
            if (showPayLayout) {
                playlistDialog.setPullToRefreshEnabled(false);
                if (payVideoProgram != null) {
                    playlistDialog.selectedGroup = payVideoProgram;
                    playlistDialog.groupPayLayout.setVisibility(View.GONE);
                }
            }
        } else {
            playlistDialog.updateGroupList(programList, currentGroup);
        }
    }

    /**
     * Runs when force is true or the window is showing. It highlights and scrolls to the current
     * group, and if the child panel is showing (or force is true) and the group has type 1 it
     * fills the panel with that group's children; for other types it hides the panel.
     */
    private void refreshPlayList(boolean force) {
        if (force || playlistDialog.isShowing()) {
            int group = proApplication.selectedIndex;
            AudioListWindow window = playlistDialog;
            if (window.groupAdapter != null) {
                window.groupAdapter.selectedPosition = group;
                window.groupAdapter.notifyDataSetChanged();
                window.audioGroupList.getRefreshableView().setSelection(group);
            }
            if (force || playlistDialog.childLayout.isShown()) {
                List<ProgramInfoData> list = proApplication.getProgramList();
                // Guards against a selectedIndex beyond the list, for example index 5 with only 3
                // groups, in which case the child panel is left as it is.
                if (list != null && group < list.size()) {
                    ProgramInfoData program = list.get(group);
                    if (program.getType() == 1) {
                        int child = proApplication.pageIndex;
                        Map<Integer, List<ProgramInfoData>> map = proApplication.getProgramMap();
                        if (map != null && map.containsKey(program.getVideoId())) {
                            List<ProgramInfoData> childList = map.get(program.getVideoId());
                            window.currentProgram = program;
                            window.childTitle.setText(program.getVideoName());
                            window.updateChildList(childList, child);
                        }
                        return;
                    }
                    // Without force a non-group item always closes the child panel; with force it
                    // is closed only for type 2 while the panel is shown.
                    if (!force) {
                        playlistDialog.hideChildPanel();
                        return;
                    }
                    if (program.getType() == 2 && playlistDialog.childLayout.isShown()) {
                        playlistDialog.hideChildPanel();
                    }
                }
            }
        }
    }

    /**
     * Works out the playing item from the shared state: if the group at selectedIndex has type 1,
     * the item is child pageIndex of that group's list in the program map, keyed by the group's
     * video id; otherwise the group entry itself is the item. For example selectedIndex 2 and
     * pageIndex 3 on a type 1 group with 5 children gives child 3. Any index out of range or
     * missing key gives null.
     */
    final ProgramInfoData getCurrentProgram() {
        int group = proApplication.selectedIndex;
        int child = proApplication.pageIndex;
        List<ProgramInfoData> list = proApplication.getProgramList();
        ProgramInfoData program = null;
        if (list != null && list.size() > group) {
            if (list.get(group).getType() == 1) {
                Map<Integer, List<ProgramInfoData>> map = proApplication.getProgramMap();
                if (map != null && map.containsKey(list.get(group).getVideoId())) {
                    List<ProgramInfoData> childList = map.get(list.get(group).getVideoId());
                    if (childList != null && childList.size() > child) {
                        program = childList.get(child);
                    }
                }
            } else {
                program = list.get(group);
            }
        }
        return program;
    }

    /**
     * Always returns true, so play_layout takes every touch and the swipe decision is made only on
     * the up event.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (view.getId() == R.id.play_layout) {
            switch (event.getAction()) {
                // Action 0 is ACTION_DOWN and action 1 is ACTION_UP.
                case 0:
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    break;
                case 1: {
                    touchUpX = event.getX();
                    touchUpY = event.getY();
                    float downX = touchDownX;
                    float upX = touchUpX;
                    float downY = touchDownY;
                    float deltaY = downY - touchUpY;
                    // swipe up opens the comment layout
                    if (deltaY > 110.0F) {
                        // An upward swipe of more than 110 px with less than 130 px sideways drift
                        // opens the panel; a larger sideways drift does nothing, since the break
                        // after this block ends the handling.
                        if (Math.abs(touchDownX - touchUpX) < 130.0F && !commentLayout.isShown()) {
                            commentLayout.setVisibility(View.VISIBLE);
                            ObjectAnimator colorAnimator = ObjectAnimator.ofObject(messageLayout, "backgroundColor",
                                    new ArgbEvaluator(), Integer.valueOf(Integer.MIN_VALUE), Integer.valueOf(-1));
                            colorAnimator.setDuration(600L);
                            colorAnimator.start();
                            ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(commentLayout, "translationY",
                                    new float[]{screenHeight, 0.0F});
                            slideAnimator.setDuration(600L);
                            slideAnimator.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animator) {
                                }

                                @Override
                                public void onAnimationEnd(Animator animator) {
                                }

                                @Override
                                public void onAnimationCancel(Animator animator) {
                                }

                                @Override
                                public void onAnimationRepeat(Animator animator) {
                                }
                            });
                            slideAnimator.start();
                        }
                        break;
                    }
                    // Checked after the swipe-up case, so a swipe that starts on or below the
                    // function bar can still open comments but never changes tracks.
                    if (functionLayoutY > 0 && downY >= functionLayoutY) {
                        break;
                    }
                    // A swipe left of more than 130 px with less than 110 px vertical drift goes
                    // to the next item; for example down at (500, 900) and up at (300, 880) gives
                    // 200 and 20, so it counts.
                    if (downX - upX > 130.0F) {
                        if (Math.abs(deltaY) < 110.0F) {
                            ProgramInfoData program = getCurrentProgram();
                            // A fully downloaded item switches at once without any network check;
                            // otherwise the action is saved as 3 and only sent while some network
                            // is available.
                            if (program != null && program.getIsFinish() == 1) {
                                sendNextMessage();
                                break;
                            }
                            pendingAction = 3;
                            if (NetworkUtils.isNetworkAvailable(this)) {
                                sendNextMessage();
                            }
                        }
                        break;
                    }
                    // The mirror case: a swipe right of more than 130 px with small vertical drift
                    // goes to the previous item, saved as action 4 when it needs the network.
                    if (upX - downX > 130.0F && Math.abs(deltaY) < 110.0F) {
                        ProgramInfoData program = getCurrentProgram();
                        if (program != null && program.getIsFinish() == 1) {
                            sendPreviousMessage();
                            break;
                        }
                        pendingAction = 4;
                        if (NetworkUtils.isNetworkAvailable(this)) {
                            sendPreviousMessage();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
        return true;
    }

    /**
     * Plays the opening animation in reverse; the panel is set to GONE only when the slide ends,
     * so it still counts as shown during the 600 ms and onClick keeps routing clicks to the panel
     * branch until then.
     */
    private void hideCommentLayout() {
        ObjectAnimator colorAnimator = ObjectAnimator.ofObject(messageLayout, "backgroundColor", new ArgbEvaluator(),
                Integer.valueOf(-1), Integer.valueOf(Integer.MIN_VALUE));
        colorAnimator.setDuration(600L);
        colorAnimator.start();
        ObjectAnimator slideAnimator = ObjectAnimator.ofFloat(commentLayout, "translationY",
                new float[]{0.0F, screenHeight});
        slideAnimator.setDuration(600L);
        slideAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public final void onAnimationEnd(Animator animator) {
                commentLayout.setVisibility(View.GONE);
            }

            @Override
            public final void onAnimationCancel(Animator animator) {
            }

            @Override
            public final void onAnimationRepeat(Animator animator) {
            }

            @Override
            public final void onAnimationStart(Animator animator) {
            }
        });
        slideAnimator.start();
    }

    /**
     * Returns true only when the action may run now: on Wi-Fi or another non-mobile network, or on
     * mobile data once it has been allowed once or for good. With no network it toasts; on mobile
     * data without permission it shows the dialog and returns false, leaving the action in
     * pendingAction for the dialog callbacks.
     */
    private boolean checkNetworkAndProceed() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast.show(R.string.network_invalid);
            return false;
        }
        if (!NetworkUtils.isMobileNetwork(this)) {
            return true;
        }
        if (mobileNetSwitchOnce) {
            return true;
        }
        if (PreferenceUtil.getBoolean(this, "mobile_net_switch", false)) {
            return true;
        }
        if (netSetDialog == null) {
            netSetDialog = new DialogNetSetActivity(this);
            netSetDialog.listener = this;
        }
        if (!netSetDialog.isShowing()) {
            netSetDialog.show();
        }
        return false;
    }

    /**
     * Clicks within 300 ms of the last accepted one are dropped; lastClickTime only moves on
     * accepted clicks, so two taps 200 ms apart run the first only.
     */
    @Override
    public void onClick(View view) {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - lastClickTime < 300L) {
            return;
        }
        lastClickTime = currentTimeMillis;
        switch (view.getId()) {
            case R.id.center_poster_view:
                openManuscript();
                AnalyticsUtil.trackEvent(context, "play_manuscript_event_id",
                        getResources().getString(R.string.audio_play_ui),
                        getResources().getString(R.string.manuscript));
                return;
            case R.id.et_edit_message:
                // Message entry needs a passing network and login check; the number passed to
                // openMessageActivity selects the input mode in MessageActivity.
                if (!CommonUtil.checkNetworkAndLogin(context, this)) {
                    toast.show(R.string.login_to_message);
                    return;
                }
                openMessageActivity(1);
                return;
            case R.id.iv_manuscript_guide_bg:
                guideBgView.setVisibility(View.GONE);
                PreferenceUtil.putBoolean(context, "isFirstUseApp", false);
                return;
            case R.id.iv_record:
                if (!CommonUtil.checkNetworkAndLogin(context, this)) {
                    toast.show(R.string.login_to_message);
                    return;
                }
                openMessageActivity(2);
                return;
            case R.id.tv_like:
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    toast.show(R.string.network_invalid);
                }
                if (!CommonUtil.checkNetworkAndLogin(context, this)) {
                    toast.show(R.string.login_to_like);
                    return;
                }
                // likeInProgress stops a second request, and a program already liked (toggle value
                // 1) only toasts.
                if (!likeInProgress) {
                    if (currentProgram == null) {
                        currentProgram = getCurrentProgram();
                        if (currentProgram == null) {
                            return;
                        }
                    }
                    if (currentProgram.getToggleLike() == 1) {
                        toast.show(R.string.already_like);
                        return;
                    }
                    if (likeUrl == null) {
                        likeUrl = new IndexDB(this).getValue("favorLikeUrl");
                    }
                    if (!StringUtil.isNullOrEmpty(likeUrl)) {
                        likeInProgress = true;
                        // The query adds a usertoken placeholder and fixed type values before
                        // CommonUtil.formatWithConfig turns it into the final address.
                        String url = CommonUtil.formatWithConfig(CommonUtil.appendParam(likeUrl,
                                "usertoken=%1$s&type=8&invokeType=0&type=AndroidMobile"));
                        String nickname = dataManager.customerInfo.getNickname();
                        String nicknameParam = StringUtil.isEmpty(nickname) ? "" : nickname;
                        String userid = dataManager.customerInfo.getUserid();
                        // The like request uses its own tag, so the cancel(TAG) calls for share
                        // and pay never drop it; onDestroy cancels it by that tag.
                        new HttpRequest.Builder().tag("likeTag").url(url)
                                .param("activityid", "" + currentProgram.getVideoId())
                                .param("nickname", nicknameParam).param("userid", userid).build()
                                .postForm(String.class, new HttpCallback<String>() {
                                    @Override
                                    public void success(String result) {
                                        likeInProgress = false;
                                        if (messageSender != null) {
                                            Message message = Message.obtain();
                                            message.what = 905;
                                            message.obj = result;
                                            messageSender.sendMessage(message);
                                        }
                                    }

                                    @Override
                                    public void failure(Throwable throwable) {
                                        likeInProgress = false;
                                        toast.show(R.string.like_failed);
                                    }
                                });
                    }
                }
                return;
            case R.id.tv_message:
                openMessageActivity(0);
                return;
            default: {
                int id = view.getId();
                // While the comment panel is shown, every click is consumed here: only the back
                // arrow and the say-message text act, the first closing the panel and the second
                // opening the message screen.
                if (commentLayout.isShown()) {
                    if (id != R.id.comment_back) {
                        if (id == R.id.say_message_tv) {
                            openMessageActivity(0);
                        }
                    } else if (commentLayout.isShown()) {
                        hideCommentLayout();
                    }
                    return;
                }
                if (id == R.id.iv_back) {
                    finish();
                    return;
                }
                if (id == R.id.iv_collection) {
                    // currentProgram is filled lazily from the shared state the first time an
                    // action needs it; onProgramChanged later keeps it up to date.
                    if (currentProgram == null) {
                        currentProgram = getCurrentProgram();
                    }
                    if (CommonUtil.checkNetworkAndLogin(context, this)) {
                        if (currentProgram != null) {
                            // Only programs whose free value is not 1 or 3 can be collected; the
                            // click toggles the database record and the icon together so they stay
                            // in step.
                            if (currentProgram.getFree() != 1 && currentProgram.getFree() != 3) {
                                if (collectionDb == null) {
                                    initCollectionAndDownloadDb(currentProgram.getParentName());
                                }
                                if (collectionDb.hasVideo(currentProgram.getVideoId())) {
                                    collectionDb.deleteVideo(currentProgram.getVideoId());
                                    collectionButton.setImageResource(R.mipmap.play_icon_collection);
                                    toast.show(getResources().getString(R.string.cancel_collection));
                                } else {
                                    collectionButton.setImageResource(R.mipmap.play_icon_collection_sel);
                                    collectionDb.insertProgram(currentProgram);
                                    toast.show(getResources().getString(R.string.collection_success));
                                }
                            } else if (currentProgram.getFree() == 1) {
                                toast.show(getString(R.string.pay_collection));
                            } else if (currentProgram.getFree() == 3) {
                                toast.show(getString(R.string.listen_card_not_collection));
                            }
                        }
                        AnalyticsUtil.trackEvent(context, "play_collection_event_id",
                                getResources().getString(R.string.audio_play_ui),
                                getResources().getString(R.string.collection));
                    }
                    return;
                }
                if (id == R.id.iv_download) {
                    if (currentProgram == null) {
                        currentProgram = getCurrentProgram();
                    }
                    if (CommonUtil.checkNetworkAndLogin(context, this) && currentProgram != null) {
                        downloadProgram(currentProgram);
                        AnalyticsUtil.trackEvent(context, "play_download_event_id",
                                getResources().getString(R.string.audio_play_ui),
                                getResources().getString(R.string.download));
                    }
                    return;
                }
                if (id == R.id.iv_set_time) {
                    if (timerDialog == null) {
                        // The sleep timer popup is created once and then shown or hidden on each
                        // click.
                        timerDialog = new SleepTimePopup(this, findViewById(R.id.activity_audio_player));
                    }
                    timerDialog.toggle();
                    if (currentProgram == null) {
                        currentProgram = getCurrentProgram();
                    }
                    AnalyticsUtil.trackEvent(context, "play_timing_event_id",
                            getResources().getString(R.string.audio_play_ui),
                            getResources().getString(R.string.timing));
                    return;
                }
                if (id == R.id.iv_share) {
                    if (!isSharing) {
                        isSharing = true;
                        toast.show(R.string.share_waiting);
                        // The program is captured at click time; the share request below needs a
                        // share page URL and a cpspid from IndexDB, and a missing one ends the
                        // share with a failure toast.
                        shareProgram = currentProgram;
                        if (shareProgram == null) {
                            shareProgram = getCurrentProgram();
                        }
                        if (shareProgram == null) {
                            isSharing = false;
                            toast.show(getString(R.string.share_failed));
                            return;
                        }
                        IndexDB db = new IndexDB(this);
                        String sharePageUrl = db.getValue("sharePageUrl");
                        if (StringUtil.isEmpty(sharePageUrl)) {
                            isSharing = false;
                            shareProgram = null;
                            toast.show(getString(R.string.share_failed));
                            return;
                        }
                        // bgStyle lets the shared page match this screen's background pair:
                        // bgIndex 2 sends bgStyle 3.
                        int bgStyle = bgIndex + 1;
                        String videoName = shareProgram.getVideoName();
                        String cpspid = db.getValue("cpspid");
                        if (StringUtil.isEmpty(cpspid)) {
                            isSharing = false;
                            shareProgram = null;
                            toast.show(getString(R.string.share_failed));
                            return;
                        }
                        String functionPid = db.getValue("FunctionPid");
                        // The usertoken slot is given the text "%s", so the formatted address
                        // still contains a %s there when it is passed to
                        // CommonUtil.formatWithConfig.
                        String url = CommonUtil.formatWithConfig(String.format(CommonUtil.appendParam(sharePageUrl,
                                "cpspid=%1$s&type=3&title=%2$s&contentImgUrl=%3$s&pid=%4$d&cid=%5$s&programtype=%6$d&categoryName=%7$s&bgStyle=%8$d&broadcastType=4&usertoken=%9$s"),
                                cpspid, null, null, Integer.valueOf(shareProgram.getVideoId()), functionPid,
                                Integer.valueOf(1), videoName, Integer.valueOf(bgStyle), "%s"));
                        // Cancelling by TAG also drops any pending order, status or history
                        // request that uses the same tag.
                        RetrofitClient.getInstance().cancel(TAG);
                        new HttpRequest.Builder().tag(TAG).url(url).build()
                                .get(String.class, new HttpCallback<String>() {
                                    @Override
                                    public void success(String result) {
                                        if (messageSender != null) {
                                            Message message = Message.obtain();
                                            message.what = 318;
                                            message.obj = result;
                                            messageSender.sendMessage(message);
                                        }
                                    }

                                    @Override
                                    public void failure(Throwable throwable) {
                                        isSharing = false;
                                        shareProgram = null;
                                        toast.show(getString(R.string.share_failed));
                                    }
                                });
                        return;
                    }
                    toast.show(R.string.share_waiting);
                    return;
                }
                if (id == R.id.iv_text) {
                    openManuscript();
                    AnalyticsUtil.trackEvent(context, "play_manuscript_event_id",
                            getResources().getString(R.string.audio_play_ui),
                            getResources().getString(R.string.manuscript));
                    return;
                }
                switch (id) {
                    case R.id.iv_play: {
                        ProgramInfoData program = getCurrentProgram();
                        if (program != null) {
                            // A program with free value 1 and a nonzero listener flag cannot be
                            // played here; it only toasts.
                            if (program.getFree() == 1 && program.getIsListener() != 0) {
                                toast.show(R.string.pay_listener);
                                return;
                            }
                            if (downloadDb == null) {
                                downloadDb = new DownloadDatabase(this, "AudioDownloads");
                            }
                            ProgramInfoData downloaded = downloadDb.getProgram(program.getVideoId());
                            // A finished download whose file still exists plays through message
                            // 120 without any network check; anything else needs the network check
                            // and is saved as action 2 first.
                            if (downloaded != null && downloaded.getIsFinish() == 1
                                    && FileUtil.exists(downloaded.getFilePath())) {
                                if (serviceMessenger != null) {
                                    Message message = Message.obtain();
                                    message.what = 120;
                                    try {
                                        serviceMessenger.send(message);
                                        return;
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                        return;
                                    }
                                }
                            } else {
                                pendingAction = 2;
                                if (checkNetworkAndProceed()) {
                                    sendPlayMessage();
                                    return;
                                }
                            }
                            return;
                        }
                        break;
                    }
                    case R.id.iv_play_list:
                        // The window is shown at gravity 80 (bottom) over its anchor, then
                        // refreshed with force so the current group and its children are shown at
                        // once.
                        if (playlistDialog != null && !playlistDialog.isShowing()) {
                            AudioListWindow window = playlistDialog;
                            if (!window.isShowing()) {
                                window.showAtLocation(window.anchorView, 80, 0, 0);
                            }
                            refreshPlayList(true);
                        }
                        break;
                    case R.id.iv_play_model: {
                        // Cycles the mode 1 to 2 to 3 and back to 1, saves it, updates the icon,
                        // toasts the new mode and sends it to the service in message 122.
                        int playModel = PreferenceUtil.getInt(this, "playModel", 1);
                        switch (playModel) {
                            case 1:
                                playModel = 2;
                                break;
                            case 2:
                                playModel = 3;
                                break;
                            case 3:
                                playModel = 1;
                                break;
                            default:
                                break;
                        }
                        PreferenceUtil.putInt(this, "playModel", playModel);
                        setPlayModelIcon(playModel);
                        switch (playModel) {
                            case 1:
                                toast.show(getResources().getString(R.string.play_in_order));
                                break;
                            case 2:
                                toast.show(getResources().getString(R.string.all_cycle_play));
                                break;
                            case 3:
                                toast.show(getResources().getString(R.string.repeat_play));
                                break;
                            default:
                                break;
                        }
                        if (serviceMessenger != null) {
                            Message message = Message.obtain();
                            message.arg1 = playModel;
                            message.what = 122;
                            try {
                                serviceMessenger.send(message);
                                return;
                            } catch (RemoteException e) {
                                e.printStackTrace();
                                return;
                            }
                        }
                        break;
                    }
                    case R.id.iv_play_next: {
                        ProgramInfoData program = getCurrentProgram();
                        // A fully downloaded item goes straight to the service; others need the
                        // network check and are saved as action 3.
                        if (program != null && program.getIsFinish() == 1) {
                            sendNextMessage();
                            return;
                        }
                        pendingAction = 3;
                        if (checkNetworkAndProceed()) {
                            sendNextMessage();
                            return;
                        }
                        break;
                    }
                    case R.id.iv_play_previous: {
                        ProgramInfoData program = getCurrentProgram();
                        if (program != null && program.getIsFinish() == 1) {
                            sendPreviousMessage();
                            return;
                        }
                        // Same as next, saved as action 4.
                        pendingAction = 4;
                        if (checkNetworkAndProceed()) {
                            sendPreviousMessage();
                            return;
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Opens MessageActivity for the current program with request code 33; softInputType is passed
     * through as the input mode (0 from the count, say text and refresh, 1 from the edit box, 2
     * from the record button). onActivityResult reacts to code 33 returning 1001.
     */
    private void openMessageActivity(int softInputType) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast.show(R.string.network_invalid);
            return;
        }
        if (currentProgram == null) {
            currentProgram = getCurrentProgram();
            if (currentProgram == null) {
                return;
            }
        }
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("cur_program_Info_Data", currentProgram);
        intent.putExtra("program_type", 0);
        intent.putExtra("message_softinput_type", softInputType);
        startActivityForResult(intent, 33);
    }

    /**
     * Opens the message the adapter reports as clicked, or falls back to the plain message screen;
     * the adapter callbacks below all come here regardless of which message or comment they pass.
     */
    private void openMessageDetail() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast.show(R.string.network_invalid);
            return;
        }
        if (messageList != null && messageList.size() >= messageAdapter.clickedPosition) {
            MessageDatas datas = messageList.get(messageAdapter.clickedPosition);
            Intent intent = new Intent(this, MessageActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("messageDatasIntent", datas);
            bundle.putInt("message_softinput_type", 0);
            intent.putExtras(bundle);
            startActivityForResult(intent, 33);
            return;
        }
        openMessageActivity(0);
    }

    /**
     * Opens ManuscriptActivity for the current program; it needs the network and silently does
     * nothing when there is no current program.
     */
    private void openManuscript() {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast.show(R.string.network_invalid);
            return;
        }
        if (currentProgram == null) {
            currentProgram = getCurrentProgram();
            if (currentProgram == null) {
                return;
            }
        }
        Intent intent = new Intent();
        intent.setClass(this, ManuscriptActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("programInfoData", currentProgram);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Only programs whose free value is not 1 or 3 can be downloaded, and a video id already in
     * the table only toasts. From API 23 the storage permission is asked first, the rationale is
     * always resumed, and the download starts only when granted; a refusal does nothing.
     */
    private void downloadProgram(final ProgramInfoData program) {
        if (program == null) {
            return;
        }
        if (downloadDb == null) {
            downloadDb = new DownloadDatabase(this, "AudioDownloads");
        }
        if (program.getFree() != 1 && program.getFree() != 3) {
            if (downloadDb.hasVideo(program.getVideoId())) {
                toast.show(R.string.download_exist);
                return;
            }
            if (Build.VERSION.SDK_INT >= 23) {
                PermissionRequest request = PermissionRequest.with(this);
                request.rationaleListener = new PermissionRequest.RationaleListener() {
                    @Override
                    public void onShowRationale(PermissionRequest.Rationale rationale) {
                        rationale.resume();
                    }
                };
                request.permission("android.permission.WRITE_EXTERNAL_STORAGE")
                        .request(new PermissionRequest.PermissionListener() {
                            @Override
                            public void onGranted() {
                                doDownload(program);
                            }

                            @Override
                            public void onDenied() {
                            }
                        });
                return;
            }
            doDownload(program);
            return;
        }
        if (program.getFree() == 1) {
            toast.show(getString(R.string.pay_download));
            return;
        }
        if (program.getFree() == 3) {
            toast.show(getString(R.string.listen_card_not_download));
        }
    }

    /**
     * Highlights the video id in whichever playlist adapter is visible, stores the file path and
     * database record, then starts the download; the record is written before the download starts,
     * so the icon and duplicate checks see it at once.
     */
    final void doDownload(ProgramInfoData program) {
        if (program != null) {
            AudioListWindow window = playlistDialog;
            int videoId = program.getVideoId();
            if (window.childLayout.isShown()) {
                if (window.childAdapter != null) {
                    window.childAdapter.currentVideoId = videoId;
                    window.childAdapter.notifyDataSetChanged();
                }
            } else if (window.groupAdapter != null) {
                window.groupAdapter.currentVideoId = videoId;
                window.groupAdapter.notifyDataSetChanged();
            }
            // Files go under the external storage path in XiaoyuStoryApp/Download, named after the
            // program with slashes replaced, for example "Part 1/2" becomes "Part 1_2.mp3".
            program.setFilePath(CommonUtil.getExternalStoragePath() + "/XiaoyuStoryApp/Download/"
                    + toFileName(program.getVideoName()) + ".mp3");
            downloadDb.insertProgram(program);
            toast.show(R.string.download_success);
            DownloadManager.startDownload(context, program);
            if (currentProgram != null && currentProgram.getVideoId() == program.getVideoId()) {
                downloadButton.setImageResource(R.mipmap.play_downloaded);
            }
        }
    }

    /**
     * Replaces both slash kinds with underscores so a name cannot create subfolders; for example
     * a\b/c becomes a_b_c, and null stays null.
     */
    private static String toFileName(String name) {
        if (name == null) {
            return null;
        }
        return name.replace('/', '_').replace('\\', '_');
    }

    /**
     * Sends command 120; like the next two helpers it drops the command while the service is not
     * connected and only logs a RemoteException.
     */
    private void sendPlayMessage() {
        if (serviceMessenger != null) {
            Message message = Message.obtain();
            message.what = 120;
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends command 124, used for the previous item.
     */
    private void sendPreviousMessage() {
        if (serviceMessenger != null) {
            Message message = Message.obtain();
            message.what = 124;
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends command 123, used for the next item.
     */
    private void sendNextMessage() {
        if (serviceMessenger != null) {
            Message message = Message.obtain();
            message.what = 123;
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A fully downloaded item is selected at once by writing the position into both group and
     * child indexes and sending 116; otherwise the same position is saved as action 6 and sent
     * after the network check.
     */
    @Override
    public final void onProgramClick(int position, ProgramInfoData program) {
        if (program != null && program.getIsFinish() == 1) {
            currentGroup = position;
            currentChild = position;
            proApplication.selectedIndex = position;
            proApplication.pageIndex = position;
            if (serviceMessenger != null) {
                Message message = Message.obtain();
                message.what = 116;
                try {
                    serviceMessenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            pendingAction = 6;
            pendingGroupPos = position;
            pendingChildPos = position;
            if (checkNetworkAndProceed()) {
                playPendingChild();
            }
        }
    }

    /**
     * Copies the pending positions into the mirror fields and ProApplication before sending 116,
     * so the service and getCurrentProgram see the new selection.
     */
    private void playPendingChild() {
        currentGroup = pendingGroupPos;
        currentChild = pendingChildPos;
        proApplication.selectedIndex = pendingGroupPos;
        proApplication.pageIndex = pendingChildPos;
        if (serviceMessenger != null) {
            Message message = Message.obtain();
            message.what = 116;
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills currentProgram if needed, then requires network and login before handing the program
     * to downloadProgram.
     */
    @Override
    public final void onPlayRequest(ProgramInfoData program) {
        if (currentProgram == null) {
            currentProgram = getCurrentProgram();
        }
        if (!CommonUtil.checkNetworkAndLogin(context, this)) {
            return;
        }
        downloadProgram(program);
    }

    /**
     * A group that already has a non-empty child list in the map just opens it; the playing child
     * is highlighted only when this group is the current one and the child index fits, otherwise
     * -1 highlights nothing. A group without children is sent to the service as command 125 when
     * the network is available.
     */
    @Override
    public final void onGroupClick(int position, ProgramInfoData program) {
        Map<Integer, List<ProgramInfoData>> map = proApplication.getProgramMap();
        if (map != null && map.containsKey(program.getVideoId())) {
            if (map.get(program.getVideoId()) != null && map.get(program.getVideoId()).size() > 0) {
                playlistDialog.updateChildList(map.get(program.getVideoId()), 0);
                if (getCurrentProgram() != null) {
                    int group = proApplication.selectedIndex;
                    int child = proApplication.pageIndex;
                    List<ProgramInfoData> childList = map.get(program.getVideoId());
                    if (position == group && child < childList.size()) {
                        playlistDialog.updateChildList(childList, child);
                        return;
                    }
                    playlistDialog.updateChildList(childList, -1);
                }
                return;
            }
            if (NetworkUtils.isNetworkAvailable(this)) {
                sendPlayProgram(position, program);
                return;
            }
            toast.show(R.string.network_invalid);
            return;
        }
        if (NetworkUtils.isNetworkAvailable(this)) {
            sendPlayProgram(position, program);
            return;
        }
        toast.show(R.string.network_invalid);
    }

    /**
     * Sends command 125 with the list position in arg1 and the program in obj.
     */
    private void sendPlayProgram(int position, ProgramInfoData program) {
        if (serviceMessenger != null) {
            Message message = Message.obtain();
            message.arg1 = position;
            message.obj = program;
            message.what = 125;
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the pulled grid so the 136 and 139 replies can end its refresh, then asks the service
     * for more with command 137.
     */
    @Override
    public final void onListRefresh(PullToRefreshGridView view) {
        pullRefreshGrid = view;
        if (serviceMessenger != null) {
            Message message = Message.obtain();
            message.what = 137;
            message.obj = true;
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                // ignored
            }
        }
    }

    /**
     * A fully downloaded child is played at once: its group is found by compilation id in the
     * group list, written with the child index into ProApplication, and 116 is sent. Other
     * children need some network, then the same lookup is saved as action 6 and run after the
     * mobile-data check.
     */
    @Override
    public final void onChildClick(int child, ProgramInfoData program) {
        if (program != null && program.getIsFinish() == 1) {
            if (program == null) {
                toast.show(R.string.program_does_not_exist);
                return;
            }
            // A compilation id missing from the group list gives -1 and stops with a not-found
            // toast, so no invalid index is written.
            int group = findProgramIndex(program.getCompilationId());
            if (group < 0) {
                toast.show(R.string.program_does_not_exist);
                return;
            }
            proApplication.selectedIndex = group;
            proApplication.pageIndex = child;
            if (serviceMessenger != null) {
                Message message = Message.obtain();
                message.what = 116;
                try {
                    serviceMessenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
            return;
        }
        if (NetworkUtils.isNetworkAvailable(this)) {
            pendingChild = child;
            pendingProgram = program;
            if (pendingProgram == null) {
                toast.show(R.string.program_does_not_exist);
                return;
            }
            int group = findProgramIndex(pendingProgram.getCompilationId());
            if (group < 0) {
                toast.show(R.string.program_does_not_exist);
                return;
            }
            int childPos = pendingChild;
            pendingAction = 6;
            pendingGroupPos = group;
            pendingChildPos = childPos;
            if (checkNetworkAndProceed()) {
                playPendingChild();
            }
        }
    }

    /**
     * Linear search for the first group whose video id equals the given id; returns -1 for an
     * empty or null list or no match.
     */
    private int findProgramIndex(int videoId) {
        List<ProgramInfoData> list = proApplication.getProgramList();
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                if (videoId == list.get(i).getVideoId()) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same as onPlayRequest: after the network and login check the program is handed to
     * downloadProgram.
     */
    @Override
    public final void onPayRequest(ProgramInfoData program) {
        if (currentProgram == null) {
            currentProgram = getCurrentProgram();
        }
        if (!CommonUtil.checkNetworkAndLogin(context, this)) {
            return;
        }
        downloadProgram(program);
    }

    /**
     * Second pay step, called from the pay popup with the chosen channel. It needs a program and a
     * unifiedOrderUrl in IndexDB, otherwise it posts 889 for the failure dialog; on success it
     * shows the loading dialog and requests an order, whose reply goes to 320.
     */
    @Override
    public final void onPay(ProgramInfoData program, int payType) {
        this.payType = payType;
        if (program == null) {
            if (messageSender != null) {
                messageSender.sendEmptyMessage(889);
            }
            return;
        }
        IndexDB db = new IndexDB(this);
        String orderUrl = db.getValue("unifiedOrderUrl");
        if (StringUtil.isEmpty(orderUrl)) {
            if (messageSender != null) {
                messageSender.sendEmptyMessage(889);
            }
            return;
        }
        orderId = null;
        if (payLoadingDialog == null) {
            payLoadingDialog = new PayLoadingDialog(this);
        }
        payLoadingDialog.showPayLoadingDialog();
        String userId = db.getValue("userId");
        // The order query carries the user id, product id, compilation id, a fixed content type 1
        // and the parent id; for example product 7, compilation 42 and parent 3 give
        // productid=7&contentid=42&contenttype=1&categoryid=3 before the token placeholder.
        String url = CommonUtil.formatWithConfig(String.format(CommonUtil.appendParam(orderUrl,
                "userid=%1$s&productid=%2$d&contentid=%3$d&contenttype=%4$d&categoryid=%5$d&usertoken=%6$s"), userId,
                Integer.valueOf(program.getProductid()), Integer.valueOf(program.getCompilationId()), Integer.valueOf(1),
                Integer.valueOf(program.getParentId()), "%s").trim());
        RetrofitClient.getInstance().cancel(TAG);
        new HttpRequest.Builder().tag(TAG).url(url).build().get(String.class, new HttpCallback<String>() {
            @Override
            public void success(String result) {
                if (messageSender != null) {
                    Message message = Message.obtain();
                    message.what = 320;
                    message.obj = result;
                    messageSender.sendMessage(message);
                }
            }

            @Override
            public void failure(Throwable throwable) {
                onPayFailed();
            }
        });
    }

    /**
     * First pay step: needs a network and a login; with login_way 1 it shows the login dialog
     * instead. Only then is the program stored as payProgram and the pay popup shown.
     */
    @Override
    public final void onPay(ProgramInfoData program) {
        boolean networkAvailable = NetworkUtils.isNetworkAvailable(this);
        boolean canPay = false;
        if (networkAvailable) {
            if (PreferenceUtil.getInt(this, "login_way", 1) != 1) {
                canPay = true;
            } else {
                showLoginDialog();
            }
        } else {
            toast.show(getResources().getString(R.string.network_invalid));
        }
        if (!canPay) {
            return;
        }
        if (program == null) {
            return;
        }
        payProgram = program;
        showPayDialog(program);
    }

    /**
     * Offers to buy a program that cannot be played for free; with login_way 1 it asks to log in,
     * and only free value 1 shows the buy dialog, whose buy button goes to onPay(program).
     */
    @Override
    public final void onFreeListen(final ProgramInfoData program) {
        if (program == null) {
            toast.show(R.string.buy_failed);
            return;
        }
        if (loginWay == 1) {
            showLoginDialog();
            return;
        }
        if (program.getFree() == 1) {
            if (NetworkUtils.isNetworkAvailable(this)) {
                CustomDialog.Builder builder = new CustomDialog.Builder(this, (byte) 0);
                builder.backgroundRes = R.mipmap.popup_bought_bg;
                builder.setMessage(R.string.pay_to_listener);
                builder.setPositiveButton(R.string.buy_now, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        onPay(program);
                    }
                });
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.create().show();
                return;
            }
            toast.show(R.string.network_invalid);
        }
    }

    private void hidePayLoading() {
        if (payLoadingDialog != null) {
            payLoadingDialog.hideLoadingDialog();
        }
    }

    /**
     * Hides the loading dialog and posts 889 so the failure dialog is shown on the main thread.
     */
    final void onPayFailed() {
        hidePayLoading();
        if (messageSender != null) {
            messageSender.sendEmptyMessage(889);
        }
    }

    /**
     * EventBus calls this main-thread handler by its name: "paySuccess" posts 902, "retryPay"
     * reopens the pay popup for the item being bought, and "listener" starts playback of the first
     * item in pay mode or of the first playable child otherwise.
     */
    public void onEventMainThread(StringWrapper event) {
        if (event != null) {
            switch (event.value) {
                case "paySuccess":
                    if (messageSender != null) {
                        messageSender.sendEmptyMessage(902);
                    }
                    break;
                case "retryPay":
                    if (showPayLayout && payVideoProgram != null) {
                        showPayDialog(payVideoProgram);
                        return;
                    }
                    showPayDialog(payProgram);
                    break;
                case "listener":
                    if (showPayLayout) {
                        playFirstProgram();
                        return;
                    }
                    playNextAvailable();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * After buying in pay mode, marks the bought item and each group entry whose compilation id
     * equals its video id as free value 2, hides the group pay bar, refreshes the groups and icons
     * from the first group, and marks every child in its list as 2.
     */
    private void onPayVideoUnlocked() {
        if (payVideoProgram == null) {
            return;
        }
        payVideoProgram.setFree(2);
        programList = proApplication.getProgramList();
        currentGroup = proApplication.selectedIndex;
        if (programList != null && programList.size() > 0) {
            for (int i = 0; i < programList.size(); i++) {
                if (programList.get(i).getCompilationId() == payVideoProgram.getVideoId()) {
                    programList.get(i).setFree(2);
                }
            }
            AudioListWindow window = playlistDialog;
            if (window.groupPayLayout != null) {
                window.groupPayLayout.setVisibility(View.GONE);
            }
            playlistDialog.updateGroupList(programList, currentGroup);
            updateDownloadIcon(programList.get(0));
            updateCollectionIcon(programList.get(0));
        }
        programGroups = proApplication.getProgramMap();
        if (programGroups != null && programGroups.containsKey(payVideoProgram.getVideoId())) {
            List<ProgramInfoData> list = programGroups.get(payVideoProgram.getVideoId());
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    list.get(i).setFree(2);
                }
                programGroups.put(payVideoProgram.getVideoId(), list);
            }
        }
    }

    /**
     * After a normal purchase, marks payProgram and its entry in the group list as free value 2
     * and refreshes the groups, then marks each child in its list as 2, hides the child pay bar
     * and shows that list; when it has no children an empty child list is shown.
     */
    private void onProgramUnlocked() {
        if (payProgram == null) {
            return;
        }
        payProgram.setFree(2);
        programList = proApplication.getProgramList();
        currentGroup = proApplication.selectedIndex;
        currentChild = proApplication.pageIndex;
        if (programList != null && programList.size() > 0) {
            for (int i = 0; i < programList.size(); i++) {
                if (programList.get(i).getVideoId() == payProgram.getVideoId()) {
                    programList.get(i).setFree(2);
                    playlistDialog.updateGroupList(programList, currentGroup);
                    break;
                }
            }
        }
        programGroups = proApplication.getProgramMap();
        if (programGroups != null && programGroups.containsKey(payProgram.getVideoId())) {
            List<ProgramInfoData> list = programGroups.get(payProgram.getVideoId());
            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    list.get(i).setFree(2);
                }
                programGroups.put(payProgram.getVideoId(), list);
                AudioListWindow window = playlistDialog;
                if (window.childPayLayout != null) {
                    window.childPayLayout.setVisibility(View.GONE);
                }
                playlistDialog.updateChildList(list, -1);
                return;
            }
            playlistDialog.updateChildList(new ArrayList<ProgramInfoData>(), -1);
            return;
        }
        playlistDialog.updateChildList(new ArrayList<ProgramInfoData>(), -1);
    }

    /**
     * Counts above 999 show as 999+, so 1500 shows the like text followed by 999+. The selected
     * heart needs login_way other than 1, a toggle value of 1 and a count above 0.
     */
    private void updateLikeView(int likeCount, int toggleLike) {
        if (likeCount > 999) {
            likeView.setText(getString(R.string.like) + "999+");
        } else {
            likeView.setText(getString(R.string.like) + String.valueOf(likeCount));
        }
        Drawable drawable;
        if (PreferenceUtil.getInt(this, "login_way", 1) != 1 && toggleLike == 1 && likeCount > 0) {
            drawable = getResources().getDrawable(R.mipmap.play_like_icon_sel);
        } else {
            drawable = getResources().getDrawable(R.mipmap.play_like_icon);
        }
        // setCompoundDrawables needs bounds set by hand, taken here from the drawable's own size.
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getMinimumHeight());
        likeView.setCompoundDrawables(null, drawable, null, null);
    }

    /**
     * Shows 0 for zero or negative counts, the number itself below 99, and 99+ from 99 up, so 98
     * shows 98 and 99 shows 99+; the empty-comments view is shown only when the count is 0 or
     * less.
     */
    private void updateMessageCount(int count) {
        if (count <= 0) {
            messageCountView.setText(getResources().getString(R.string.leave_message) + "0");
        } else if (count < 99) {
            messageCountView.setText(getResources().getString(R.string.leave_message) + count);
        } else {
            messageCountView.setText(getResources().getString(R.string.leave_message) + "99+");
        }
        if (count <= 0) {
            noCommentLayout.setVisibility(View.VISIBLE);
            return;
        }
        noCommentLayout.setVisibility(View.GONE);
    }

    /**
     * Creates the pay popup once, binds the program only when it is not already showing, then
     * closes the playlist so the popup is on top.
     */
    final void showPayDialog(ProgramInfoData program) {
        if (detailDialog == null) {
            detailDialog = new PayPopupWindow(this, findViewById(R.id.activity_audio_player));
            detailDialog.callback = this;
        }
        if (detailDialog != null && !detailDialog.isShowing()) {
            detailDialog.bindData(program);
            detailDialog.show();
            playlistDialog.dismiss();
        }
    }

    /**
     * The positive button here is the cancel action and the negative button opens the welcome
     * screen with isExitToLogin set, which is the login action.
     */
    private void showLoginDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this, (byte) 0);
        builder.backgroundRes = R.mipmap.popup_login_bg;
        builder.setMessage(R.string.login_pay);
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.login, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setClass(AudioPlayerActivity.this, WelcomeActivity.class);
                intent.putExtra("isExitToLogin", true);
                startActivity(intent);
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    /**
     * In pay mode, starts the first item (group 0, child 0) through 116 when a network is
     * available.
     */
    final void playFirstProgram() {
        if (payVideoProgram == null) {
            return;
        }
        if (NetworkUtils.isNetworkAvailable(this)) {
            currentGroup = 0;
            currentChild = 0;
            proApplication.selectedIndex = 0;
            proApplication.pageIndex = 0;
            if (serviceMessenger != null) {
                Message message = Message.obtain();
                message.what = 116;
                try {
                    serviceMessenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        } else {
            toast.show(R.string.network_invalid);
        }
    }

    /**
     * Finds the group whose name equals the bought program's name, then the first child that is
     * not paid-only or has listener flag 0, and sends 116 for it. For example children with (free,
     * listener) of (1,1), (1,0), (2,1) pick index 1; no match leaves pendingChild at -1 and sends
     * nothing.
     */
    final void playNextAvailable() {
        if (payProgram == null) {
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast.show(R.string.network_invalid);
            return;
        }
        programList = proApplication.getProgramList();
        programGroups = proApplication.getProgramMap();
        currentGroup = proApplication.selectedIndex;
        currentChild = proApplication.pageIndex;
        if (programList != null && programList.size() > 0) {
            ProgramInfoData group = null;
            int groupIndex = -1;
            for (int i = 0; i < programList.size(); i++) {
                if (TextUtils.equals(programList.get(i).getVideoName(), payProgram.getVideoName())) {
                    group = programList.get(i);
                    groupIndex = i;
                    break;
                }
            }
            if (group != null && programGroups != null && programGroups.containsKey(group.getVideoId())
                    && programGroups.get(group.getVideoId()) != null
                    && programGroups.get(group.getVideoId()).size() > 0) {
                List<ProgramInfoData> list = programGroups.get(group.getVideoId());
                int childIndex = -1;
                if (list != null && list.size() > 0) {
                    // first child that can be played without paying
                    for (int i = 0; i < list.size(); i++) {
                        if (list.get(i).getFree() != 1 || list.get(i).getIsListener() == 0) {
                            childIndex = i;
                            break;
                        }
                    }
                }
                pendingChild = childIndex;
                if (pendingChild >= 0) {
                    pendingProgram = programGroups.get(group.getVideoId()).get(pendingChild);
                    proApplication.selectedIndex = groupIndex;
                    proApplication.pageIndex = pendingChild;
                    if (serviceMessenger != null) {
                        Message message = Message.obtain();
                        message.what = 116;
                        try {
                            serviceMessenger.send(message);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * All four message adapter callbacks ignore their arguments and go through openMessageDetail,
     * which uses the adapter's clicked position.
     */
    @Override
    public final void onMessageSelected(MessageDatas datas) {
        openMessageDetail();
    }

    @Override
    public final void onCommentSelected(MessageDatas datas, CommentDatas commentDatas) {
        openMessageDetail();
    }

    @Override
    public final void onCommentConfig(CommentConfig config) {
        openMessageDetail();
    }

    @Override
    public final void onMessageRemoved(MessageDatas datas) {
        openMessageDetail();
    }

    @Override
    public final void onRefresh() {
        // The adapter's refresh request opens the full message screen rather than reloading here.
        openMessageActivity(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request 888 re-reads the once preference and replays the deferred action. Action 1 binds
        // if mobile data is allowed for good, or else goes through connectWhenAllowed again; other
        // actions run only when it is allowed for good, otherwise the check (and its dialog) runs
        // again.
        if (requestCode == 888) {
            mobileNetSwitchOnce = PreferenceUtil.getBoolean(this, "mobileNetSwitchOnece", false);
            if (pendingAction == 1) {
                if (!PreferenceUtil.getBoolean(this, "mobile_net_switch", false)) {
                    connectWhenAllowed();
                    return;
                }
                bindPlayService();
                return;
            }
            if (!PreferenceUtil.getBoolean(this, "mobile_net_switch", false)) {
                checkNetworkAndProceed();
                return;
            }
            if (pendingAction == 4) {
                sendPreviousMessage();
                return;
            }
            if (pendingAction == 3) {
                sendNextMessage();
                return;
            }
            if (pendingAction == 2) {
                sendPlayMessage();
                return;
            }
            if (pendingAction == 6) {
                playPendingChild();
            }
        } else if (33 == requestCode && resultCode == 1001 && serviceMessenger != null) {
            Message message = Message.obtain();
            message.what = 141;
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                // ignored
            }
        }
    }

    /**
     * Allowing mobile data once is saved both to the preference and to the field, then the
     * deferred action runs; pendingAction 0 does nothing.
     */
    @Override
    public void onAllowClick(View view) {
        PreferenceUtil.putBoolean(this, "mobileNetSwitchOnece", true);
        mobileNetSwitchOnce = true;
        if (pendingAction == 1) {
            bindPlayService();
            return;
        }
        if (pendingAction == 4) {
            sendPreviousMessage();
            return;
        }
        if (pendingAction == 3) {
            sendNextMessage();
            return;
        }
        if (pendingAction == 2) {
            sendPlayMessage();
            return;
        }
        if (pendingAction == 6) {
            playPendingChild();
        }
    }

    /**
     * Refusing mobile data only matters for the service bind: on mobile data without the permanent
     * setting the screen closes, and on any other connection it binds anyway. Other deferred
     * actions are just dropped.
     */
    @Override
    public final void onNotAllowed() {
        if (pendingAction == 1 && NetworkUtils.isNetworkAvailable(this)) {
            if (NetworkUtils.isMobileNetwork(this) && !PreferenceUtil.getBoolean(this, "mobile_net_switch", false)) {
                finish();
                return;
            }
            bindPlayService();
        }
    }

    /**
     * Stops the adapter's voice-message player and resets its playing animation to the first
     * frame, so audio comments do not keep playing in the background.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (messageAdapter != null) {
            MessageAdapter adapter = messageAdapter;
            if (adapter.audioPlayer != null) {
                adapter.audioPlayer.stop();
            }
            if (adapter.playingDrawable != null) {
                adapter.playingDrawable.stop();
                adapter.playingDrawable.selectDrawable(0);
            }
        }
    }

    /**
     * Sends 152 with arg1 1 while the Messenger is still valid, before unbinding; then it drops
     * the handlers so late network replies are ignored, stops the spin, recycles both bitmaps and
     * cancels both request tags.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceMessenger != null) {
            Message message = Message.obtain();
            message.what = 152;
            message.arg1 = 1;
            try {
                serviceMessenger.send(message);
            } catch (RemoteException e) {
                // ignored
            }
        }
        if (messageAdapter != null) {
            messageAdapter.release();
        }
        EventBus.getDefault().unregister(this);
        if (serviceBound) {
            unbindService(serviceConnection);
            serviceBound = false;
        }
        if (messageSender != null) {
            messageSender.removeAllCallbacks();
            messageSender = null;
        }
        if (uiHandler != null) {
            uiHandler.removeCallbacksAndMessages(null);
            uiHandler = null;
        }
        if (rotateAnimator != null) {
            rotateAnimator.cancel();
            rotateAnimator = null;
        }
        if (posterView != null) {
            PosterView view = posterView;
            if (view.bitmap != null && !view.bitmap.isRecycled()) {
                view.bitmap.recycle();
                view.bitmap = null;
            }
        }
        if (posterBitmap != null && !posterBitmap.isRecycled()) {
            posterBitmap.recycle();
            posterBitmap = null;
        }
        RetrofitClient.getInstance().cancel(TAG);
        RetrofitClient.getInstance().cancel("likeTag");
    }

    /**
     * Returns result code 2 to the pay detail screen that opened this one.
     */
    private void setResultPaid() {
        if (fromPayDetail) {
            setResult(2, new Intent());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key code 4 is BACK and action 0 is ACTION_DOWN; while the comment panel is shown the
        // back key only closes it instead of leaving the screen.
        if (keyCode == 4 && event.getAction() == 0 && commentLayout.isShown()) {
            hideCommentLayout();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * A finished download whose file exists binds the service at once without asking about mobile
     * data; a missing record, an unfinished download or a missing file goes through
     * connectWhenAllowed.
     */
    private void checkLocalAndConnect() {
        ProgramInfoData program = getCurrentProgram();
        if (program != null) {
            if (downloadDb == null) {
                downloadDb = new DownloadDatabase(this, "AudioDownloads");
            }
            if (downloadDb.hasVideo(program.getVideoId())) {
                ProgramInfoData downloaded = downloadDb.getProgram(program.getVideoId());
                if (downloaded.getIsFinish() == 1 && FileUtil.exists(downloaded.getFilePath())) {
                    bindPlayService();
                    return;
                }
                connectWhenAllowed();
                return;
            }
            connectWhenAllowed();
            return;
        }
        connectWhenAllowed();
    }

    /**
     * Only runs for a screen opened from history with a detail URL; the reply is parsed on the
     * main thread through 315 and a failure is ignored, leaving the shared list unchanged.
     */
    private void requestHistoryDetail() {
        if (historyProgram != null && !StringUtil.isEmpty(historyProgram.getDetailUrl())) {
            // The first placeholder becomes %s for CommonUtil.formatWithConfig and the second
            // becomes 0, so isPagination=0 asks for the unpaged list; requestPayDetail uses 1
            // instead.
            String url = CommonUtil.formatWithConfig(CommonUtil.appendParam(historyProgram.getDetailUrl(),
                    "usertoken=%1$s&isPagination=%2$s&type=AndroidMobile").replace("%1$s", "%s").replace("%2$s", "0").trim());
            RetrofitClient.getInstance().cancel(TAG);
            new HttpRequest.Builder().tag(TAG).url(url).build().get(String.class, new HttpCallback<String>() {
                @Override
                public void success(String result) {
                    if (messageSender != null) {
                        Message message = Message.obtain();
                        message.what = 315;
                        message.obj = result;
                        messageSender.sendMessage(message);
                    }
                }

                @Override
                public void failure(Throwable throwable) {
                }
            });
        }
    }

    /**
     * Needs return code "0" and a non-empty series list. Each entry with media type 1 becomes a
     * standalone type 2 program that inherits its parent, compilation, price and image data from
     * the history entry and takes the first non-empty play URL as its download URL.
     */
    private void parseHistoryDetail(String result) {
        DetailInfoDatas datas = JsonParser.parseDetailInfoDatas(result);
        if (datas != null && "0".equals(datas.getReturnCode())) {
            if (datas.getSeriesList() != null && datas.getSeriesList().getList() != null
                    && datas.getSeriesList().getList().size() > 0) {
                List<SeriesList> seriesList = datas.getSeriesList().getList();
                List<ProgramInfoData> programs = new ArrayList<>();
                int playIndex = -1;
                for (int i = 0; i < seriesList.size(); i++) {
                    SeriesList series = seriesList.get(i);
                    if (series.getMediaType() == 1) {
                        ProgramInfoData program = new ProgramInfoData();
                        program.setParentId(historyProgram.getParentId());
                        program.setParentName(historyProgram.getParentName());
                        program.setParentImageUrl(historyProgram.getParentImageUrl());
                        program.setVideoId(series.getId());
                        program.setVideoName(series.getName());
                        if (StringUtil.isEmpty(series.getImage())) {
                            program.setVideoImageUrl(historyProgram.getVideoImageUrl());
                        } else {
                            program.setVideoImageUrl(series.getImage());
                        }
                        program.setCompilationId(historyProgram.getCompilationId());
                        program.setCompilationName(historyProgram.getCompilationName());
                        program.setCompilationImage(historyProgram.getCompilationImage());
                        program.setType(2);
                        program.setParentIsSeries(1);
                        program.setMediaType(series.getMediaType());
                        program.setDetailUrl(historyProgram.getDetailUrl());
                        program.setRecommendImgUrl(historyProgram.getRecommendImgUrl());
                        program.setPlayCount(series.getPlaycount());
                        program.setTerminalStateUrl(series.getTerminalStateUrl());
                        program.setDuration(series.getDuration());
                        program.setLookatthetime(series.getLookatthetime());
                        program.setIsListener(series.getIsListener());
                        program.setManuscriptUrl(series.getManuscriptUrl());
                        // Price data comes from the first charge entry only and is copied to every
                        // built program.
                        if (datas.getCharge() != null && datas.getCharge().size() > 0) {
                            program.setFree(datas.getCharge().get(0).getFree());
                            program.setProductid(datas.getCharge().get(0).getProductid());
                            program.setProductprice(datas.getCharge().get(0).getProductprice());
                        }
                        List<Mediacontents> mediacontents = series.getMediacontents();
                        if (mediacontents != null && mediacontents.size() > 0) {
                            for (int j = 0; j < mediacontents.size(); j++) {
                                if (!StringUtil.isEmpty(mediacontents.get(j).getPlayurl())) {
                                    program.setDownloadUrl(mediacontents.get(j).getPlayurl());
                                    break;
                                }
                            }
                        }
                        programs.add(program);
                        // playIndex is the position in the built list, not in the series list:
                        // series [5 (type 1), 7 (type 2), 9 (type 1)] with history id 9 gives
                        // programs [5, 9] and playIndex 1.
                        if (playIndex == -1 && seriesList.get(i).getId() == historyProgram.getVideoId()) {
                            playIndex = programs.size() - 1;
                        }
                    }
                }
                // The shared state is replaced only when the history item was found; the program
                // map is cleared because the built list is flat, and group and child index are
                // both set to the play position.
                if (playIndex != -1 && programs.size() > 0) {
                    proApplication.programList = programs;
                    proApplication.programMap = null;
                    proApplication.selectedIndex = playIndex;
                    proApplication.pageIndex = playIndex;
                    programList = programs;
                    currentGroup = playIndex;
                    currentChild = playIndex;
                    initPlayList();
                }
            }
        }
    }

    /**
     * Builds the share data from the reply and shows the share dialog; both outcomes clear
     * isSharing and shareProgram so a new share can start.
     */
    private void shareWithResult(String shareResult) {
        if (shareUtil == null) {
            shareUtil = new ShareUtil(this);
        }
        int shareType = shareProgram.getType() == 1 ? 5 : shareProgram.getType() == 2 ? 4 : 0;
        shareUtil.setProgramInfo(shareProgram, shareType);
        ShareDatas datas = shareUtil.buildShareDatas(shareResult, shareProgram);
        if (datas != null) {
            shareUtil.showShareDialog(datas);
            isSharing = false;
            shareProgram = null;
            return;
        }
        isSharing = false;
        toast.show(getString(R.string.share_failed));
        shareProgram = null;
    }

    /**
     * Second order step: needs a chosen channel, a result of 1 with a record id, and a
     * payOrdersUrl in IndexDB; it stores the record id as orderId and sends the channel, with the
     * reply going to 321. Any missing piece ends in onPayFailed.
     */
    private void requestPayOrders(PayOrderResult result) {
        if (payType != -1 && result != null && result.getResult() == 1 && result.getRecordId() != null) {
            String payOrdersUrl = new IndexDB(this).getValue("payOrdersUrl");
            if (!StringUtil.isEmpty(payOrdersUrl)) {
                orderId = result.getRecordId();
                String url = CommonUtil.formatWithConfig(String.format(CommonUtil.appendParam(payOrdersUrl,
                        "orderNums=%1$s&payType=%2$d&serviceType=10005&is_test=1&iot_client_id=YOUR_CLIENT_ID&usertoken=%3$s&type=AndroidMobile"),
                        orderId, Integer.valueOf(payType), "%s").trim());
                RetrofitClient.getInstance().cancel(TAG);
                new HttpRequest.Builder().tag(TAG).url(url).build().get(String.class, new HttpCallback<String>() {
                    @Override
                    public void success(String response) {
                        if (messageSender != null) {
                            Message message = Message.obtain();
                            message.what = 321;
                            message.obj = response;
                            messageSender.sendMessage(message);
                        }
                    }

                    @Override
                    public void failure(Throwable throwable) {
                        onPayFailed();
                    }
                });
                return;
            }
        }
        onPayFailed();
    }

    /**
     * Channel 2 runs PayTask.payV2 on a new thread, since it blocks, and posts its result map as
     * 888. Channel 1 parses the record id as JSON and sends a pay request through the WeChat SDK,
     * whose result arrives later as a "paySuccess" event. Any other channel does nothing.
     */
    private void startPay(PayOrderResult result) {
        if (payType == 2) {
            final String orderInfo = result.getRecordId();
            Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    Map<String, String> payResult = new PayTask(AudioPlayerActivity.this).payV2(orderInfo, true);
                    if (messageSender != null) {
                        Message message = Message.obtain();
                        message.what = 888;
                        message.obj = payResult;
                        messageSender.sendMessage(message);
                    }
                }
            };
            hidePayLoading();
            new Thread(payRunnable).start();
            return;
        }
        if (payType == 1) {
            String recordId = result.getRecordId();
            if (recordId == null) {
                onPayFailed();
                return;
            }
            try {
                JSONObject object = new JSONObject(recordId);
                // Without an app_id key the JSON cannot be a pay request, so the flow ends in
                // onPayFailed; a missing key among the others throws JSONException, which also
                // ends there.
                if (object.has("app_id")) {
                    PayReq req = new PayReq();
                    req.appId = object.getString("app_id");
                    req.partnerId = object.getString("partner_id");
                    req.prepayId = object.getString("prepay_id");
                    req.nonceStr = object.getString("nonce_str");
                    req.timeStamp = object.getString("timestamp");
                    req.packageValue = object.getString("package");
                    req.sign = object.getString("sign");
                    WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID").sendReq(req);
                    hidePayLoading();
                    return;
                }
                onPayFailed();
            } catch (JSONException e) {
                e.printStackTrace();
                onPayFailed();
            }
        }
    }

    /**
     * Runs for a "9000" status from the channel 2 path: it queries the order status through 323,
     * clears the shared current program, tells other screens about the bought program, unlocks it
     * in the lists and offers to play it now.
     */
    private void onPaySuccess() {
        if (messageSender != null) {
            messageSender.sendEmptyMessage(323);
        }
        proApplication.currentProgram = null;
        EventBus.getDefault().post(new ProgramInfoHolder("updatePayProgramInfo", payProgram));
        if (showPayLayout) {
            setResultPaid();
            onPayVideoUnlocked();
        } else {
            onProgramUnlocked();
        }
        CustomDialog.Builder builder = new CustomDialog.Builder(this, (byte) 0);
        builder.backgroundRes = R.mipmap.popup_paid_bg;
        builder.setMessage(R.string.pay_success);
        builder.setPositiveButton(R.string.finish, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.listen_now, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (showPayLayout) {
                    playFirstProgram();
                } else {
                    playNextAvailable();
                }
            }
        });
        builder.create().show();
    }

    /**
     * The retry button reopens the pay popup for the same item, preferring payVideoProgram in pay
     * mode.
     */
    private void showPayFailedDialog() {
        CustomDialog.Builder builder = new CustomDialog.Builder(this, (byte) 0);
        builder.backgroundRes = R.mipmap.popup_failure_bg;
        builder.setMessage(R.string.pay_fail);
        builder.setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.pay_restart, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (showPayLayout && payVideoProgram != null) {
                    showPayDialog(payVideoProgram);
                } else {
                    showPayDialog(payProgram);
                }
            }
        });
        builder.create().show();
    }

    /**
     * Same unlock steps as onPaySuccess without the dialog; it runs for the "paySuccess" event.
     */
    private void onPayConfirmed() {
        if (messageSender != null) {
            messageSender.sendEmptyMessage(323);
        }
        proApplication.currentProgram = null;
        EventBus.getDefault().post(new ProgramInfoHolder("updatePayProgramInfo", payProgram));
        if (showPayLayout) {
            setResultPaid();
            onPayVideoUnlocked();
            return;
        }
        onProgramUnlocked();
    }

    /**
     * Sends the status query once for the current order and clears orderId at once, so a second
     * 323 does nothing; the reply is not used.
     */
    private void queryOrderStatus() {
        if (!StringUtil.isEmpty(orderId)) {
            String orderStatusUrl = new IndexDB(this).getValue("getOrderStatusUrl");
            if (!StringUtil.isEmpty(orderStatusUrl)) {
                String url = CommonUtil.formatWithConfig(String.format(CommonUtil.appendParam(orderStatusUrl,
                        "orderNum=%1$s&usertoken=%2$s"), orderId, "%s").trim());
                RetrofitClient.getInstance().cancel(TAG);
                new HttpRequest.Builder().tag(TAG).url(url).build().get(String.class, new HttpCallback<String>() {
                    @Override
                    public void success(String result) {
                    }

                    @Override
                    public void failure(Throwable throwable) {
                    }
                });
                orderId = null;
            }
        }
    }

    /**
     * Fetches the paged detail of the item being bought under its own "payTag", so the share and
     * order cancels by TAG never drop it; success and failure both post 904.
     */
    private void requestPayDetail() {
        if (payProgram == null) {
            toast.show(R.string.buy_failed);
            return;
        }
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast.show(R.string.network_invalid);
            return;
        }
        if (StringUtil.isEmpty(payProgram.getDetailUrl())) {
            toast.show(R.string.buy_failed);
            return;
        }
        toast.show(R.string.geting_pay_detail);
        String url = CommonUtil.formatWithConfig(CommonUtil.appendParam(payProgram.getDetailUrl(),
                "usertoken=%1$s&isPagination=%2$s&type=AndroidMobile").replace("%1$s", "%s").replace("%2$s", "1").trim());
        RetrofitClient.getInstance().cancel("payTag");
        new HttpRequest.Builder().tag("payTag").url(url).build().get(String.class, new HttpCallback<String>() {
            @Override
            public void success(String result) {
                if (messageSender != null) {
                    Message message = Message.obtain();
                    message.what = 904;
                    message.obj = result;
                    messageSender.sendMessage(message);
                }
            }

            @Override
            public void failure(Throwable throwable) {
                if (messageSender != null) {
                    Message message = Message.obtain();
                    message.what = 904;
                    messageSender.sendMessage(message);
                }
            }
        });
    }

    /**
     * Uses the first charge entry. When both activity times are present and the end is after the
     * start, the lower of activity and product price wins; for example 10:00:00 to 12:00:00 is
     * 7200 s, so an activity price of 50 against 80 sets 50. A parse error stops the purchase with
     * a toast.
     */
    private void onPayDetailLoaded(DetailInfoDatas datas) {
        if (datas != null && datas.getCharge() != null && datas.getCharge().size() > 0) {
            Charge charge = datas.getCharge().get(0);
            if (!StringUtil.isNullOrEmpty(charge.getActivityStartTime())
                    && !StringUtil.isNullOrEmpty(charge.getActivityEndTime())) {
                DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                try {
                    Date endDate = format.parse(charge.getActivityEndTime());
                    Date startDate = format.parse(charge.getActivityStartTime());
                    if ((int) ((endDate.getTime() - startDate.getTime()) / 1000L) > 0L) {
                        if (charge.getActivityPrice() < charge.getProductprice()) {
                            payProgram.setProductprice(charge.getActivityPrice());
                        } else {
                            payProgram.setProductprice(charge.getProductprice());
                        }
                    } else {
                        payProgram.setProductprice(charge.getProductprice());
                    }
                    showPayDialog(payProgram);
                    return;
                } catch (ParseException e) {
                    e.printStackTrace();
                    toast.show(R.string.buy_failed);
                    return;
                }
            }
            payProgram.setProductprice(charge.getProductprice());
            showPayDialog(payProgram);
            return;
        }
        toast.show(R.string.buy_failed);
    }

    /**
     * Shows the new count at once, then stores it on the current program, posts it to other
     * screens and writes it to the download table on a worker thread. The id and count are copied
     * into finals first so the thread does not read currentProgram later.
     */
    private void onLikeSuccess(ProgramLikeData likeData) {
        final int likeCount = likeData.getLikeCount();
        updateLikeView(likeCount, 1);
        if (currentProgram == null) {
            currentProgram = getCurrentProgram();
        }
        if (currentProgram != null) {
            currentProgram.setLikeCount(likeCount);
            currentProgram.setToggleLike(1);
            EventBus.getDefault().post(new ProgramInfoHolder("updateLikeProgramInfo", currentProgram));
            final int videoId = currentProgram.getVideoId();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (downloadDb != null) {
                        downloadDb.updateLikeCount(videoId, likeCount);
                    }
                }
            }).start();
        }
    }

    /**
     * Creates the adapter on first use. clear empties the list and shows 0; a null list only shows
     * 0 and keeps the old rows. A page of 20 or more gets a trailing item with content type 10
     * added to the given list itself before it is stored and shown.
     */
    private void updateMessageList(List<MessageDatas> messages, int count, boolean clear) {
        if (messageAdapter == null) {
            messageAdapter = new MessageAdapter(this, (byte) 0);
            messageAdapter.listener = this;
            commentRecycler.setAdapter(messageAdapter);
        }
        if (clear) {
            updateMessageCount(0);
            messageAdapter.setDatas(new ArrayList<MessageDatas>());
            return;
        }
        if (messages == null) {
            updateMessageCount(0);
            return;
        }
        updateMessageCount(count);
        // a full page gets a trailing "more" item
        if (messages.size() >= 20) {
            MessageDatas moreItem = new MessageDatas();
            moreItem.setContentType(10);
            messages.add(moreItem);
        }
        messageList = messages;
        messageAdapter.setDatas(messages);
    }

    /**
     * Called when the service reports a new track (message 114): resets progress, state, playlist
     * and percent. A paid-only listener item either stops with a pay toast and command 141 when
     * needPay is set, or, when it is not the last item, returns early without updating the icons,
     * title, likes or background.
     */
    private void onProgramChanged(int playState, int bufferState, boolean needPay) {
        ProgramInfoData program = getCurrentProgram();
        if (program != null) {
            updateProgress(0, 0);
            updatePlayState(playState, bufferState);
            refreshPlayList(false);
            updatePercent(false, 0);
            if (program.getParentIsSeries() == 1 && program.getFree() == 1 && program.getIsListener() != 0) {
                if (!needPay) {
                    boolean isLast;
                    List<ProgramInfoData> groupList = proApplication.getProgramList();
                    if (groupList != null && groupList.size() > 0) {
                        ProgramInfoData current = getCurrentProgram();
                        if (current != null) {
                            int group = proApplication.selectedIndex;
                            int child = proApplication.pageIndex;
                            // A nonzero compilation id means the item is a child: it is last only
                            // in the last group at the last child of that group's list, for
                            // example child 4 of 5 in the final group. A plain item is last when
                            // its group is the final one.
                            if (current.getCompilationId() != -1 && current.getCompilationId() != 0) {
                                if (group == proApplication.getProgramList().size() - 1) {
                                    Map<Integer, List<ProgramInfoData>> map = proApplication.getProgramMap();
                                    if (map != null) {
                                        List<ProgramInfoData> childList = map.get(current.getCompilationId());
                                        if (childList != null && childList.size() > 0) {
                                            isLast = child == childList.size() - 1;
                                        } else {
                                            List<ProgramInfoData> list = proApplication.getProgramList();
                                            isLast = list != null && list.size() > 0 && group == list.size() - 1;
                                        }
                                    } else {
                                        isLast = false;
                                    }
                                } else {
                                    isLast = false;
                                }
                            } else {
                                isLast = group == proApplication.getProgramList().size() - 1;
                            }
                        } else {
                            isLast = false;
                        }
                    } else {
                        isLast = true;
                    }
                    if (!isLast) {
                        return;
                    }
                } else {
                    updatePlayState(0, 3);
                    toast.show(R.string.pay_listener);
                    if (serviceMessenger != null) {
                        Message message = Message.obtain();
                        message.what = 141;
                        try {
                            serviceMessenger.send(message);
                        } catch (RemoteException e) {
                            // ignored
                        }
                    }
                }
            }
            updateDownloadIcon(program);
            updateCollectionIcon(program);
            updateProgramTitle(program);
            updateLikeView(program.getLikeCount(), program.getToggleLike());
            // Moves to the next background pair on each track change, wrapping from 3 to 0, and
            // recycles the old bitmap before decoding the new one.
            bgIndex++;
            if (bgIndex == 4) {
                bgIndex = 0;
            }
            if (posterBitmap != null && !posterBitmap.isRecycled()) {
                posterBitmap.recycle();
                posterBitmap = null;
            }
            posterBitmap = BitmapFactory.decodeResource(getResources(), playBgResIds[bgIndex]);
            rootLayout.setBackground(new BitmapDrawable(getResources(), posterBitmap));
            posterView.setPosterBackground(coverBgResIds[bgIndex]);
            currentProgram = program;
        }
    }

    /**
     * Service request 126 to show a group's children: -1 or a group missing from the map or with
     * no children shows an empty list, otherwise the children with nothing highlighted.
     */
    private void showChildList(int groupId) {
        if (groupId == -1) {
            playlistDialog.updateChildList(new ArrayList<ProgramInfoData>(), -1);
            return;
        }
        Map<Integer, List<ProgramInfoData>> map = proApplication.getProgramMap();
        if (map != null && map.containsKey(groupId)) {
            List<ProgramInfoData> list = map.get(groupId);
            if (list != null && list.size() > 0) {
                playlistDialog.updateChildList(list, -1);
                return;
            }
            playlistDialog.updateChildList(new ArrayList<ProgramInfoData>(), -1);
            return;
        }
        playlistDialog.updateChildList(new ArrayList<ProgramInfoData>(), -1);
    }

    /**
     * Sets all three pull labels to the no-more text; runs on service message 138.
     */
    private void setNoMoreResource() {
        if (pullRefreshGrid != null) {
            pullRefreshGrid.getLoadingLayoutProxy()
                    .setPullLabel(getResources().getString(R.string.no_more_resource));
            pullRefreshGrid.getLoadingLayoutProxy()
                    .setRefreshingLabel(getResources().getString(R.string.no_more_resource));
            pullRefreshGrid.getLoadingLayoutProxy()
                    .setReleaseLabel(getResources().getString(R.string.no_more_resource));
        }
    }

    /**
     * Rebuilds the group list after the service loaded more (message 136); if the window does not
     * exist yet it is created with the shared list and pull to refresh follows whether a category
     * was passed.
     */
    private void refreshGroupList() {
        List<ProgramInfoData> list = proApplication.getProgramList();
        int group = proApplication.selectedIndex;
        if (playlistDialog == null) {
            playlistDialog = new AudioListWindow(this, findViewById(R.id.activity_audio_player), list, list, group);
            playlistDialog.listener = this;
            pullRefreshGrid = playlistDialog.audioGroupList;
            if (category == null) {
                playlistDialog.setPullToRefreshEnabled(false);
                return;
            }
            playlistDialog.setPullToRefreshEnabled(true);
            return;
        }
        playlistDialog.updateGroupList(list, group);
    }

    @Override
    protected final boolean isStatusBarEnabled() {
        return false;
    }

    /**
     * Layout for this screen, used by the base activity.
     */
    @Override
    protected final int getLayoutId() {
        return R.layout.activity_audio_player;
    }

    /**
     * Receives the service's updates through replyMessenger. It holds the screen only weakly so a
     * queued message cannot keep a destroyed screen alive, and messages that arrive after it is
     * collected are ignored.
     */
    static final class MessageHandler extends Handler {
        private WeakReference<AudioPlayerActivity> activityRef;

        public MessageHandler(AudioPlayerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(Message message) {
            AudioPlayerActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            switch (message.what) {
                case 114: {
                    // A track change first clears the comment list, then updates the screen with
                    // arg1 as play state, arg2 as buffer state and obj as the needs-pay flag.
                    activity.updateMessageList(null, 0, true);
                    boolean needPay = (Boolean) message.obj;
                    activity.onProgramChanged(message.arg1, message.arg2, needPay);
                    break;
                }
                case 117:
                    activity.updatePlayState(message.arg1, message.arg2);
                    break;
                case 118:
                    activity.playPosition = message.arg1;
                    activity.totalDuration = message.arg2;
                    // Progress is only drawn for a known duration and a position inside it, so a
                    // position of 5000 with a duration of 0 leaves the bar as it was.
                    if (activity.totalDuration != 0 && activity.playPosition <= activity.totalDuration) {
                        activity.updateProgress(activity.playPosition, activity.totalDuration);
                    }
                    break;
                case 126:
                    activity.showChildList(message.arg1);
                    break;
                case 133:
                    // Download percent: obj is the show flag and arg1 the percent.
                    activity.updatePercent(((Boolean) message.obj).booleanValue(), message.arg1);
                    break;
                case 136:
                    if (activity.pullRefreshGrid != null) {
                        activity.pullRefreshGrid.onRefreshComplete();
                    }
                    activity.refreshGroupList();
                    break;
                case 138:
                    activity.setNoMoreResource();
                    break;
                case 139:
                    if (activity.pullRefreshGrid != null) {
                        activity.pullRefreshGrid.onRefreshComplete();
                    }
                    break;
                case 140:
                    // The service delivers the comment list in obj and the total count in arg1.
                    activity.updateMessageList((List) message.obj, message.arg1, false);
                    break;
                default:
                    break;
            }
            super.handleMessage(message);
        }
    }

    /**
     * Turns seek bar gestures into service commands. The weak reference is only a liveness check;
     * the fields it reads and writes belong to the enclosing screen.
     */
    private final class SeekListener implements SeekBar.OnSeekBarChangeListener {
        private WeakReference<AudioPlayerActivity> activityRef;

        public SeekListener(AudioPlayerActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
            AudioPlayerActivity activity = activityRef.get();
            if (fromUser && activity != null) {
                // Only user drags are handled; the new value is turned back into milliseconds for
                // the time labels, for example 50 percent of 200000 ms gives 100000 ms.
                seekProgress = progressSeekBar.getProgress();
                progressSeekBar.setProgress(seekProgress);
                int position = seekProgress * totalDuration / 100;
                updateProgress(position, totalDuration);
            }
        }

        @Override
        public final void onStartTrackingTouch(SeekBar bar) {
            // Command 134 is sent when the user starts dragging.
            if (serviceMessenger != null) {
                Message message = Message.obtain();
                message.what = 134;
                try {
                    serviceMessenger.send(message);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public final void onStopTrackingTouch(SeekBar bar) {
            if (activityRef.get() != null) {
                // The target in milliseconds comes from the last dragged percent; a target of 0 is
                // sent as 200 ms instead. seekProgress * totalDuration stays in int range only for
                // durations below about 21.4 million ms.
                int position = seekProgress * totalDuration / 100;
                Message message = Message.obtain();
                message.what = 119;
                message.arg1 = position == 0 ? 200 : position;
                try {
                    if (serviceMessenger != null) {
                        serviceMessenger.send(message);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
