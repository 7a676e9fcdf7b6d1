/*
 * Shows one paid story series: it loads the series detail, price and category tags from the
 * server, lets the user switch between a detail fragment and an episode-list fragment, and runs
 * the purchase, share and free-listen flows. Nearly every network reply is posted as a numbered
 * Message to messageHandler, whose callback does the UI work on the main thread and often chains
 * the next request by sending another code: 314 loads the detail, 315 parses it and sends 900, 900
 * fetches categories and 901 draws the tags. Purchase runs onPay, 320 and 321, then either the
 * WeChat SDK or an Alipay thread that reports back as 888. Success marks programInfo, the
 * fragments and the application's program map as ordered. The activity also binds
 * AudioPlayerService, registers clientMessenger with it to learn the play state, and takes
 * EventBus events for pay results and like counts.
 */
package com.mimelor.xiaoyustory.activity;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.design.widget.AppBarLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.onekeyshare.ShareDatas;

import com.alipay.sdk.app.PayTask;
import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.PreferenceUtil;
import com.common.commontool.util.ScreenUtils;
import com.common.commontool.util.StringUtil;
import com.common.commontool.widget.CustomToast;
import com.common.commontool.widget.FocusTextView;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.ProApplication;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.WelcomeActivity;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.codec.ProgramInfoHolder;
import com.mimelor.xiaoyustory.codec.StringWrapper;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.Charge;
import com.mimelor.xiaoyustory.datas.DetailInfoDatas;
import com.mimelor.xiaoyustory.datas.ProgramCategoryData;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.datas.SeriesList;
import com.mimelor.xiaoyustory.fragment.ProgramDetailFragment;
import com.mimelor.xiaoyustory.fragment.SeriesFragment;
import com.mimelor.xiaoyustory.loadviewcallback.ErrorCallback;
import com.mimelor.xiaoyustory.loadviewcallback.LoadingCallback;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.pay.PayLoadingDialog;
import com.mimelor.xiaoyustory.pay.PayOrderResult;
import com.mimelor.xiaoyustory.pay.alipay.PayResult;
import com.mimelor.xiaoyustory.service.AudioPlayerService;
import com.mimelor.xiaoyustory.service.ServiceUtil;
import com.mimelor.xiaoyustory.util.AppHelper;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.util.ShareUtil;
import com.mimelor.xiaoyustory.widget.AdatpteSizeTextView;
import com.mimelor.xiaoyustory.widget.CountDownTime;
import com.mimelor.xiaoyustory.widget.CustomDialog;
import com.mimelor.xiaoyustory.widget.FluidLayout;
import com.mimelor.xiaoyustory.widget.PayPopupWindow;
import com.mimelor.xiaoyustory.widget.VolumeView;
import com.facebook.fresco.helper.Phoenix;
import com.facebook.fresco.helper.listener.IResult;
import com.kingja.loadsir.callback.Callback;
import com.kingja.loadsir.core.LoadService;
import com.kingja.loadsir.core.LoadSir;
import com.kingja.loadsir.core.Transport;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import de.greenrobot.event.EventBus;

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
 * The activity itself is the listener for app bar scrolling, view clicks, the end of the price
 * countdown and PayPopupWindow's pay choice. All of these read and write the same state fields and
 * feed the same handler codes, so changing one flow means checking the shared fields it touches.
 */
public class PaySeriesActivity extends BaseActivity implements
        AppBarLayout.OnOffsetChangedListener, View.OnClickListener,
        ApkConfig, CountDownTime.TimeEndListener, PayPopupWindow.OnPayListener {

    /**
     * Tag for the detail, category, order, order-status and pay-parameter requests.
     * RetrofitClient.cancel(TAG) in the pay steps and in onDestroy is asked to drop any of these
     * still outstanding, while share requests use their own tag, share, and are cancelled
     * separately.
     */
    static final String TAG = PaySeriesActivity.class.getSimpleName();
    private ProApplication application = null;
    /**
     * Created in initView and set to null in onDestroy. Every network listener checks it before
     * posting, and the handler callback returns early when it is null, so replies that arrive
     * after destruction are dropped instead of touching released views.
     */
    SafeHandler messageHandler = null;
    ImageView topBackground = null;
    private ImageView backButton = null;
    private ImageView shareButton = null;
    private VolumeView volumeView = null;
    private TextView detailTab = null;
    private TextView contentTab = null;
    private LinearLayout detailLayout = null;
    private LinearLayout contentLayout = null;
    private Toolbar toolbar = null;
    private AppBarLayout appBarLayout = null;
    private RelativeLayout headLayout = null;
    private CountDownTime countDownTime = null;
    private TextView originalPriceText = null;
    private TextView payPriceText = null;
    private FocusTextView seriesNameText = null;
    private FocusTextView titleText = null;
    private TextView storyCountText = null;
    private FluidLayout sortLayout = null;
    private LinearLayout payLayout = null;
    private TextView freeListenButton = null;
    private TextView surePayButton = null;
    private FrameLayout contentFrame = null;
    private Fragment currentFragment = null;
    private Fragment seriesFragment = null;
    private String detailDescUrl = null;
    /**
     * Comes from the intent's programInfoData extra and is then changed in place: its free flag,
     * price and product id are overwritten from the server's charge data, by the comeFrom rules
     * and after payment. The same object is handed to both fragments, the pay popup and EventBus
     * posts, so these changes are visible to all of them.
     */
    ProgramInfoData programInfo = null;
    private DetailInfoDatas detailInfo = null;
    /**
     * Episode list from the detail response. It stays null until code 315 succeeds, and the pay
     * button does nothing while it is null or empty.
     */
    private List<SeriesList> seriesList = null;
    /**
     * Header image source chosen in code 315: the program's recommend image if it has one,
     * otherwise the detail's image, otherwise it keeps its earlier value.
     */
    private String imageUrl = null;
    private PayPopupWindow popupWindow = null;
    private PayLoadingDialog payLoadingDialog = null;
    /**
     * Order record id returned by the unified-order call in code 320. onPay clears it before each
     * new order and code 323 clears it after sending its status query, so each order is queried at
     * most once.
     */
    private String orderRecordId = null;
    /**
     * Stays -1 until onPay stores the choice from PayPopupWindow. Code 320 refuses to go on while
     * it is -1, and code 321 branches on it: 1 builds a WeChat pay request, 2 starts Alipay.
     */
    private int payType = -1;
    private ShareUtil shareUtil = null;
    public Messenger serviceMessenger = null;
    /**
     * Guards the share button so a second tap while a share request is in flight only shows the
     * waiting toast. Every failure path and the path that opens the share dialog set it back to
     * false.
     */
    boolean sharing = false;
    /**
     * Holds bindService's result, so the activity binds at most once and onDestroy knows whether
     * it must unbind.
     */
    private boolean serviceBound = false;
    /**
     * When true, the retryPay and listener EventBus events are ignored, so neither the pay popup
     * nor free listening is started.
     */
    public boolean audioPlaying = false;
    LoadService loadService = null;
    /**
     * Intent extra that overrides the free flag in code 315: BoughtActivity forces the ordered
     * state and converted forces the exchange state unless the charge already says ordered.
     */
    private String comeFrom = null;

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_pay_series;
    }

    @Override
    protected final boolean isStatusBarEnabled() {
        return true;
    }

    /**
     * Registers for EventBus and binds the audio service, then sends code 314, which starts the
     * first detail load 400 ms later. The message is sent only if messageHandler already exists,
     * which holds once initView has run.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        bindAudioService();
        if (messageHandler != null) {
            messageHandler.sendEmptyMessageDelayed(314, 400);
        }
    }

    /**
     * Binds the views and shows a first price state from the intent's programInfo, which initView
     * must already have set. Code 315 later applies the same display rules to the server's values.
     */
    @Override
    protected final void initData() {
        super.initData();
        contentFrame = (FrameLayout) findViewById(R.id.pay_series_content);
        topBackground = (ImageView) findViewById(R.id.sd_top_background);
        volumeView = (VolumeView) findViewById(R.id.volume_play_series);
        volumeView.setPlaying(false);
        backButton = (ImageView) findViewById(R.id.iv_back_series);
        shareButton = (ImageView) findViewById(R.id.iv_share);
        titleText = (FocusTextView) findViewById(R.id.tv_title_series_name);
        countDownTime = (CountDownTime) findViewById(R.id.cdt_series_time);
        originalPriceText = (TextView) findViewById(R.id.tv_series_originalprice);
        payPriceText = (TextView) findViewById(R.id.tv_paries);
        seriesNameText = (FocusTextView) findViewById(R.id.tv_series_name);
        storyCountText = (TextView) findViewById(R.id.tv_story_count);
        sortLayout = (FluidLayout) findViewById(R.id.flowLayout_sort);
        detailTab = (TextView) findViewById(R.id.text_detail);
        contentTab = (TextView) findViewById(R.id.text_content);
        detailLayout = (LinearLayout) findViewById(R.id.layout_detail);
        contentLayout = (LinearLayout) findViewById(R.id.layout_content);
        payLayout = (LinearLayout) findViewById(R.id.pay_layout);
        freeListenButton = (TextView) findViewById(R.id.free_listen);
        surePayButton = (TextView) findViewById(R.id.sure_pay);
        appBarLayout = (AppBarLayout) findViewById(R.id.app_bar_layout);
        headLayout = (RelativeLayout) findViewById(R.id.head_layout);
        this.toolbar = (Toolbar) findViewById(R.id.toolbar_pay_series);
        // Above KitKat the toolbar gets top padding equal to the status bar height, so its
        // contents sit below the status bar.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            int statusBarHeight = CommonUtil.getStatusBarHeight(this);
            toolbar.setPadding(0, statusBarHeight, 0, 0);
        }
        setSupportActionBar(this.toolbar);
        if (programInfo != null) {
            titleText.setText(programInfo.getVideoName());
            // Meaning of the free flag here and in code 315: 1 shows the price, 2 the ordered
            // text, 3 the exchange text. A value of 0 or any other value hides the label but keeps
            // its space (INVISIBLE).
            if (programInfo.getFree() != 0) {
                if (programInfo.getFree() == 1) {
                    payPriceText.setVisibility(View.VISIBLE);
                    payPriceText.setText("\u00a5 " + CommonUtil.percentToFloat(programInfo.getProductprice()));
                } else if (programInfo.getFree() == 2) {
                    payPriceText.setVisibility(View.VISIBLE);
                    payPriceText.setText(getResources().getString(R.string.ordered));
                } else if (programInfo.getFree() == 3) {
                    payPriceText.setVisibility(View.VISIBLE);
                    payPriceText.setText(getResources().getString(R.string.exchange));
                } else {
                    payPriceText.setVisibility(View.INVISIBLE);
                }
            } else {
                payPriceText.setVisibility(View.INVISIBLE);
            }
            // Only a free value of 1 shows the pay bar. The 40 dp bottom padding keeps the content
            // frame's last rows from being covered by it. Hiding the bar here does not reset that
            // padding; refreshPaidState sets it to 10 dp.
            if (programInfo.getFree() == 1) {
                payLayout.setVisibility(View.VISIBLE);
                contentFrame.setPadding(0, 0, 0, DensityUtils.dp2px(this, 40));
            } else {
                payLayout.setVisibility(View.GONE);
            }
        }
        // Wraps the content frame in a LoadSir service. A retry tap does something only while the
        // error view is shown: it switches to the loading view, falls back to the error view with
        // a toast if there is no network, and otherwise repeats the detail request that code 314
        // makes, posting the reply as 315.
        loadService = LoadSir.getDefault().register(findViewById(R.id.pay_series_content), new Callback.OnReloadListener() {
            @Override
            public void onReload(View v) {
                Class status = loadService.getCurrentCallback();
                if (ErrorCallback.class.equals(status)) {
                    loadService.showCallback(LoadingCallback.class);
                    if (!NetworkUtils.isNetworkAvailable(PaySeriesActivity.this)) {
                        toast.show(R.string.network_invalid);
                        loadService.showCallback(ErrorCallback.class);
                        return;
                    }
                    if (programInfo != null) {
                        String detailUrl = programInfo.getDetailUrl();
                        if (!StringUtil.isEmpty(detailUrl)) {
                            // The appended query becomes
                            // usertoken=%s&isPagination=0&type=AndroidMobile. The token slot is
                            // turned into a plain %s that is left for CommonUtil.formatWithConfig,
                            // and pagination is fixed at 0.
                            detailUrl = CommonUtil.appendParam(detailUrl, "usertoken=%1$s&isPagination=%2$s&type=AndroidMobile");
                            detailUrl = detailUrl.replace("%1$s", "%s").replace("%2$s", "0").trim();
                            detailUrl = CommonUtil.formatWithConfig(detailUrl);
                            new HttpRequest.Builder().tag(TAG).url(detailUrl).build().get(String.class,
                                    new Listener<String>() {
                                        @Override
                                        public void onSuccess(String result) {
                                            if (messageHandler != null) {
                                                Message msg = messageHandler.handler.obtainMessage();
                                                msg.what = 315;
                                                msg.obj = result;
                                                messageHandler.sendMessage(msg);
                                            }
                                            // showSuccess is called straight after posting 315, so
                                            // the loading view is replaced even if parsing in 315
                                            // later rejects the response.
                                            loadService.showSuccess();
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {
                                            loadService.showCallback(ErrorCallback.class);
                                        }
                                    });
                        }
                    }
                }
            }
        }).
                setCallBack(ErrorCallback.class, new Transport() {
                    // Offsets the error view 80 dp and, below, the loading view 100 dp from the
                    // top of the content frame instead of filling it from the top edge.
                    @Override
                    public void order(Context context, View view) {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT);
                        params.setMargins(0, DensityUtils.dp2px(PaySeriesActivity.this.context, 80), 0, 0);
                        view.setLayoutParams(params);
                    }
                })
                .setCallBack(LoadingCallback.class, new Transport() {
                    @Override
                    public void order(Context context, View view) {
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                                FrameLayout.LayoutParams.MATCH_PARENT);
                        params.setMargins(0, DensityUtils.dp2px(PaySeriesActivity.this.context, 100), 0, 0);
                        view.setLayoutParams(params);
                    }
                });
    }

    /**
     * Creates the handler and reads the programInfoData and comeFrom extras. initData,
     * initListener and all handler cases depend on these fields, so this method has to run before
     * them.
     */
    @Override
    protected final void initView() {
        super.initView();
        application = ProApplication.getInstance();
        messageHandler = new SafeHandler(handlerCallback);
        programInfo = (ProgramInfoData) getIntent().getSerializableExtra("programInfoData");
        comeFrom = getIntent().getStringExtra("comeFrom");
    }

    @Override
    protected final void initListener() {
        super.initListener();
        this.backButton.setOnClickListener(this);
        this.shareButton.setOnClickListener(this);
        this.volumeView.setOnClickListener(this);
        this.appBarLayout.addOnOffsetChangedListener(this);
        this.detailLayout.setOnClickListener(this);
        this.contentLayout.setOnClickListener(this);
        this.freeListenButton.setOnClickListener(this);
        this.surePayButton.setOnClickListener(this);
    }

    /**
     * Called from onCreate and from the volume button. The serviceBound check keeps repeated calls
     * from binding again until onDestroy unbinds and clears the flag.
     */
    public final void bindAudioService() {
        if (!serviceBound) {
            Intent audioIntent = new Intent(this, AudioPlayerService.class);
            serviceBound = bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // Both tab handlers act only when the other tab's fragment is current. Before code 315
            // has added the first fragment, currentFragment is null and taps on either tab do
            // nothing.
            case R.id.layout_content:
                showSeriesTab();
                break;
            case R.id.layout_detail:
                if (currentFragment instanceof SeriesFragment) {
                    switchFragment(ProgramDetailFragment.TAG);
                    // Switching to the detail tab swaps the two tabs' backgrounds and text colours
                    // back. showSeriesTab applies the mirror-image change.
                    contentTab.setBackgroundResource(R.drawable.series_title_corner);
                    detailTab.setBackgroundResource(R.drawable.series_title_unselect_corner);
                    contentTab.setTextColor(getResources().getColor(R.color.series_detail_color));
                    detailTab.setTextColor(getResources().getColor(R.color.text_black));
                }
                break;
            case R.id.iv_back_series:
                finish();
                break;
            case R.id.volume_play_series:
                // With no program list in the application there is nothing to play, so only a
                // toast is shown.
                if (application.getProgramList() == null || application.getProgramList().size() <= 0) {
                    toast.show(getResources().getString(R.string.empty_playlist));
                    return;
                }
                Intent intent = new Intent(this, AudioPlayerActivity.class);
                // The extra enterToPley carries whether AudioPlayerService is already running when
                // the player screen is opened.
                boolean isRunning = ServiceUtil.isServiceRunning(this, "com.mimelor.xiaoyustory.service.AudioPlayerService");
                if (!isRunning) {
                    intent.putExtra("enterToPley", false);
                } else {
                    intent.putExtra("enterToPley", true);
                }
                intent.putExtra("isShowPayLayoutKey", true);
                bindAudioService();
                // Binding again and posting startAudioPlayerService before starting
                // AudioPlayerActivity keeps the connection and the service start ahead of the new
                // screen.
                EventBus.getDefault().post(new ProgramInfoHolder("startAudioPlayerService"));
                startActivity(intent);
                break;
            case R.id.sure_pay:
                boolean isValid = false;
                if (NetworkUtils.isNetworkAvailable(this)) {
                    // A stored login_way of 1, which is also the default when none is stored,
                    // shows a dialog offering to go to WelcomeActivity with isExitToLogin instead
                    // of paying. Any other value counts as logged in.
                    int loginStatus = PreferenceUtil.getInt(this, "login_way", 1);
                    if (loginStatus == 1) {
                        CustomDialog.Builder builder = new CustomDialog.Builder(this, (byte) 0);
                        builder.backgroundRes = R.mipmap.popup_login_bg;
                        builder.setMessage(R.string.login_pay);
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(R.string.login, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent();
                                intent.setClass(PaySeriesActivity.this, WelcomeActivity.class);
                                intent.putExtra("isExitToLogin", true);
                                startActivity(intent);
                                dialog.dismiss();
                            }
                        });
                        CustomDialog dialog = builder.create();
                        dialog.show();
                    } else {
                        isValid = true;
                    }
                } else {
                    toast.show(getResources().getString(R.string.network_invalid));
                }
                // isValid is true only with network and a login_way other than 1. With no network
                // the toast has already been shown, and in the login case the dialog is open.
                if (!isValid) {
                    return;
                }
                // The popup opens only after code 315 has filled seriesList, so a tap while the
                // detail is still loading or failed does nothing.
                if (programInfo != null && seriesList != null && seriesList.size() > 0) {
                    showPopupDialog();
                }
                break;
            case R.id.iv_share:
                if (!sharing) {
                    sharing = true;
                    toast.show(R.string.share_waiting);
                    // Each early failure below resets sharing before returning, otherwise the
                    // button would stay locked on the waiting toast.
                    if (programInfo == null) {
                        sharing = false;
                        toast.show(getString(R.string.share_failed));
                        return;
                    }
                    // Share settings come from IndexDB: a missing sharePageUrl or cpspid ends the
                    // share with a failure toast. FunctionPid may be empty; it is passed on as it
                    // is.
                    IndexDB indexDB = new IndexDB(this);
                    String sharePageUrl = indexDB.getValue("sharePageUrl");
                    if (StringUtil.isEmpty(sharePageUrl)) {
                        sharing = false;
                        toast.show(getString(R.string.share_failed));
                        return;
                    }
                    String name = programInfo.getVideoName();
                    String cpspid = indexDB.getValue("cpspid");
                    if (StringUtil.isEmpty(cpspid)) {
                        sharing = false;
                        toast.show(getString(R.string.share_failed));
                        return;
                    }
                    String pid = indexDB.getValue("FunctionPid");
                    // random background style from 1 to 4
                    int idx = new Random().nextInt(4);
                    // nextInt(4) already yields 0 to 3, so the modulo leaves the value unchanged
                    // and the +1 shifts it to 1 to 4. For example, a draw of 2 becomes bgStyle 3.
                    idx = (idx % 4) + 1;
                    final String shareUrl = CommonUtil.appendParam(sharePageUrl, "cpspid=%1$s&type=3&title=%2$s&contentImgUrl=%3$s" +
                            "&pid=%4$d&cid=%5$s&programtype=%6$d&categoryName=%7$s&bgStyle=%8$d&broadcastType=4&usertoken=%9$s");
                    // Arguments fill the numbered slots in order: cpspid, title, image url, video
                    // id as pid, FunctionPid as cid, program type 2, series name, background style
                    // and, for usertoken, a literal %s that CommonUtil.formatWithConfig receives
                    // next.
                    String format = String.format(shareUrl, cpspid, null, null, programInfo.getVideoId(),
                            pid, 2, name, idx, "%s");
                    final String url = CommonUtil.formatWithConfig(format);
                    // Cancelling requests tagged share first means at most one share request is
                    // pending. Its reply is handled by code 318 on the main thread.
                    RetrofitClient.getInstance().cancel("share");
                    new HttpRequest.Builder().tag("share").url(url).build().get(String.class,
                            new Listener<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    if (messageHandler != null) {
                                        Message msg = messageHandler.handler.obtainMessage();
                                        msg.what = 318;
                                        msg.obj = result;
                                        messageHandler.sendMessage(msg);
                                    }
                                }

                                @Override
                                public void onError(Throwable throwable) {
                                    sharing = false;
                                    toast.show(getString(R.string.share_failed));
                                }
                            });
                } else {
                    toast.show(R.string.share_waiting);
                }
                break;
            case R.id.free_listen:
                playFreeListen();
                break;
            default:
                break;
        }
    }

    /**
     * Shows the fragment registered under tag, creating and adding it on first use. The detail
     * fragment is built from detailDescUrl and programInfo. The series fragment receives
     * detailInfo, seriesList and programInfo and is also kept in seriesFragment for later
     * like-count and paid-state updates.
     */
    private void switchFragment(String tag) {
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        Fragment target = this.getSupportFragmentManager().findFragmentByTag(tag);
        if (target == null) {
            if (ProgramDetailFragment.TAG.equals(tag)) {
                target = new ProgramDetailFragment();
                ((ProgramDetailFragment) target).setData(detailDescUrl, programInfo);
            } else if (SeriesFragment.TAG.equals(tag)) {
                target = new SeriesFragment();
                seriesFragment = target;
                SeriesFragment fragment = (SeriesFragment) target;
                fragment.detailInfo = detailInfo;
                fragment.seriesList = seriesList;
                fragment.programInfo = programInfo;
            }
            // hide(currentFragment) needs currentFragment to be set. Both callers only reach this
            // after code 315 has added and recorded the first detail fragment.
            ft.hide(currentFragment).add(R.id.pay_series_content, target, tag);
            ft.commitAllowingStateLoss();
        } else {
            // An existing fragment that is already current needs no transaction, so the method
            // returns before currentFragment is reassigned.
            if (target == currentFragment) {
                return;
            }
            ft.hide(currentFragment).show(target);
            // commitAllowingStateLoss lets the switch go through even if the activity state has
            // already been saved.
            ft.commitAllowingStateLoss();
        }
        currentFragment = target;
    }

    /**
     * Used by the content tab and by playFreeListen. It only switches when the detail fragment is
     * current, so a second call while the list is shown changes nothing.
     */
    private void showSeriesTab() {
        if (currentFragment instanceof ProgramDetailFragment) {
            switchFragment(SeriesFragment.TAG);
            detailTab.setBackgroundResource(R.drawable.series_title_corner);
            contentTab.setBackgroundResource(R.drawable.series_title_unselect_corner);
            detailTab.setTextColor(getResources().getColor(R.color.series_detail_color));
            contentTab.setTextColor(getResources().getColor(R.color.text_black));
        }
    }

    /**
     * The popup is created once and reused, with this activity as its pay callback. It is rebound
     * to programInfo on every open, so a price changed by code 315 or 324 is shown. An already
     * showing popup is left alone.
     */
    final void showPopupDialog() {
        if (popupWindow == null) {
            popupWindow = new PayPopupWindow(this, findViewById(R.id.pay_series_layout));
            popupWindow.callback = this;
        }
        if (popupWindow != null && !popupWindow.isShowing()) {
            popupWindow.bindData(programInfo);
            popupWindow.show();
        }
    }

    @Override
    public final void onPay(ProgramInfoData target, int payType) {
        this.payType = payType;
        if (target == null) {
            if (messageHandler != null) {
                messageHandler.sendEmptyMessage(889);
            }
            return;
        }
        IndexDB indexDB = new IndexDB(this);
        String orderUrl = indexDB.getValue("unifiedOrderUrl");
        if (StringUtil.isEmpty(orderUrl)) {
            if (messageHandler != null) {
                messageHandler.sendEmptyMessage(889);
            }
            return;
        }
        // The previous order id is cleared so a later 323 cannot query an old order if this order
        // request fails.
        orderRecordId = null;
        if (payLoadingDialog == null) {
            payLoadingDialog = new PayLoadingDialog(this);
        }
        payLoadingDialog.showPayLoadingDialog();
        String userId = indexDB.getValue("userId");
        int contentType = 1;
        String newUrl = CommonUtil.appendParam(orderUrl, "userid=%1$s&productid=%2$d&contentid=%3$d&contenttype=%4$d&categoryid=%5$d&usertoken=%6$s");
        // Example: user u1, product 12, video 345 and parent 6 give
        // userid=u1&productid=12&contentid=345&contenttype=1&categoryid=6&usertoken=%s.
        // contenttype is always 1 here, and the token slot stays %s for formatWithConfig.
        newUrl = String.format(newUrl, userId, target.getProductid(), target.getVideoId(), contentType, target.getParentId(), "%s").trim();
        newUrl = CommonUtil.formatWithConfig(newUrl);
        // Cancelling TAG requests first means a still-running detail, category or previous pay
        // request cannot post its reply into this purchase.
        RetrofitClient.getInstance().cancel(TAG);
        new HttpRequest.Builder().tag(TAG).url(newUrl).build().get(String.class,
                new Listener<String>() {
                    @Override
                    public void onSuccess(String result) {
                        if (messageHandler != null) {
                            Message msg = messageHandler.handler.obtainMessage();
                            msg.what = 320;
                            msg.obj = result;
                            messageHandler.sendMessage(msg);
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        onPayFailed();
                    }
                });
    }

    /**
     * Main-thread dispatcher for every numbered message this activity sends. Most cases read the
     * reply string in msg.obj and either update views or start the next request, which posts back
     * under another code. Returning false lets the wrapped handler carry on with its own handling.
     */
    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            // After onDestroy has set messageHandler to null, any message still delivered is
            // swallowed here.
            if (messageHandler == null) {
                return true;
            }
            switch (msg.what) {
                // Code 322 carries the order-status reply requested by 323; it is received and
                // deliberately left without any action.
                case 322:
                    break;
                // First detail load, sent from onCreate. It shows the error view when there is no
                // network, builds the same detail URL as the reload path and posts the reply as
                // 315. A program without a detail URL leaves the view unchanged.
                case 314:
                    if (!NetworkUtils.isNetworkAvailable(PaySeriesActivity.this)) {
                        toast.show(R.string.network_invalid);
                        loadService.showCallback(ErrorCallback.class);
                        return false;
                    }
                    if (programInfo != null) {
                        String detailUrl = programInfo.getDetailUrl();
                        if (!StringUtil.isEmpty(detailUrl)) {
                            detailUrl = CommonUtil.appendParam(detailUrl, "usertoken=%1$s&isPagination=%2$s&type=AndroidMobile");
                            detailUrl = detailUrl.replace("%1$s", "%s").replace("%2$s", "0").trim();
                            detailUrl = CommonUtil.formatWithConfig(detailUrl);
                            new HttpRequest.Builder().tag(TAG).url(detailUrl).build().get(String.class,
                                    new Listener<String>() {
                                        @Override
                                        public void onSuccess(String result) {
                                            if (messageHandler != null) {
                                                Message msg = messageHandler.handler.obtainMessage();
                                                msg.what = 315;
                                                msg.obj = result;
                                                messageHandler.sendMessage(msg);
                                            }
                                            loadService.showSuccess();
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {
                                            loadService.showCallback(ErrorCallback.class);
                                        }
                                    });
                        }
                    }
                    break;
                // Sent after a successful payment. It needs both the order id from 320 and a
                // getOrderStatusUrl in IndexDB, and silently stops if either is missing. The
                // status reply arrives as 322.
                case 323:
                    if (StringUtil.isEmpty(orderRecordId)) {
                        return false;
                    }
                    IndexDB idb = new IndexDB(PaySeriesActivity.this);
                    String getOrderStatusUrl = idb.getValue("getOrderStatusUrl");
                    if (StringUtil.isEmpty(getOrderStatusUrl)) {
                        return false;
                    }
                    getOrderStatusUrl = CommonUtil.appendParam(getOrderStatusUrl, "orderNum=%1$s&usertoken=%2$s");
                    // Example: order id R100 makes orderNum=R100&usertoken=%s. The token slot is
                    // again left as %s for formatWithConfig.
                    String url = String.format(getOrderStatusUrl, orderRecordId, "%s").trim();
                    url = CommonUtil.formatWithConfig(url);
                    RetrofitClient.getInstance().cancel(TAG);
                    new HttpRequest.Builder().tag(TAG).url(url).build().get(String.class,
                            new Listener<String>() {
                                @Override
                                public void onSuccess(String result) {
                                    if (messageHandler != null) {
                                        Message msg = messageHandler.handler.obtainMessage();
                                        msg.what = 322;
                                        msg.obj = result;
                                        messageHandler.sendMessage(msg);
                                    }
                                }

                                @Override
                                public void onError(Throwable throwable) {

                                }
                            });
                    orderRecordId = null;
                    break;
                // Parses the detail reply and builds the page. It continues only when the return
                // code is 0 and a series list exists. Other replies leave the page as it is and
                // start no category request.
                case 315:
                    String json = (String) msg.obj;
                    if (json != null) {
                        detailInfo = JsonParser.parseDetailInfoDatas(json);
                        if (detailInfo != null && "0".equals(detailInfo.getReturnCode()) && detailInfo.getSeriesList() != null) {
                            if (programInfo != null && programInfo.getRecommendImgUrl() != null) {
                                imageUrl = programInfo.getRecommendImgUrl();
                            } else {
                                if (detailInfo.getImage() != null) {
                                    imageUrl = detailInfo.getImage();
                                }
                            }
                            if (detailInfo != null && detailInfo.getCharge() != null && detailInfo.getCharge().size() > 0) {
                                // comeFrom overrides the server state. BoughtActivity marks both
                                // the first charge and programInfo as ordered (2). converted keeps
                                // 2 if the charge already says so, otherwise marks both as
                                // exchange (3).
                                if (comeFrom != null && "BoughtActivity".equals(comeFrom) || "converted".equals(comeFrom)) {
                                    if ("BoughtActivity".equals(comeFrom)) {
                                        detailInfo.getCharge().get(0).setFree(2);
                                        programInfo.setFree(2);
                                    } else if ("converted".equals(comeFrom)) {
                                        if (detailInfo.getCharge().get(0).getFree() == 2) {
                                            programInfo.setFree(2);
                                        } else {
                                            detailInfo.getCharge().get(0).setFree(3);
                                            programInfo.setFree(3);
                                        }
                                    }
                                } else {
                                    // Without an override, the first charge decides. A valid free
                                    // trial from AppHelper.isFreeTrialValid makes the program free
                                    // (0) with price 0 but keeps the product id; otherwise free
                                    // flag, price and product id are copied from the charge.
                                    Charge charge = detailInfo.getCharge().get(0);
                                    if (programInfo != null) {
                                        if (AppHelper.isFreeTrialValid(detailInfo.getCharge())) {
                                            programInfo.setFree(0);
                                            programInfo.setProductid(charge.getProductid());
                                            programInfo.setProductprice(0);
                                        } else {
                                            programInfo.setFree(charge.getFree());
                                            programInfo.setProductprice(charge.getProductprice());
                                            programInfo.setProductid(charge.getProductid());
                                        }
                                    }
                                }
                            }
                            seriesList = detailInfo.getSeriesList().getList();
                            detailDescUrl = detailInfo.getDetailDescUrl();
                            // The image URL is encoded in two steps, first the path when it
                            // contains Chinese characters and then any spaces, before Fresco loads
                            // it. A null or empty URL falls back to the bundled default image.
                            String src = imageUrl;
                            if (src != null && CommonUtil.containsChinese(src)) {
                                src = CommonUtil.encodeUrlPath(src);
                            }
                            if (src != null && src.contains(" ")) {
                                src = CommonUtil.encodeSpaces(src);
                            }
                            if (StringUtil.isEmpty(src)) {
                                topBackground.setImageResource(R.mipmap.recommend_default);
                            } else {
                                final int width = ScreenUtils.getScreenWidth(PaySeriesActivity.this);
                                // The header keeps a width to height ratio of 2.16. For example, a
                                // 1080 px wide screen gives Math.round(1080 / 2.16f) = 500 px.
                                final int height = Math.round(width / 2.16f);
                                Phoenix.with(PaySeriesActivity.this)
                                        .setUrl(src)
                                        .setWidth(width)
                                        .setHeight(height)
                                        .setResult(new IResult<Bitmap>() {
                                            @Override
                                            public void onResult(Bitmap obj) {
                                                Bitmap bitmap = obj;
                                                if (bitmap != null) {
                                                    // The decoded bitmap is scaled again to exactly
                                                    // width by height before it is shown, whatever size
                                                    // Fresco returned.
                                                    bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                                                    topBackground.setImageBitmap(bitmap);
                                                }
                                            }
                                        }).load();
                            }
                            // The story count is the number of episodes followed by the enu_story
                            // string. For example, 24 episodes become 24 and that suffix.
                            String str = seriesList.size() + getResources().getString(R.string.enu_story);
                            storyCountText.setText(str);
                            seriesNameText.setText(detailInfo.getName());
                            if (programInfo.getFree() == 0) {
                                payPriceText.setVisibility(View.INVISIBLE);
                            } else if (programInfo.getFree() == 1) {
                                boolean isInActivityTime = false;
                                if (detailInfo.getCharge() != null && detailInfo.getCharge().size() > 0) {
                                    Charge charge = detailInfo.getCharge().get(0);
                                    // A promotion applies only when the first charge has non-blank
                                    // start and end times and its activity price is below the
                                    // normal price. The times must parse as yyyy-MM-dd HH:mm:ss,
                                    // otherwise the parse error is printed and the normal price is
                                    // shown.
                                    if (!StringUtil.isBlank(charge.getActivityStartTime()) &&
                                            !StringUtil.isBlank(charge.getActivityEndTime()) &&
                                            (charge.getProductprice() - charge.getActivityPrice()) > 0) {
                                        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                        try {
                                            Date endTime = df.parse(charge.getActivityEndTime());
                                            Date startTime = df.parse(charge.getActivityStartTime());
                                            // The countdown length is the window's full span in
                                            // seconds. For example, a start of 10:00:00 and an end
                                            // of 12:00:00 on the same day give 7,200,000 ms / 1000
                                            // = 7200.
                                            int activityTime = (int) ((endTime.getTime() - startTime.getTime()) / (1000));
                                            if (activityTime > 0) {
                                                isInActivityTime = true;
                                                // Within the promotion, programInfo takes the
                                                // activity price, so the pay popup bound later
                                                // charges that price. The old price is shown struck
                                                // through, and onTimeEnd will fire code 324 when the
                                                // countdown finishes.
                                                programInfo.setProductprice(charge.getActivityPrice());
                                                countDownTime.setEndTime(activityTime);
                                                countDownTime.setTimeEndListener(PaySeriesActivity.this);
                                                originalPriceText.setText("\u00a5 " + CommonUtil.percentToFloat(charge.getProductprice()));
                                                originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
                                                originalPriceText.setVisibility(View.VISIBLE);
                                                payPriceText.setText("\u00a5 " + CommonUtil.percentToFloat(charge.getActivityPrice()));
                                                payPriceText.setTextColor(getResources().getColor(R.color.activity_price));
                                            }
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                                // Without a valid promotion, the countdown and struck-through
                                // price are hidden and the label shows programInfo's price, which
                                // may already have been changed above.
                                if (!isInActivityTime) {
                                    countDownTime.setVisibility(View.GONE);
                                    originalPriceText.setVisibility(View.GONE);
                                    payPriceText.setText("\u00a5 " + CommonUtil.percentToFloat(programInfo.getProductprice()));
                                }
                                payPriceText.setVisibility(View.VISIBLE);
                            } else if (programInfo.getFree() == 2) {
                                payPriceText.setVisibility(View.VISIBLE);
                                payPriceText.setText(getResources().getString(R.string.ordered));
                            } else if (programInfo.getFree() == 3) {
                                payPriceText.setVisibility(View.VISIBLE);
                                payPriceText.setText(getResources().getString(R.string.exchange));
                            } else {
                                payPriceText.setVisibility(View.INVISIBLE);
                            }
                            if (programInfo.getFree() == 1) {
                                payLayout.setVisibility(View.VISIBLE);
                                contentFrame.setPadding(0, 0, 0, DensityUtils.dp2px(PaySeriesActivity.this, 40));
                            } else {
                                payLayout.setVisibility(View.GONE);
                            }
                            // The first detail fragment is added directly rather than through
                            // switchFragment, because currentFragment is still null. Recording it
                            // here lets both tabs and playFreeListen work from then on.
                            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                            ProgramDetailFragment fragment = new ProgramDetailFragment();
                            fragment.setData(detailDescUrl, programInfo);
                            ft.add(R.id.pay_series_content, fragment, ProgramDetailFragment.TAG);
                            ft.commitAllowingStateLoss();
                            currentFragment = fragment;
                            // The category tags need the detail's category URL, so their request
                            // (900) is started only after the detail has been fully applied.
                            messageHandler.sendEmptyMessage(900);
                        }
                    }
                    break;
                // Builds the category request from the detail's category URL and the FunctionPid
                // stored in IndexDB. A FunctionPid that is missing or not all digits means no tags
                // are fetched, so Integer.parseInt only sees digits. Errors are ignored, leaving
                // the tag row empty.
                case 900:
                    if (detailInfo != null && !StringUtil.isEmpty(detailInfo.getCatetoryUrl())) {
                        IndexDB db = new IndexDB(PaySeriesActivity.this);
                        String functionPid = db.getValue("FunctionPid");
                        if (functionPid != null && TextUtils.isDigitsOnly(functionPid)) {
                            String catetoryUrl = detailInfo.getCatetoryUrl();
                            if (!StringUtil.isEmpty(catetoryUrl)) {
                                catetoryUrl = CommonUtil.appendParam(catetoryUrl, "usertoken=%1$s&parentid=%2$d&type=AndroidMobile");
                                int pid = Integer.parseInt(functionPid);
                                // Example: FunctionPid 42 makes
                                // usertoken=%s&parentid=42&type=AndroidMobile. The first argument
                                // writes %s back into the token slot for formatWithConfig.
                                catetoryUrl = String.format(catetoryUrl, "%s", pid).trim();
                                catetoryUrl = CommonUtil.formatWithConfig(catetoryUrl);
                                RetrofitClient.getInstance().cancel(TAG);
                                new HttpRequest.Builder().tag(TAG).url(catetoryUrl).build().get(String.class,
                                        new Listener<String>() {
                                            @Override
                                            public void onSuccess(String result) {
                                                if (messageHandler != null) {
                                                    Message msg = messageHandler.handler.obtainMessage();
                                                    msg.what = 901;
                                                    msg.obj = result;
                                                    messageHandler.sendMessage(msg);
                                                }
                                            }

                                            @Override
                                            public void onError(Throwable throwable) {
                                            }
                                        });
                            }
                        }
                    }
                    break;
                // Rebuilds the tag row from the category reply. An empty or unparsable list keeps
                // the existing views.
                case 901:
                    String categoryJson = (String) msg.obj;
                    List<ProgramCategoryData> categoryList = JsonParser.parseProgramCategoryList(categoryJson);
                    if (categoryList != null && categoryList.size() > 0) {
                        List<ProgramCategoryData> tags = new ArrayList<>();
                        for (int i = 0; i < categoryList.size(); i++) {
                            // Categories with these codes are skipped and never shown as tags.
                            if ("gushifenlei".equals(categoryList.get(i).getCode()) || "jinrituijian".equals(categoryList.get(i).getCode())
                                    || "gengduogushi".equals(categoryList.get(i).getCode()) || "gushifenlei".equals(categoryList.get(i).getCode())) {
                                continue;
                            }
                            boolean isRepeat = false;
                            // Duplicates are detected by display name, so the first category with
                            // a given name wins. Each check scans the kept tags, which is
                            // quadratic but the lists are short.
                            for (int j = 0; j < tags.size(); j++) {
                                if (tags.get(j).getName().equals(categoryList.get(i).getName())) {
                                    isRepeat = true;
                                    break;
                                }
                            }
                            if (!isRepeat) {
                                tags.add(categoryList.get(i));
                            }
                        }
                        // A synthetic tag holding the episode count is put at position 0 and
                        // styled differently below, in 12 sp without the corner background.
                        String totalNumber = seriesList.size() + getResources().getString(R.string.enu_story);
                        ProgramCategoryData countNumber = new ProgramCategoryData();
                        countNumber.setName(totalNumber);
                        tags.add(0, countNumber);
                        // At most nine views are drawn. For example, twelve categories with two
                        // skipped codes and one duplicate name leave nine, plus the count tag make
                        // ten, and only the first nine appear.
                        int count = tags.size();
                        if (tags.size() > 9) {
                            count = 9;
                        }
                        int left = DensityUtils.dp2px(getApplicationContext(), 8);
                        int top = DensityUtils.dp2px(getApplicationContext(), 3);
                        int right = DensityUtils.dp2px(getApplicationContext(), 8);
                        int bottom = DensityUtils.dp2px(getApplicationContext(), 3);
                        int margine = DensityUtils.dp2px(getApplicationContext(), 3);
                        sortLayout.removeAllViews();
                        for (int k = 0; k < count; k++) {
                            AdatpteSizeTextView textView = new AdatpteSizeTextView(PaySeriesActivity.this);
                            textView.setPadding(left, top, right, bottom);
                            textView.setText(tags.get(k).getName());
                            if (k == 0) {
                                textView.setTextColor(getResources().getColor(R.color.little_series_text_color));
                                textView.setTextSize(12);
                            } else {
                                textView.setTextColor(getResources().getColor(R.color.series_type_text_color));
                                textView.setTextSize(11);
                                textView.setBackgroundResource(R.drawable.series_type_corner);
                            }
                            FluidLayout.LayoutParams params = new FluidLayout.LayoutParams(FluidLayout.LayoutParams.MATCH_PARENT);
                            params.setMargins(margine, margine, margine, margine);
                            sortLayout.addView(textView, params);
                        }
                    }
                    break;
                // Sent when a paySuccess EventBus event arrives while the program is still
                // payable. It mirrors the Alipay success path in 888 without its dialog: it
                // queries the order, marks everything ordered, broadcasts updatePayProgramInfo,
                // and refreshes the fragments and the program map.
                case 902:
                    if (messageHandler != null && programInfo != null) {
                        messageHandler.sendEmptyMessage(323);
                        programInfo.setFree(2);
                        if (detailInfo != null && detailInfo.getCharge() != null && detailInfo.getCharge().size() > 0) {
                            detailInfo.getCharge().get(0).setFree(2);
                        }
                        if (programInfo.getFree() == 2) {
                            payPriceText.setVisibility(View.VISIBLE);
                            payPriceText.setText(getResources().getString(R.string.ordered));
                        }
                        ProgramInfoHolder holder = new ProgramInfoHolder("updatePayProgramInfo", programInfo);
                        EventBus.getDefault().post(holder);
                        refreshPaidState();
                        markProgramsOrdered();
                        ProgramInfoData playing = application.currentProgram;
                        // If the application's current program has the same name as this series,
                        // it is cleared, so the next playback does not reuse the object from
                        // before the purchase.
                        if (playing != null && playing.getVideoName() != null && playing.getVideoName().equals(detailInfo.getName())) {
                            application.currentProgram = null;
                        }
                    }
                    break;
                // Handles the share reply. Program type 1 maps to share type 5 and type 2 to 4,
                // anything else to 0. A reply without a share URL, or share data that cannot be
                // built, ends in the failure toast, and every branch clears sharing.
                case 318:
                    if (shareUtil == null) {
                        shareUtil = new ShareUtil(PaySeriesActivity.this);
                    }
                    int shareType = 0;
                    if (programInfo.getType() == 1) {
                        shareType = 5;
                    } else if (programInfo.getType() == 2) {
                        shareType = 4;
                    }
                    shareUtil.setProgramInfo(programInfo, shareType);
                    String shareJson = (String) msg.obj;
                    final String shareUrl = ShareUtil.fetchShareResult(shareJson);
                    if (shareUrl != null) {
                        if (shareUtil == null) {
                            shareUtil = new ShareUtil(PaySeriesActivity.this);
                        }
                        shareType = 0;
                        if (programInfo.getType() == 1) {
                            shareType = 5;
                        } else if (programInfo.getType() == 2) {
                            shareType = 4;
                        }
                        shareUtil.setProgramInfo(programInfo, shareType);
                        ShareDatas shareDatas = shareUtil.buildShareDatas(shareUrl, programInfo);
                        if (shareDatas != null) {
                            shareUtil.showShareDialog(shareDatas);
                            sharing = false;
                        } else {
                            sharing = false;
                            toast.show(getString(R.string.share_failed));
                        }
                    } else {
                        sharing = false;
                        toast.show(getString(R.string.share_failed));
                    }
                    break;
                // Shared pay failure dialog used by onPay and onPayFailed. Its positive button
                // reopens the pay popup through showPopupDialog, so the user can pick a pay type
                // again.
                case 889: {
                    CustomDialog.Builder builder = new CustomDialog.Builder(PaySeriesActivity.this, (byte) 0);
                    builder.backgroundRes = R.mipmap.popup_failure_bg;
                    builder.setMessage(R.string.pay_fail);
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.setPositiveButton(R.string.pay_restart, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showPopupDialog();
                            dialog.dismiss();
                        }
                    });
                    CustomDialog dialog = builder.create();
                    dialog.show();
                    break;
                }
                // Handles the unified-order reply. It continues only with a pay type chosen, a
                // result of 1 and a record id. It then stores that id as orderRecordId and asks
                // payOrdersUrl for the pay parameters, which arrive as 321. Any missing piece
                // leads to onPayFailed.
                case 320:
                    json = (String) msg.obj;
                    if (json != null) {
                        PayOrderResult result = JsonParser.parsePayOrderResult(json);
                        if (payType != -1 && result != null && result.getResult() == 1 && result.getRecordId() != null) {
                            IndexDB indexDB = new IndexDB(PaySeriesActivity.this);
                            String orderUrl = indexDB.getValue("payOrdersUrl");
                            if (StringUtil.isEmpty(orderUrl)) {
                                onPayFailed();
                                return false;
                            }
                            orderRecordId = result.getRecordId();
                            String getPayParamsUrl = CommonUtil.appendParam(orderUrl, "orderNums=%1$s&payType=%2$d&serviceType=10005&is_test=1&iot_client_id=YOUR_IOT_CLIENT_ID&usertoken=%3$s&type=AndroidMobile");
                            // Example: record R100 with pay type 2 fills orderNums=R100 and
                            // payType=2. The other query values are fixed text, and the token slot
                            // is left as %s.
                            getPayParamsUrl = String.format(getPayParamsUrl, orderRecordId, payType, "%s").trim();
                            getPayParamsUrl = CommonUtil.formatWithConfig(getPayParamsUrl);
                            RetrofitClient.getInstance().cancel(TAG);
                            new HttpRequest.Builder().tag(TAG).url(getPayParamsUrl).build().get(String.class,
                                    new Listener<String>() {
                                        @Override
                                        public void onSuccess(String result) {
                                            if (messageHandler != null) {
                                                Message msg = messageHandler.handler.obtainMessage();
                                                msg.what = 321;
                                                msg.obj = result;
                                                messageHandler.sendMessage(msg);
                                            }
                                        }

                                        @Override
                                        public void onError(Throwable throwable) {
                                            onPayFailed();
                                        }
                                    });
                        } else {
                            onPayFailed();
                        }
                    } else {
                        onPayFailed();
                    }
                    break;
                // Turns the pay-parameter reply into a real payment. The parameters come back in
                // the record id field, so a result other than 1 fails. Pay type 1 treats them as a
                // JSON object for the WeChat SDK, and pay type 2 passes them unchanged to Alipay.
                case 321:
                    json = (String) msg.obj;
                    if (json != null) {
                        PayOrderResult result = JsonParser.parsePayOrderResult(json);
                        if (result == null || result.getResult() != 1) {
                            onPayFailed();
                            return false;
                        }
                        if (payType == 1) {
                            String aliParams = result.getRecordId();
                            if (aliParams == null) {
                                onPayFailed();
                                return false;
                            }
                            try {
                                JSONObject jsonObject = new JSONObject(aliParams);
                                // Without app_id the JSON is not treated as WeChat parameters and
                                // the payment fails. A missing other key throws JSONException,
                                // which also ends in onPayFailed.
                                if (jsonObject.has("app_id")) {
                                    final PayReq request = new PayReq();
                                    request.appId = jsonObject.getString("app_id");
                                    request.partnerId = jsonObject.getString("partner_id");
                                    request.prepayId = jsonObject.getString("prepay_id");
                                    request.nonceStr = jsonObject.getString("nonce_str");
                                    request.timeStamp = jsonObject.getString("timestamp");
                                    request.packageValue = jsonObject.getString("package");
                                    request.sign = jsonObject.getString("sign");
                                    IWXAPI api = WXAPIFactory.createWXAPI(PaySeriesActivity.this, "YOUR_WECHAT_APP_ID");
                                    // The WeChat result is not handled here; this path only hides
                                    // the loading dialog after handing the request to the WeChat
                                    // SDK.
                                    api.sendReq(request);
                                    hidePayLoading();
                                } else {
                                    onPayFailed();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                                onPayFailed();
                            }
                        } else if (payType == 2) {
                            String aliParams = result.getRecordId();
                            final String params = aliParams;
                            // payV2 blocks until the Alipay flow returns, so it runs on a new
                            // thread and posts its result map back as 888. The handler check lets
                            // a finished activity skip the call.
                            Runnable payRunnable = new Runnable() {
                                public void run() {
                                    if (messageHandler != null) {
                                        PayTask alipay = new PayTask(PaySeriesActivity.this);
                                        Map<String, String> result = alipay.payV2(params, true);
                                        Message msg = new Message();
                                        msg.what = 888;
                                        msg.obj = result;
                                        messageHandler.sendMessage(msg);
                                    }
                                }
                            };
                            // The loading dialog is hidden before the thread starts, because
                            // Alipay shows its own screen.
                            hidePayLoading();
                            Thread payThread = new Thread(payRunnable);
                            payThread.start();
                        }
                    } else {
                        onPayFailed();
                    }
                    break;
                // Countdown end. The struck-through original price becomes the pay price, the
                // countdown is hidden, and programInfo goes back to the normal price. Setting the
                // activity start time to the end time makes the promotion span zero, so a later
                // parse in 315 finds no active promotion.
                case 324:
                    payPriceText.setText(originalPriceText.getText().toString());
                    originalPriceText.setVisibility(View.GONE);
                    countDownTime.setVisibility(View.GONE);
                    payPriceText.setTextColor(getResources().getColor(R.color.white));
                    if ((detailInfo != null || detailInfo.getCharge() != null) && detailInfo.getCharge().size() > 0) {
                        Charge charge = detailInfo.getCharge().get(0);
                        detailInfo.getCharge().get(0).setActivityStartTime(charge.getActivityEndTime());
                        if (programInfo != null) {
                            programInfo.setProductprice(charge.getProductprice());
                        }
                    }
                    break;
                // Alipay result posted by the pay thread. Success marks everything ordered like
                // 902 and also shows a dialog whose listen-now button calls playFreeListen. Any
                // other status shows the failure dialog with a retry button.
                case 888:
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();
                    String resultStatus = payResult.getResultStatus();
                    // Alipay reports a completed payment with status "9000"
                    if (TextUtils.equals(resultStatus, "9000")) {
                        if (messageHandler != null && programInfo != null) {
                            // Code 323 queries the order status with orderRecordId, which 320
                            // stored for this order.
                            messageHandler.sendEmptyMessage(323);
                            programInfo.setFree(2);
                            if (detailInfo != null && detailInfo.getCharge() != null && detailInfo.getCharge().size() > 0) {
                                detailInfo.getCharge().get(0).setFree(2);
                            }
                            if (programInfo.getFree() == 2) {
                                payPriceText.setVisibility(View.VISIBLE);
                                payPriceText.setText(getResources().getString(R.string.ordered));
                            }
                            ProgramInfoHolder holder = new ProgramInfoHolder("updatePayProgramInfo", programInfo);
                            EventBus.getDefault().post(holder);
                            refreshPaidState();
                            markProgramsOrdered();
                            CustomDialog.Builder builder = new CustomDialog.Builder(PaySeriesActivity.this, (byte) 0);
                            builder.backgroundRes = R.mipmap.popup_paid_bg;
                            builder.setMessage(R.string.pay_success);
                            builder.setNegativeButton(R.string.finish, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            builder.setPositiveButton(R.string.listen_now, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    playFreeListen();
                                    dialog.dismiss();
                                }
                            });
                            CustomDialog dialog = builder.create();
                            dialog.show();
                            // Same rule as in 902: a current program with this series' name is
                            // cleared from the application so it is not replayed from outdated
                            // data.
                            ProgramInfoData playing = application.currentProgram;
                            if (playing != null && playing.getVideoName() != null && playing.getVideoName().equals(detailInfo.getName())) {
                                application.currentProgram = null;
                            }
                        }
                    } else {
                        CustomDialog.Builder builder = new CustomDialog.Builder(PaySeriesActivity.this, (byte) 0);
                        builder.backgroundRes = R.mipmap.popup_failure_bg;
                        builder.setMessage(R.string.pay_fail);
                        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        builder.setPositiveButton(R.string.pay_restart, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showPopupDialog();
                                dialog.dismiss();
                            }
                        });
                        CustomDialog dialog = builder.create();
                        dialog.show();
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    /**
     * Receives messages back from AudioPlayerService after the registration in onServiceConnected.
     * Code 113 carries the play state in arg1, where 1 means playing. The handler has no explicit
     * Looper, so it is tied to the thread that builds this field.
     */
    public Messenger clientMessenger = new Messenger(new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg == null) {
                return true;
            }
            if (msg.what == 113) {
                int state = msg.arg1;
                ProgramInfoData playing = getPlayingProgram();
                if (playing != null) {
                    // The volume view and, when the list is current, the series fragment are
                    // updated for the program getPlayingProgram resolves. Without a resolvable
                    // program nothing changes.
                    if (state == 1) {
                        volumeView.setPlaying(true);
                        if (currentFragment instanceof SeriesFragment) {
                            ((SeriesFragment) currentFragment).setPlayingState(true, playing);
                        }
                    } else {
                        volumeView.setPlaying(false);
                        if (currentFragment instanceof SeriesFragment) {
                            ((SeriesFragment) currentFragment).setPlayingState(false, playing);
                        }
                    }
                }
            }
            return false;
        }
    }));

    /**
     * On connect it wraps the binder in a Messenger and sends code 144 with replyTo set to
     * clientMessenger, so that the service's messages reach this activity. A RemoteException is
     * only printed.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            serviceMessenger = new Messenger(binder);
            if (serviceMessenger != null) {
                Message msg = Message.obtain();
                msg.replyTo = clientMessenger;
                msg.what = 144;
                try {
                    serviceMessenger.send(msg);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
        }
    };

    /**
     * Pay and listen events from other screens. They are ignored unless this program is still
     * payable (free 1): paySuccess triggers 902, retryPay reopens the pay popup and listener
     * starts free listening, the last two only while audioPlaying is false.
     */
    public void onEventMainThread(StringWrapper event) {
        if (programInfo == null || programInfo.getFree() != 1) {
            return;
        }
        if (event != null) {
            String action = event.value;
            int code = -1;
            switch (action) {
                case "retryPay":
                    code = 1;
                    break;
                case "listener":
                    code = 2;
                    break;
                case "paySuccess":
                    code = 0;
                    break;
                default:
                    break;
            }
            switch (code) {
                case 0:
                    if (messageHandler != null) {
                        messageHandler.sendEmptyMessage(902);
                    }
                    break;
                case 1:
                    if (!audioPlaying) {
                        showPopupDialog();
                    }
                    break;
                case 2:
                    if (!audioPlaying) {
                        playFreeListen();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles updateLikeProgramInfo. It copies the like count and like toggle onto the matching
     * episode in the series fragment's list and redraws that list. Nothing happens if the fragment
     * has never been created or has no data.
     */
    public void onEventMainThread(ProgramInfoHolder holder) {
        if (holder != null) {
            String action = holder.eventType;
            int selectIndex = -1;
            switch (action) {
                case "updateLikeProgramInfo":
                    selectIndex = 0;
                    break;
                default:
                    break;
            }
            switch (selectIndex) {
                case 0:
                    ProgramInfoData target = holder.programInfo;
                    if (target == null) {
                        return;
                    }
                    if (seriesFragment != null) {
                        SeriesFragment fragment = (SeriesFragment) seriesFragment;
                        if (fragment.programInfo == null || fragment.seriesList == null || fragment.seriesList.size() <= 0) {
                            return;
                        }
                        // The event is accepted only when the program's compilation id equals this
                        // series' video id; the episode is then matched by video id against each
                        // list entry's id.
                        int compilationId = target.getCompilationId();
                        if (compilationId == fragment.programInfo.getVideoId()) {
                            boolean isLike = false;
                            for (int i = 0; i < fragment.seriesList.size(); i++) {
                                if (target.getVideoId() == fragment.seriesList.get(i).getId()) {
                                    fragment.seriesList.get(i).setLikeCount(target.getLikeCount());
                                    fragment.seriesList.get(i).setToggleLike(target.getToggleLike());
                                    isLike = true;
                                    break;
                                }
                            }
                            // The adapter is refreshed only when a matching episode was found, and
                            // it gets the series' free flag along with the list.
                            if (isLike && fragment.seriesAdapter != null) {
                                fragment.seriesAdapter.updateData(fragment.seriesList, fragment.programInfo.getFree());
                                fragment.seriesAdapter.notifyDataSetChanged();
                            }
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Moves the page to the ordered state after payment. It updates the current series fragment's
     * play and download layouts and asks it to refresh through code 111. It then hides the pay bar
     * and promotion views and sets programInfo's free flag to 2.
     */
    public final void refreshPaidState() {
        if (currentFragment instanceof SeriesFragment) {
            SeriesFragment fragment = (SeriesFragment) currentFragment;
            fragment.needsRefresh = true;
            // This check runs before programInfo is set to 2 below. The fragment holds the same
            // programInfo object, so the value it sees depends on whether 902 or 888 already set
            // it.
            if (fragment.programInfo.getFree() == 1) {
                fragment.compilationPlayLayout.setVisibility(View.GONE);
            } else {
                fragment.compilationPlayLayout.setVisibility(View.VISIBLE);
                if (fragment.programInfo.getFree() == 3) {
                    fragment.downloadLayout.setVisibility(View.GONE);
                }
            }
            if (fragment.messageSender != null) {
                fragment.messageSender.sendEmptyMessage(111);
            }
        }
        // A series fragment that exists but is hidden is also flagged, so it can refresh when
        // shown again.
        if (seriesFragment != null && seriesFragment instanceof SeriesFragment) {
            SeriesFragment fragment = (SeriesFragment) seriesFragment;
            fragment.needsRefresh = true;
        }
        payLayout.setVisibility(View.GONE);
        // Without the pay bar only 10 dp of bottom padding is kept, instead of the 40 dp that made
        // room for the bar.
        contentFrame.setPadding(0, 0, 0, DensityUtils.dp2px(this, 10));
        programInfo.setFree(2);
        payPriceText.setVisibility(View.VISIBLE);
        payPriceText.setText(getResources().getString(R.string.ordered));
        payPriceText.setTextColor(ContextCompat.getColor(this, R.color.white));
        originalPriceText.setVisibility(View.GONE);
        countDownTime.setVisibility(View.GONE);
    }

    /**
     * Sets free to 2 on every sub-program stored under this series' video id in the application's
     * program map, so playback lists built from that map see the series as ordered. A missing or
     * empty entry is left untouched.
     */
    private void markProgramsOrdered() {
        if (this.application == null) {
            return;
        }
        if (this.application == null) {
            this.application = ProApplication.getInstance();
        }
        Map<Integer, List<ProgramInfoData>> pool = application.getProgramMap();
        if (pool == null) {
            return;
        }
        int videoId = programInfo.getVideoId();
        if (pool.containsKey(videoId)) {
            List<ProgramInfoData> subPrograms = pool.get(videoId);
            if (subPrograms == null || subPrograms.size() <= 0) {
                return;
            }
            for (int i = 0; i < subPrograms.size(); i++) {
                subPrograms.get(i).setFree(2);
            }
            pool.put(videoId, subPrograms);
        }
    }

    /**
     * Common failure exit for every pay step: it hides the loading dialog and then shows the
     * failure dialog through code 889.
     */
    final void onPayFailed() {
        hidePayLoading();
        if (messageHandler != null) {
            messageHandler.sendEmptyMessage(889);
        }
    }

    /**
     * Called by the free-listen button, the listener event and the post-payment dialog. From the
     * detail tab it only switches to the episode list, so a second call is needed to start
     * playback.
     */
    final void playFreeListen() {
        if (currentFragment == null) {
            return;
        }
        if (currentFragment instanceof ProgramDetailFragment) {
            showSeriesTab();
        } else if (currentFragment instanceof SeriesFragment) {
            SeriesFragment fragment = (SeriesFragment) currentFragment;
            if (programInfo.getFree() == 1) {
                int index = -1;
                if (fragment.seriesList != null && fragment.seriesList.size() > 0) {
                    for (int j = 0; j < fragment.seriesList.size(); j++) {
                        // While unpaid, playback starts at the first episode whose listener flag
                        // is 0. If there is none, a toast says no episode can be listened to for
                        // free.
                        if (fragment.seriesList.get(j).getIsListener() == 0) {
                            index = j;
                            break;
                        }
                    }
                }
                if (index == -1) {
                    CustomToast.getInstance(fragment.getActivity()).show(R.string.not_free_listener);
                    return;
                } else {
                    fragment.playSeries(fragment.seriesList, fragment.seriesList.get(index), index);
                }
            } else {
                // Once the series is no longer payable, playback always starts at the first
                // episode.
                fragment.playSeries(fragment.seriesList, fragment.seriesList.get(0), 0);
            }
        }
    }

    private void hidePayLoading() {
        if (payLoadingDialog != null) {
            payLoadingDialog.hideLoadingDialog();
        }
    }

    /**
     * Resolves the program being played from the application's play list. A type 1 entry is looked
     * up again in the program map by video id, and pageIndex then picks the sub-program; any other
     * type is used directly. An index outside the list, or a missing sub-list, yields null.
     */
    public static ProgramInfoData getPlayingProgram() {
        ProgramInfoData playing = null;
        ProApplication application = ProApplication.getInstance();
        int index = application.selectedIndex;
        int pageIndex = application.pageIndex;
        List<ProgramInfoData> playList = application.getProgramList();
        if (playList != null && playList.size() > index) {
            // Example: selectedIndex 2 pointing at a type 1 entry with video id 345, and pageIndex
            // 3, return the fourth item of the map's list for key 345, if that list has more than
            // three items.
            if (playList.get(index).getType() == 1) {
                Map<Integer, List<ProgramInfoData>> pool = application.getProgramMap();
                if (pool != null && pool.containsKey(playList.get(index).getVideoId())) {
                    List<ProgramInfoData> subPrograms = pool.get(playList.get(index).getVideoId());
                    if (subPrograms != null && subPrograms.size() > pageIndex) {
                        playing = subPrograms.get(pageIndex);
                    }
                }
            } else {
                playing = playList.get(index);
            }
        }
        return playing;
    }

    /**
     * The small title appears once the header has scrolled up by two thirds of its height. For
     * example, a 300 px header gives a threshold of -200, so an offset of -250 shows the title and
     * -150 hides it.
     */
    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
        if (verticalOffset <= -headLayout.getHeight() / 1.5) {
            titleText.setVisibility(View.VISIBLE);
        } else {
            titleText.setVisibility(View.GONE);
        }
    }

    /**
     * Called by CountDownTime when the promotion ends. The price reset is passed to the handler as
     * code 324 rather than done directly here.
     */
    @Override
    public final void onTimeEnd() {
        if (messageHandler != null) {
            messageHandler.sendEmptyMessage(324);
        }
    }

    /**
     * Only the superclass handles the new intent. programInfo and comeFrom are not read again, so
     * the page keeps showing the program it was created with.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    /**
     * Tears down in order: it sends code 152 with arg1 3 to the service, stops the countdown and
     * the volume view, unregisters EventBus, and clears the handler so late replies are dropped.
     * Then it unbinds the service if bound and cancels the requests under both tags.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (serviceMessenger != null) {
            Message msg = Message.obtain();
            msg.what = 152;
            msg.arg1 = 3;
            try {
                serviceMessenger.send(msg);
            } catch (RemoteException e) {

            }
        }
        if (countDownTime != null) {
            countDownTime.stop();
        }
        if (this.appBarLayout != null) {
            this.appBarLayout.removeOnOffsetChangedListener(this);
        }
        if (volumeView != null) {
            volumeView.release();
        }
        EventBus.getDefault().unregister(this);
        if (messageHandler != null) {
            messageHandler.removeAllCallbacks();
            messageHandler = null;
        }
        // unbindService is called only when serviceBound is true, and the flag is then cleared.
        if (ServiceUtil.isServiceRunning(this, "com.mimelor.xiaoyustory.service.AudioPlayerService") || serviceBound) {
            if (serviceBound) {
                unbindService(serviceConnection);
                serviceBound = false;
            }
        }
        RetrofitClient.getInstance().cancel(TAG);
        RetrofitClient.getInstance().cancel("share");
    }

}
