/*
 * Shows a two-column grid of achievement cards and lets the user exchange points for them,
 * speaking each card's text through a speech synthesizer. Card pages are fetched over HTTP, and
 * each result is posted as a numbered message to activityHandler, whose callback is where the
 * list, the load-state view and the exchange flow are updated. The opening intent supplies the
 * AchievementDatas that hold the two request URLs and the starting point balance. The fields
 * integral, exchanging, totalSize and pendingExchangeCard are shared between the click callbacks
 * and the handler messages. onDestroy cancels both request tags and nulls the handler, so any
 * reply that arrives later is dropped.
 */
package com.mimelor.xiaoyustory.achievement;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.PreferenceUtil;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseProgramActivity;
import com.mimelor.xiaoyustory.ProApplication;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.ActivityCallback;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.achievement.adapter.AchievementCardAdapter;
import com.mimelor.xiaoyustory.achievement.data.AchievementDatas;
import com.mimelor.xiaoyustory.achievement.data.CardExchangeResultDatas;
import com.mimelor.xiaoyustory.achievement.data.CardPageList;
import com.mimelor.xiaoyustory.achievement.data.CardPageListDatas;
import com.mimelor.xiaoyustory.achievement.widget.ExchangeConfirmDialog;
import com.mimelor.xiaoyustory.achievement.widget.ExchangePopup;
import com.mimelor.xiaoyustory.achievement.widget.IntegralNotEnoughDialog;
import com.mimelor.xiaoyustory.achievement.widget.VoicePlayButton;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.loadviewcallback.EmptyCallback;
import com.mimelor.xiaoyustory.loadviewcallback.ErrorCallback;
import com.mimelor.xiaoyustory.loadviewcallback.LoadingCallback;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.util.SpacingDecoration;
import com.mimelor.xiaoyustory.widget.RefreshRecycleView;
import com.handmark.pulltorefresh.library.PullToRefreshLayout;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.SpeechConstant;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SynthesizerListener;
import com.kingja.loadsir.callback.Callback;
import com.kingja.loadsir.core.LoadService;
import com.kingja.loadsir.core.LoadSir;
import com.kingja.loadsir.core.Transport;

import java.util.ArrayList;
import java.util.List;

/**
 * 我的成就_信息
 */
public class AchievementSecondActivity extends BaseProgramActivity implements View.OnClickListener, ActivityCallback
        , AchievementCardAdapter.CardAdapterListener, ExchangeConfirmDialog.ExchangeDialogListener, ExchangePopup
        .ExchangePopupListener, IntegralNotEnoughDialog.IntegralDialogListener,
        PullToRefreshLayout.OnRefreshListener
{

    /** 设置返回键 */
    private ImageView backButton = null;
    /** 设置标题 */
    private TextView titleView = null;
    private PullToRefreshLayout refreshLayout = null;
    private RefreshRecycleView cardRecyclerView = null;
    private VoicePlayButton voicePlayButton = null;
    private AchievementCardAdapter cardAdapter = null;
    private GridLayoutManager gridLayoutManager = null;
    private ExchangeConfirmDialog exchangeConfirmDialog = null;

    /** 我的成就球力实体 */
    private AchievementDatas achievementData = null;
    /** 积分值 */
    private int integral = 0;
    /**
     * The card whose exchange request is in flight. handleExchangeResult uses it to find the
     * matching list entry by id and mark that entry as bought.
     */
    private CardPageList pendingExchangeCard = null;
    private List<CardPageList> cardList = null;
    /**
     * The server's reported total card count, from the last parsed page. It stays 0 until a page
     * parses successfully, so onLoadMore treats an empty, never-loaded list as already complete.
     */
    private int totalSize = 0;

    /**
     * Set to true just before an exchange request is sent, and cleared by message 103 or by the
     * request's onError. While it is true, onCardClick ignores every tap.
     */
    boolean exchanging = false;

    private static final String TAG = AchievementActivity.class.getSimpleName();
    SafeHandler activityHandler = null;

    private SpeechSynthesizer speechSynthesizer = null;
    /**
     * Stays -1 until the synthesizer's InitListener reports a result. speak() only runs when this
     * equals 0.
     */
    private int ttsInitCode = -1;
    private ExchangePopup exchangePopup = null;

    /**
     * Wraps refreshLayout so it can swap between the loading, error, empty and success views.
     */
    LoadService loadService = null;
    //积分不足
    private IntegralNotEnoughDialog integralNotEnoughDialog = null;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_achievement_second;
    }

    @Override
    protected void initData() {
        super.initData();
        // The synthesizer reports its init code asynchronously through speechInitListener, which
        // then applies the voice parameters.
        speechSynthesizer = SpeechSynthesizer.createSynthesizer(this, speechInitListener);
        activityHandler = new SafeHandler(handlerCallback);
        cardList = new ArrayList<>();
        // Without this extra, achievementData stays null and both loadCardList and exchangeCard
        // return before sending any request.
        achievementData = (AchievementDatas) getIntent().getSerializableExtra("AchievementDatas");
        if (achievementData != null) {
            integral = achievementData.getIntegral();
        }

    }

    @Override
    protected void initView() {
        super.initView();
        backButton = (ImageView) this.findViewById(R.id.iv_back);
        titleView = (TextView) this.findViewById(R.id.tv_title);

        refreshLayout = (PullToRefreshLayout) this.findViewById(R.id.card_pulltorefresh);
        cardRecyclerView = (RefreshRecycleView) this.findViewById(R.id.ns_achievement_card);
        voicePlayButton = (VoicePlayButton) this.findViewById(R.id.voice_play_button);

        // Two cards per row. SpacingDecoration adds a 16dp gap between them, converted to pixels
        // for this screen's density.
        gridLayoutManager = new GridLayoutManager(this, 2);
        cardRecyclerView.setLayoutManager(gridLayoutManager);
        cardRecyclerView.setNestedScrollingEnabled(false);
        cardRecyclerView.addItemDecoration(new SpacingDecoration(DensityUtils.dp2px(this, 16.0F)));
        cardAdapter = new AchievementCardAdapter(this, cardList);
        cardRecyclerView.setAdapter(cardAdapter);
        cardAdapter.listener = this;

        loadService = LoadSir.getDefault().register(refreshLayout, new Callback.OnReloadListener() {
            @Override
            public void onReload(View v) {
                // A reload is only started from the error view. Taps on the empty or success views
                // do not send a new request.
                if (ErrorCallback.class.equals(loadService.getCurrentCallback())) {
                    loadService.showCallback(LoadingCallback.class);
                    loadCardList();
                }
            }
        }).setCallBack(EmptyCallback.class, new Transport() {
            @Override
            public void order(Context context, View view) {
                // The empty view reuses the load-failure text, because parsing failures and empty
                // pages both end in EmptyCallback.
                TextView emptyView = (TextView) view.findViewById(R.id.tv_empty);
                emptyView.setText(R.string.load_fail);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = TAG;

        // The first page is requested 400 ms after creation through message 100. The null check
        // skips this if the handler was never created.
        if (activityHandler != null) {
            activityHandler.sendEmptyMessageDelayed(100, 400L);
        }

        if (voicePlayButton != null) {
            // 首次进入自动播放，否则只做提示动画
            if (!PreferenceUtil.getBoolean(this, "isFirstEnterAchieve", false)) {
                voicePlayButton.firstPlayPending = true;
                voicePlayButton.togglePlayback();
                return;
            }
            // The hint pulses the icon twice, scaling 1 to 1.5 and rising 20 px each time, over
            // 2000 ms.
            PropertyValuesHolder scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.0F, 1.5F, 1.0F, 1.5F, 1.0F);
            PropertyValuesHolder scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.0F, 1.5F, 1.0F, 1.5F, 1.0F);
            PropertyValuesHolder translationY = PropertyValuesHolder.ofFloat("translationY", 0.0F, -20.0F, 0.0F,
                    -20.0F, 0.0F);
            ObjectAnimator.ofPropertyValuesHolder(voicePlayButton.voiceIcon, scaleX, scaleY, translationY)
                    .setDuration(2000L).start();
        }
    }

    @Override
    protected void initListener() {
        super.initListener();
        backButton.setOnClickListener(this);
        refreshLayout.setOnRefreshListener(this);
    }

    /**
     * Requests the next page of up to 20 cards, starting at the number of cards already held. With
     * 40 cards loaded, start=40 asks for items 40 to 59.
     */
    public void loadCardList() {
        // Offline: message 81 ends the pull-to-load gesture and message 104 shows the error view
        // if nothing is loaded yet.
        if (!NetworkUtils.isNetworkAvailable(this)) {
            if (activityHandler != null) {
                activityHandler.sendEmptyMessage(81);
                activityHandler.sendEmptyMessage(104);
            }
            return;
        }

        if (achievementData == null) {
            return;
        }
        String cardListUrl = achievementData.getCardListUrl();
        if (StringUtil.isEmpty(cardListUrl)) {
            return;
        }

        IndexDB indexDB = new IndexDB(this);
        String userId = indexDB.getValue("userId");
        String cpspid = indexDB.getValue("cpspid");
        int cardSize = 0;
        if (cardList == null) {
            cardList = new ArrayList<CardPageList>();
        } else {
            cardSize = cardList.size();
        }

        String param = "usertoken=%1$s&userid=%2$s&cpspid=%3$s&start=%4$d&total=%5$d";
        param = CommonUtil.appendParam(cardListUrl, param);
        // The first argument is the literal "%s", so the token slot stays a format placeholder for
        // the formatWithConfig step that follows.
        String url = String.format(param, "%s", userId, cpspid, cardSize, 20);
        url = CommonUtil.formatWithConfig(url);

        // Cancelling the previous "cardList" request first keeps at most one page request in
        // flight, so two replies cannot append overlapping pages.
        RetrofitClient.getInstance().cancel("cardList");
        HttpRequest request = new HttpRequest.Builder().tag("cardList").url(url).build();
        request.get(String.class, new Listener<String>() {
            @Override
            public void onSuccess(String s) {
                if (activityHandler != null) {
                    Message msg = activityHandler.handler.obtainMessage();
                    msg.what = 101;
                    msg.obj = s;
                    activityHandler.sendMessage(msg);
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                if (activityHandler != null) {
                    Message msg = activityHandler.handler.obtainMessage();
                    msg.what = 104;
                    activityHandler.sendMessage(msg);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        }
    }

    @Override
    public void onLoadMore() {
        // With no handler, the gesture is ended directly, because no message can be posted.
        if (activityHandler == null) {
            refreshLayout.loadMoreFinish(81);
            return;
        }

        // Once every card has been loaded, the gesture is ended after 500 ms with the "no more"
        // code instead of sending another request.
        if (totalSize == cardList.size()) {
            activityHandler.sendEmptyMessageDelayed(81, 500L);
            return;
        }

        activityHandler.sendEmptyMessage(100);
    }

    @Override
    public void onCardClick(View view, CardPageList card) {
        if (card == null) {
            return;
        }

        // A tap needs both network and login. It does nothing while an exchange is pending, and
        // buyStatus values other than 0 or 1 are ignored.
        if (!CommonUtil.checkNetworkAndLogin(this, this)) {
            toast.show(R.string.login_to_exchange);
            return;
        }

        if (exchanging) {
            return;
        }

        // For an owned card, the shared confirm dialog is reused with the tapped card, and the
        // card's speech text is spoken.
        if (card.getBuyStatus() == 1) {
            //已兑换
            if (exchangeConfirmDialog == null) {
                exchangeConfirmDialog = ExchangeConfirmDialog.newInstance(this);
                exchangeConfirmDialog.listener = this;
            }
            exchangeConfirmDialog.cardPage = card;
            exchangeConfirmDialog.show(getFragmentManager(), TAG);
            if (!StringUtil.isEmpty(card.getSpeechText())) {
                speak(card.getSpeechText());
            }

        } else if (card.getBuyStatus() == 0) {
            //未兑换
            if (integral >= card.getScores()) {
                if (card != null) {
                    if (exchangePopup == null) {
                        exchangePopup = new ExchangePopup(this);
                        exchangePopup.listener = this;
                    }
                    exchangePopup.setCardPage(card);

                    ExchangePopup exchangePopup = this.exchangePopup;
                    // A second tap while the popup is open closes it instead of opening it again.
                    if (!exchangePopup.isShowing())
                        exchangePopup.showAtLocation(view, Gravity.CENTER, 0, 0);
                    else
                        exchangePopup.dismiss();
                }
            } else {
                List<ProgramInfoData> programInfoDatas = ProApplication.getInstance().programList;
                // With no program list to offer, a toast replaces the not-enough-points dialog,
                // which would only lead to playback.
                if (programInfoDatas == null || programInfoDatas.size() <= 0) {
                    toast.show(R.string.achievement_integral_not_enough);
                    return;
                }

                if (integralNotEnoughDialog == null) {
                    integralNotEnoughDialog = IntegralNotEnoughDialog.newInstance();
                    integralNotEnoughDialog.listener = this;
                }
                integralNotEnoughDialog.show(getFragmentManager(), TAG);
            }
        }
    }

    @Override
    public void onSureClick(View view) {
        // Confirming the not-enough-points dialog pauses the voice button and starts playback of
        // the application's program list from its first item, with "achievement" as the source.
        List<ProgramInfoData> programInfoDatas = ProApplication.getInstance().programList;
        voicePlayButton.pausePlayback();
        super.playFromList(programInfoDatas, 0, "achievement");
    }

    @Override
    public void requestExchange(CardPageList card) {
        // The exchange is posted as message 102, so exchangeCard runs through handlerCallback like
        // the other steps.
        if (card == null) {
            return;
        }

        if (activityHandler != null) {
            Message msg = activityHandler.handler.obtainMessage();
            msg.what = 102;
            msg.obj = card;
            activityHandler.sendMessage(msg);
        }
    }

    /**
     * 播放语音文本
     *
     * @param text
     */
    private void speak(String text) {
        if (StringUtil.isEmpty(text)) {
            return;
        }

        if (speechSynthesizer == null) {
            return;
        }

        // A nonzero code means the synthesizer did not initialise, so speaking is skipped.
        if (ttsInitCode != 0) {
            return;
        }

        // The voice button is paused so that its audio and the synthesized speech never play at
        // the same time.
        if (voicePlayButton != null) {
            voicePlayButton.pausePlayback();
        }

        if (speechSynthesizer != null) {
            // Any utterance in progress is paused before the new text starts.
            if (speechSynthesizer.isSpeaking()) {
                speechSynthesizer.pauseSpeaking();
            }
            speechSynthesizer.startSpeaking(text, synthesizerListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The synthesizer is stopped before being destroyed so no speech is left playing.
        if (speechSynthesizer != null) {
            speechSynthesizer.stopSpeaking();
            speechSynthesizer.destroy();
        }
        if (voicePlayButton != null) {
            // The button's animation and media player are released here, and each field is nulled
            // so it is not released twice.
            VoicePlayButton voicePlayButton = this.voicePlayButton;
            if (voicePlayButton.playAnimation != null) {
                voicePlayButton.playAnimation.stop();
                voicePlayButton.playAnimation = null;
            }
            if (voicePlayButton.mediaPlayer != null) {
                voicePlayButton.mediaPlayer.release();
                voicePlayButton.mediaPlayer = null;
            }
            if (voicePlayButton.voiceIcon != null) {
                voicePlayButton.voiceIcon.clearAnimation();
            }
        }
        // Both request tags are cancelled. The handler is then cleared and nulled, so replies that
        // still arrive see a null handler and are dropped.
        RetrofitClient.getInstance().cancel("cardList");
        RetrofitClient.getInstance().cancel("cardExchange");
        if (activityHandler != null) {
            activityHandler.removeAllCallbacks();
            activityHandler = null;
        }
    }

    @Override
    public void stopSpeaking() {
        if (speechSynthesizer != null) {
            speechSynthesizer.stopSpeaking();
        }
    }

    /**
     * Returns true only when a page with at least one card parses with return code "0". It then
     * records the server total and appends the page, so pages accumulate in request order. An
     * empty body shows the error view, but only when no cards are loaded yet.
     */
    private boolean parseCardPage(String data) {
        if (StringUtil.isEmpty(data)) {
            if (cardList == null || cardList.size() <= 0) {
                loadService.showCallback(ErrorCallback.class);
            }
            return false;
        }

        CardPageListDatas pageListDatas = JsonParser.parseCardPageList(data);
        // A page is rejected on any return code other than "0". A null parse result falls through
        // to the next check, which also rejects it.
        if (pageListDatas != null && !"0".equals(pageListDatas.getReturnCode())) {
            return false;
        }
        if (pageListDatas == null || pageListDatas.getPageList() == null || pageListDatas.getPageList().size() <= 0) {
            return false;
        }

        totalSize = pageListDatas.getTotalSize();
        cardList.addAll(pageListDatas.getPageList());
        return true;
    }

    /**
     * The adapter keeps a reference to the list, so after parseCardPage appends to it, a
     * data-set-changed notification is enough.
     */
    private void updateCardList() {
        if (cardAdapter == null) {
            cardAdapter = new AchievementCardAdapter(this, cardList);
            cardAdapter.listener = this;
            cardRecyclerView.setAdapter(cardAdapter);
        } else {
            cardAdapter.cardList = cardList;
            cardAdapter.notifyDataSetChanged();
        }
    }

    /**
     * The error and empty views are only shown while the list is empty. Once any card is loaded, a
     * later failure keeps the existing grid visible.
     */
    private void updateLoadState(boolean hasError) {
        if (cardList == null || cardList.size() <= 0) {
            if (hasError) {
                loadService.showCallback(ErrorCallback.class);
            } else {
                loadService.showCallback(EmptyCallback.class);
            }

        } else {
            loadService.showSuccess();
        }
    }

    /**
     * Sends the exchange request for one card. The early returns come before exchanging is set, so
     * a missing network or URL never locks the grid.
     */
    private void exchangeCard(CardPageList card) {
        if (!NetworkUtils.isNetworkAvailable(this)) {
            toast.show(R.string.network_invalid);
            return;
        }

        if (achievementData == null) {
            return;
        }
        String cardExchangeUrl = achievementData.getCardExchangeUrl();
        if (StringUtil.isEmpty(cardExchangeUrl)) {
            toast.show(R.string.convert_failed);
            return;
        }


        exchanging = true;

        pendingExchangeCard = card;
        IndexDB indexDB = new IndexDB(this);
        String userId = indexDB.getValue("userId");

        String param = "usertoken=%1$s&userid=%2$s&cardId=%3$d";
        param = CommonUtil.appendParam(cardExchangeUrl, param);
        // The usertoken slot is again left as "%s" for formatWithConfig, and the card id fills the
        // integer cardId field.
        String url = String.format(param, "%s", userId, card.getId());
        url = CommonUtil.formatWithConfig(url);

        // Any earlier exchange request is cancelled so only one reply reaches message 103.
        RetrofitClient.getInstance().cancel("cardExchange");
        HttpRequest request = new HttpRequest.Builder().tag("cardExchange").url(url).build();
        request.get(String.class, new Listener<String>() {
            @Override
            public void onSuccess(String s) {
                if (activityHandler != null) {
                    Message msg = activityHandler.handler.obtainMessage();
                    msg.what = 103;
                    msg.obj = s;
                    activityHandler.sendMessage(msg);
                }
            }

            @Override
            public void onError(Throwable e) {
                super.onError(e);
                // On failure the error callback clears the lock and shows the failure toast
                // directly, without going through the handler.
                exchanging = false;
                toast.show(R.string.convert_failed);

            }
        });
    }

    private void handleExchangeResult(String data) {
        if (StringUtil.isEmpty(data)) {
            toast.show(R.string.convert_failed);
            return;
        }

        CardExchangeResultDatas cardExchangeResultDatas = JsonParser.parseCardExchangeResult(data);
        // Success requires result == 1 and a non-null result object. Anything else gets a failure
        // toast, and no card is marked as bought.
        if (cardExchangeResultDatas != null && cardExchangeResultDatas.getResult() == 1 && cardExchangeResultDatas
                .getResultObj() != null) {
            toast.show(R.string.convert_success);

            integral = cardExchangeResultDatas.getResultObj().getRemainingPoints();

            Intent intent = new Intent();
            // The new balance is returned to the caller with result code 11 under the key
            // "currenUserPoints".
            intent.putExtra("currenUserPoints", integral);
            setResult(11, intent);
        } else {
            toast.show(R.string.convert_failed);
            return;
        }

        if (cardList == null || pendingExchangeCard == null) {
            return;
        }

        // The list entry is matched by id rather than by reference, so the card held in the list
        // is the one marked as bought.
        for (int i = 0; i < cardList.size(); i++) {
            CardPageList cardPageList = cardList.get(i);
            if (cardPageList.getId() == pendingExchangeCard.getId()) {
                cardPageList.setBuyStatus(1);
                break;
            }
        }
        updateCardList();

        // The pending card is updated as well, and the popup is given the bought card, before its
        // speech text is spoken.
        pendingExchangeCard.setBuyStatus(1);
        exchangePopup.setCardPage(pendingExchangeCard);
        speak(pendingExchangeCard.getSpeechText());
    }

    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Messages that arrive after onDestroy has nulled the handler are ignored.
            if (activityHandler == null) {
                return true;
            }

            switch (msg.what) {
                // Codes 80 and 81 end the refresh layout's load-more gesture, with 0 for success
                // and 6 when the load failed or nothing more was added.
                case 80:
                    refreshLayout.loadMoreFinish(0);
                    break;
                case 81:
                    refreshLayout.loadMoreFinish(6);
                    break;
                case 100:
                    //加载数据
                    loadCardList();
                    break;
                case 101: {
                    //加载数据完成
                    String data = (String) msg.obj;
                    // The load state is refreshed after every page reply, success or not. A failed
                    // parse with no cards loaded ends in the empty view.
                    boolean isLoadSuccess = parseCardPage(data);
                    if (isLoadSuccess) {
                        updateCardList();
                        activityHandler.sendEmptyMessage(80);
                    } else {
                        activityHandler.sendEmptyMessage(81);
                    }
                    updateLoadState(false);
                    break;
                }
                case 102:
                    //兑换
                    CardPageList card = (CardPageList) msg.obj;
                    exchangeCard(card);
                    break;
                case 103:
                    //兑换结果
                    exchanging = false;
                    String data = (String) msg.obj;
                    handleExchangeResult(data);
                    break;
                case 104:
                    //加载数据失败
                    updateLoadState(true);
                    break;

                default:
                    break;
            }

            // Returning false tells the handler, as Handler.Callback defines, that its own
            // handleMessage may also process the message.
            return false;
        }
    };

    private InitListener speechInitListener = new InitListener() {
        @Override
        public void onInit(int code) {
            // The code is stored before configuration, and speak() later checks it.
            // configureSpeech also runs when init failed.
            ttsInitCode = code;
            configureSpeech();
        }
    };

    /**
     * Every callback is empty. The listener exists only because startSpeaking takes one.
     */
    private SynthesizerListener synthesizerListener = new SynthesizerListener() {
        @Override
        public void onSpeakBegin() {

        }

        @Override
        public void onSpeakPaused() {

        }

        @Override
        public void onSpeakResumed() {

        }

        @Override
        public void onBufferProgress(int i, int i1, int i2, String s) {

        }

        @Override
        public void onSpeakProgress(int i, int i1, int i2) {

        }

        @Override
        public void onCompleted(SpeechError speechError) {

        }

        @Override
        public void onEvent(int i, int i1, int i2, Bundle bundle) {

        }
    };

    private void configureSpeech() {
        if (speechSynthesizer == null) {
            return;
        }
        // isCloud is fixed to true, so only the cloud branch applies these values at runtime.
        boolean isCloud = true;
        final String ENG_TYPE = isCloud ? SpeechConstant.TYPE_CLOUD : SpeechConstant.TYPE_LOCAL;
        String voicer = "nannan";

        // Clearing PARAMS first resets every earlier parameter before the engine, voice, speed,
        // pitch and volume are set.
        speechSynthesizer.setParameter(SpeechConstant.PARAMS, null);
        // 根据合成引擎设置相应参数
        if (ENG_TYPE.equals(SpeechConstant.TYPE_CLOUD)) {
            speechSynthesizer.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_CLOUD);
            // 设置在线合成发音人
            speechSynthesizer.setParameter(SpeechConstant.TTS_DATA_NOTIFY, "1");
            speechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, voicer);
            //设置合成语速
            speechSynthesizer.setParameter(SpeechConstant.SPEED, "45");
            //设置合成音调
            speechSynthesizer.setParameter(SpeechConstant.PITCH, "68");
            //设置合成音量
            speechSynthesizer.setParameter(SpeechConstant.VOLUME, "80");

        } else {
            speechSynthesizer.setParameter(SpeechConstant.ENGINE_TYPE, SpeechConstant.TYPE_LOCAL);
            // 设置本地合成发音人 voicer为空，默认通过语音+界面指定发音人。
            speechSynthesizer.setParameter(SpeechConstant.VOICE_NAME, "");
        }
        //设置播放器音频流类型
        speechSynthesizer.setParameter(SpeechConstant.STREAM_TYPE, AudioManager.STREAM_MUSIC + "");
        // 设置播放合成音频打断音乐播放
        speechSynthesizer.setParameter(SpeechConstant.KEY_REQUEST_FOCUS, "true");

    }
}
