/*
 * Records speech with the iFlytek SpeechRecognizer, shows the recognized text and turns it into a
 * search on SearchSecondActivity. Tapping the speak icon asks for audio and storage permissions on
 * Android 6.0 and later, then startListening resets the screen, configures the recognizer and
 * starts a session. recognizerListener drives the screen from the recognizer's callbacks: a frame
 * animation while speech is heard, throttled volume levels sent to volumeHandler for the wave
 * image, and partial results merged through resultMap. The search prompt saves the text to history
 * and opens the results page; onDestroy releases the recognizer, handler and animation.
 */
package com.mimelor.xiaoyustory.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.common.commontool.permisssion.PermissionActivity;
import com.common.commontool.permisssion.PermissionDialog;
import com.common.commontool.permisssion.PermissionRequest;
import com.common.commontool.permisssion.PermissionResultCallback;
import com.common.commontool.permisssion.RationaleHandler;
import com.common.commontool.util.Logger;
import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.adapter.VoiceSearchAdapter;
import com.mimelor.xiaoyustory.codec.VoiceResultParser;
import com.mimelor.xiaoyustory.datas.HomeMenuDatas;
import com.mimelor.xiaoyustory.localdb.SearchHistory;
import com.iflytek.cloud.InitListener;
import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语音搜索界面
 */
public class VoiceSearchActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Used as the pageName given to BaseActivity in onCreate.
     */
    private final static String TAG = VoiceSearchActivity.class.getSimpleName();

    /**
     * 返回键
     */
    private ImageView backView= null;
    /**
     * 状态图标
     */
    private ImageView voiceIcon=null;
    /**
     * 语音按钮
     */
    private ImageView speakIcon=null;
    /**
     * 语音按钮背景
     */
    private ImageView pressImage=null;
    /**
     * 接受语音状态提示信息
     */
    private TextView titleText=null;
    /**
     * 正在接收语音讯号显示的语音图标帧动画的ImageView
     */
    private ImageView waveImage = null;
    /**
     * 其他声音提示讯息
     */
    private TextView noticeText=null;
    /**
     * 识别语音后的结果显示
     */
    private TextView contentText=null;
    /**
     * 立即搜索按钮
     */
    private TextView promptlySearch=null;
    /**
     * 说话时的声音波形
     */
    private ImageView speakWave=null;
    /**
     * 正在接收语音讯号显示的语音图标帧动画
     */
    private AnimationDrawable frameAnimation = null;
    /**
     * 适配器
     */
    private VoiceSearchAdapter hotWordAdapter=null;
    /**
     * 热词列表
     */
    private ListView noticeList=null;
    /**
     * 热词集合
     */
    private List<TextView>tvs=null;
    /**
     * 搜索历史表
     */
    private SearchHistory mHistoryTable=null;
    /**
     * 搜索内容
     */
    private String searchContent=null;
    /**
     * 首页分类菜单的数据
     */
    private HomeMenuDatas menuData=null;
    /**
     * 识别结果集合，多句话识别需要
     */
    private HashMap<String, String> resultMap = new LinkedHashMap<String, String>();
    /**
     * 语音识别对象
     */
    private SpeechRecognizer recognizer = null;
    /**
     * 语音识别类型
     */
    private String engineType = "cloud";
    /**
     * 开始识别的返回码
     */
    private int returnCode = 0;
    /**
     * 搜索热词数组, 若后台有配置热词，优先使用后台配置的
     */
    private String[] hotWords = null;
    /**
     * 记录声音变化的更新时间
     */
    private long lastVolumeTime = 0;

    /**
     * 复写handleMessage()方法来处理消息
     */
    @SuppressLint("HandlerLeak")
    private Handler volumeHandler = new Handler() {

        // Maps the volume in arg1 to one of six wave images in steps of six: for example 14 falls
        // in 13 to 18 and shows speak3, while 0 or anything above 30 shows the plain speak image.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                //跟着声波
                if (msg.arg1 > 0 && msg.arg1 <= 6) {
                    //质点移动一排
                    speakWave.setImageResource(R.mipmap.speak1);
                } else if (msg.arg1 > 6 && msg.arg1 <= 12) {
                    speakWave.setImageResource(R.mipmap.speak2);
                } else if (msg.arg1 > 12 && msg.arg1 <= 18) {
                    speakWave.setImageResource(R.mipmap.speak3);
                } else if (msg.arg1 > 18 && msg.arg1 <= 24) {
                    speakWave.setImageResource(R.mipmap.speak4);
                } else if (msg.arg1 > 24 && msg.arg1 <= 30) {
                    speakWave.setImageResource(R.mipmap.speak5);
                } else {
                    speakWave.setImageResource(R.mipmap.speak);
                }
                // Drops volume messages still queued behind this one, so a backlog is not drawn
                // one by one after the level has moved on.
                if (volumeHandler.hasMessages(1)) {
                    volumeHandler.removeMessages(1);
                }
            }
        }
    };
    /**
     * The initialization result code is ignored.
     */
    private InitListener initCallback = new InitListener() {

        @Override
        public void onInit(int code) {
        }
    };
    private RecognizerListener recognizerListener = new RecognizerListener() {

        // Called when the recognizer detects speech: shows the wave animation and blocks taps on
        // the speak icon until onEndOfSpeech or onError makes it clickable again.
        @Override
        public void onBeginOfSpeech() {
            //标识帧动画开始
            waveImage.setVisibility(View.VISIBLE);
            // isShown also needs every parent to be visible, so the animation starts only when the
            // view is actually displayed.
            if (waveImage.isShown()) {
                frameAnimation = (AnimationDrawable) waveImage.getDrawable();
                // The isRunning guard keeps a running frame sequence from being restarted.
                if (frameAnimation.isRunning() == false) {
                    frameAnimation.start();
                }
            }

            speakIcon.setClickable(false);
            Logger.logVerbose("tester onBeginOfSpeech");
        }

        // Resets the screen to its idle prompt: stops the animation on frame 0, discards any
        // partial text and results, and makes the speak icon tappable again. startListening also
        // calls this with a null error when a session fails to start.
        @Override
        public void onError(SpeechError error) {
            //标识帧动画
            waveImage.setVisibility(View.GONE);
            pressImage.setVisibility(View.VISIBLE);
            // The instanceof check stops the animation only when the view holds a frame animation;
            // selectDrawable(0) rewinds it so the next start begins at the first frame.
            if (waveImage.getDrawable() instanceof AnimationDrawable) {
                frameAnimation = (AnimationDrawable) waveImage.getDrawable();
                if (frameAnimation.isRunning()) {
                    frameAnimation.stop();
                    frameAnimation.selectDrawable(0);
                }
            }
            contentText.setText("");
            resultMap.clear();
            promptlySearch.setVisibility(View.GONE);
            speakWave.setVisibility(View.GONE);
            noticeText.setVisibility(View.VISIBLE);
            titleText.setText(R.string.no_speak);
            noticeText.setText(R.string.voice_search_notice);
            voiceIcon.setImageResource(R.mipmap.lion3);
            speakIcon.setClickable(true);
            Logger.logVerbose("tester error :" + error);
        }

        // Speech has ended but results may still arrive in onResult, so only the recording visuals
        // are reset and the shown text is left alone.
        @Override
        public void onEndOfSpeech() {
            //标识帧动画
            waveImage.setVisibility(View.GONE);
            pressImage.setVisibility(View.VISIBLE);
            if (waveImage.getDrawable() instanceof AnimationDrawable) {
                frameAnimation = (AnimationDrawable) waveImage.getDrawable();
                if (frameAnimation.isRunning()) {
                    frameAnimation.stop();
                    frameAnimation.selectDrawable(0);
                }
            }
            speakWave.setVisibility(View.GONE);
            speakIcon.setClickable(true);
        }

        // Each callback delivers one segment as JSON; segments are merged by their sn value, so
        // the shown text grows across the callbacks of one session.
        @Override
        public void onResult(RecognizerResult result, boolean isLast) {
            //标识帧动画
            waveImage.setVisibility(View.GONE);
            pressImage.setVisibility(View.VISIBLE);
            if (waveImage.getDrawable() instanceof AnimationDrawable) {
                frameAnimation = (AnimationDrawable) waveImage.getDrawable();
                if (frameAnimation.isRunning()) {
                    frameAnimation.stop();
                    frameAnimation.selectDrawable(0);
                }
            }
            speakWave.setVisibility(View.GONE);

            // The same JSON string is read twice: VoiceResultParser extracts the text and the
            // JSONObject below extracts sn.
            String text = VoiceResultParser.parse(result.getResultString());
            String sn = null;
            // 读取json结果中的sn字段
            try {
                JSONObject resultJson = new JSONObject(result.getResultString());
                // optString yields an empty string when sn is absent; if parsing throws, sn stays
                // null and the segment is stored under the null key, which HashMap accepts.
                sn = resultJson.optString("sn");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // resultMap is a LinkedHashMap, so keys keep their first insertion order and a
            // repeated sn replaces its text in place; sn 1 = hello and sn 2 = world join to
            // helloworld, with no separator.
            resultMap.put(sn, text);
            StringBuffer resultBuffer = new StringBuffer();
            for (String key : resultMap.keySet()) {
                resultBuffer.append(resultMap.get(key));
            }
            // An empty merged text is handled like an error: the map is cleared and the no-speech
            // prompt is shown.
            if (resultBuffer.toString().length() > 0) {
                contentText.setVisibility(View.VISIBLE);
                promptlySearch.setVisibility(View.VISIBLE);
                voiceIcon.setImageResource(R.mipmap.lion1);
                titleText.setText(R.string.voice_search_success);
                contentText.setText(resultBuffer.toString());
            } else {
                contentText.setText("");
                resultMap.clear();
                promptlySearch.setVisibility(View.GONE);
                noticeText.setVisibility(View.VISIBLE);
                titleText.setText(R.string.no_speak);
                noticeText.setText(R.string.voice_search_notice);
                voiceIcon.setImageResource(R.mipmap.lion3);
            }
        }

        // Volume callbacks less than 180 ms after the last accepted one are dropped: with updates
        // at 0, 100 and 200 ms, only those at 0 and 200 reach volumeHandler.
        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastVolumeTime < 180) {
                return;
            } else {
                lastVolumeTime = currentTime;
            }
            Message msg = Message.obtain();
            msg.what = 1;
            msg.arg1 = volume;
            // volumeHandler is set to null in onDestroy, so callbacks arriving after that send
            // nothing.
            if (volumeHandler != null) {
                volumeHandler.sendMessage(msg);
            }
        }

        @Override
        public void onEvent(int eventType, int firstArg, int secondArg, Bundle obj) {
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = TAG;
        // Sets result code 1 with the launching intent up front, so the caller receives that code
        // when this page closes.
        setResult(1, getIntent());
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_voice_search;
    }

    @Override
    protected final void initView() {
        super.initView();
        // 初始化识别对象
        recognizer = SpeechRecognizer.createRecognizer(this, initCallback);

        // menuData is only carried through to SearchSecondActivity.
        menuData = (HomeMenuDatas) getIntent().getSerializableExtra("homeMenuData");
        //获取首页传递过来的热词
        hotWords = getIntent().getStringArrayExtra("hotwordskey");

        //如果没有接口获取到热词数据，则使用默认配置的热词数据
        if (hotWords == null || hotWords.length <= 0) {
            // Used when the extra is missing or empty.
            hotWords = getResources().getStringArray(R.array.hot_words);
        }

        //创建搜索历史表
        if (mHistoryTable == null) {
            // Opens the SearchHistory store under the name SearchHistory; the search prompt adds
            // each submitted text to it.
            mHistoryTable = new SearchHistory(this, "SearchHistory");
        }
        //创建存放热词的控件
        tvs = new ArrayList<>();
        // One TextView per hot word, capped at five: eight hot words give five views, three give
        // three.
        int count = hotWords != null ? (hotWords.length > 5 ? 5 : hotWords.length) : 0;
        for (int i = 0; i < count; i++) {
            TextView tv = new TextView(this);
            tvs.add(tv);
        }
    }

    @Override
    protected final void initData() {
        super.initData();
        this.backView= (ImageView) findViewById(R.id.voice_back_image);
        this.voiceIcon= (ImageView) findViewById(R.id.voice_icon_image);
        this.pressImage= (ImageView) findViewById(R.id.press_image);
        this.speakIcon= (ImageView) findViewById(R.id.speak_icon_image);
        this.titleText = (TextView) findViewById(R.id.search_title_text);
        this.waveImage = (ImageView) findViewById(R.id.voice_wave_image);
        this.noticeList=(ListView) findViewById(R.id.voice_notice_list);
        this.noticeText = (TextView) findViewById(R.id.search_notice_text);
        this.contentText = (TextView) findViewById(R.id.voice_search_content);
        this.promptlySearch = (TextView) findViewById(R.id.promptly_search);
        this.speakWave = (ImageView) findViewById(R.id.speak_wave);

        // The adapter receives the full hotWords array together with the capped list of TextViews.
        hotWordAdapter = new VoiceSearchAdapter(this, hotWords, tvs);
        noticeList.setAdapter(hotWordAdapter);
        //创建加载动画
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.anim_item);
        // List items play R.anim.anim_item through a layout animation when the list lays out its
        // children.
        LayoutAnimationController lac = new LayoutAnimationController(animation);
        noticeList.setLayoutAnimation(lac);
    }

    @Override
    protected final void initListener() {
        super.initListener();
        backView.setOnClickListener(this);
        speakIcon.setOnClickListener(this);
        promptlySearch.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.voice_back_image:
                finish();
                break;
            case R.id.speak_icon_image:
                // Runtime permission requests exist from API 23; below that, listening starts at
                // once.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PermissionRequest request = PermissionRequest.create(this);
                    // When a rationale is due a PermissionDialog is shown, and cancelling it
                    // reports the request as denied.
                    request.rationaleHandler = new RationaleHandler() {
                        @Override
                        public void showRationale(final PermissionActivity activity) {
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
                    // Storage permissions are requested along with RECORD_AUDIO because
                    // startListening saves the recording under external storage; listening starts
                    // only in onSuccess.
                    request.addPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
                    .request(new PermissionResultCallback() {
                        @Override
                        public void onSuccess() {
                            startListening();
                        }

                        @Override
                        public void onFailure() {
                            toast.show(R.string.permission_message_permission_failed);
                        }
                    });
                }else{
                    startListening();
                }
                break;
            case R.id.promptly_search:
                Intent intent = new Intent(this, SearchSecondActivity.class);
                Bundle bundle = new Bundle();
                // The prompt becomes visible only after a non-empty result, so the text read here
                // is the merged recognition output.
                searchContent = String.valueOf(contentText.getText());
                intent.putExtra("searchContent", searchContent);
                bundle.putSerializable("homeMenuData", menuData);
                intent.putExtras(bundle);
                //记录搜索历史
                mHistoryTable.addKeyword(searchContent);
                startActivity(intent);
                // Finishing after the launch removes this page from the back stack; the result set
                // in onCreate still applies.
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 启动语音
     */
    final void startListening(){
        // Puts the screen into listening mode: hides the hot word list and earlier result views,
        // shows the wave area and resets the wave image before the recognizer starts.
        voiceIcon.setImageResource(R.mipmap.lion2);
        titleText.setText(R.string.saying);
        //显示帧动画
        waveImage.setVisibility(View.VISIBLE);
        //隐藏语音图标
        pressImage.setVisibility(View.INVISIBLE);
        speakWave.setVisibility(View.VISIBLE);

        noticeList.setVisibility(View.GONE);
        noticeText.setVisibility(View.GONE);
        contentText.setVisibility(View.GONE);
        promptlySearch.setVisibility(View.GONE);

        speakWave.setImageResource(R.mipmap.speak);

        // Cleared so segments from an earlier session do not join the new text.
        resultMap.clear();
        //清空参数
        recognizer.setParameter("params", null);
        //设置识别引擎
        recognizer.setParameter("engine_type", engineType);
        // JSON results let onResult read both the text and the sn field.
        recognizer.setParameter("result_type", "json");
        recognizer.setParameter("language", "zh_cn");
        //设置口音
        recognizer.setParameter("accent", "mandarin");
        //设置语音前端点:静音超时时间，即用户多长时间不说话则当做超时处理
        recognizer.setParameter("vad_bos", "4000");
        recognizer.setParameter("asr_ptt", "0");
        //语音结束时间，单位毫秒
        recognizer.setParameter("vad_eos", "1000");
        //设置音频保存格式
        recognizer.setParameter("audio_format", "wav");
        //语音保存路径
        recognizer.setParameter("asr_audio_path", Environment.getExternalStorageDirectory() + "/msc/iat.wav");
        //开始识别
        returnCode = recognizer.startListening(recognizerListener);
        if (returnCode != 0) {
            // A session that does not start ends as a failed one does.
            recognizerListener.onError(null);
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

        // cancel ends any running session before destroy releases the recognizer.
        if (null != recognizer) {
            // 取消识别回调
            recognizer.cancel();
            recognizer.destroy();
        }

        // Pending volume messages are removed and the field is nulled, which the null check in
        // onVolumeChanged relies on.
        if(volumeHandler != null){
            volumeHandler.removeCallbacksAndMessages(null);
            volumeHandler = null;
        }
        /**标识帧动画*/
        if (frameAnimation != null) {
            // frameAnimation is only set by the listener callbacks, so this block runs only if a
            // session touched the animation.
            AnimationDrawable ad=frameAnimation;
            if(ad != null){
                ad.stop();
                // Each frame's callback is cleared, then the animation's own, so the drawables no
                // longer refer back to their container.
                for(int i=0;i<ad.getNumberOfFrames();i++){
                    Drawable frame=ad.getFrame(i);
                    if(frame instanceof BitmapDrawable){
                        Bitmap bitmap = ((BitmapDrawable) frame).getBitmap();
                        if(bitmap != null){
                            bitmap.isRecycled();
                        }
                    }
                    frame.setCallback(null);
                }
                ad.setCallback(null);
            }
            frameAnimation = null;
            waveImage.setBackground(null);
        }
    }
}
