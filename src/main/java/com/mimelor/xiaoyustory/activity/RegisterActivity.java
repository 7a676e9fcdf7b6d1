/*
 * Runs a three-step phone sign-up flow: phone number and SMS code, then a password, then an
 * optional profile with nickname, birthday, sex and avatar. Taps go through onClick, which checks
 * the input and sends HTTP requests tagged with TAG. Successful replies post messages to a
 * SafeHandler, and its callback changes the visible step, runs the code-button countdown, reloads
 * the avatar or finishes the screen. The RegisterDatas returned by the code-submit request
 * supplies the URLs that the password and profile requests later call. After the password step
 * succeeds the phone number is saved under "userId", and the avatar reload uses it to build the
 * image file name.
 */
package com.mimelor.xiaoyustory.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.commontool.permisssion.PermissionActivity;
import com.common.commontool.permisssion.PermissionDialog;
import com.common.commontool.permisssion.PermissionRequest;
import com.common.commontool.permisssion.PermissionResultCallback;
import com.common.commontool.permisssion.RationaleHandler;
import com.common.commontool.util.FileUtil;
import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.ScreenUtils;
import com.common.commontool.util.PreferenceUtil;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.core.AppState;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.register.JudgeIsRegisterData;
import com.mimelor.xiaoyustory.datas.register.RegisterDatas;
import com.mimelor.xiaoyustory.datas.register.ResponseUserInfo;
import com.mimelor.xiaoyustory.datas.register.SetPasswordDatas;
import com.mimelor.xiaoyustory.datas.register.VerificationCodeDatas;
import com.mimelor.xiaoyustory.util.AnalyticsUtil;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.util.TokenUtil;
import com.mimelor.xiaoyustory.widget.ClearEditText;
import com.mimelor.xiaoyustory.widget.DatePickerPopup;
import com.mimelor.xiaoyustory.widget.ImageText;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.Phoenix;
import com.umeng.analytics.AnalyticsConfig;

import java.io.File;

/**
 * The ApkConfig interface is implemented, though no member of it is referenced in this class.
 */
public class RegisterActivity extends BaseActivity implements View.OnClickListener, ApkConfig {
    /**
     * Tag attached to every network request sent through the builder's tag(), so
     * RetrofitClient.cancel(TAG) can drop them before a new request is sent and again in
     * onDestroy.
     */
    static final String TAG = "RegisterActivity";

    /**
     * 点击获取验证码按钮时，显示倒计时界面
     */
    int countdown = 0;

    /**
     * 倒计时消息是否正在循环
     */
    boolean tickRunning = false;

    /**
     * 更新头像广播是否已注册
     */
    private boolean receiverRegistered = false;

    /**
     * 第一步，(这个是和电话通讯相关的操作)获取输入电话号码
     */
    private static final int STEP1 = 1;

    /**
     * 第二步，(这个是和密码的操作相关的操作)输入密码以及确认密码
     */
    private static final int STEP2 = 2;

    /**
     * 第三步，完善用户信息
     */
    private static final int STEP3 = 3;

    /**
     * 显示第一步界面
     */
    private static final int SHOW_STEP1 = 112;

    /**
     * 显示第二步界面
     */
    private static final int SHOW_STEP2 = 113;

    /**
     * 显示第三步界面
     */
    private static final int SHOW_STEP3 = 114;

    /**
     * 用户信息界面更改头像图片
     */
    private static final int UPDATE_PHOTO = 115;

    /**
     * 注册完成，结束当前界面
     */
    private static final int START_HOME_ACTIVITY = 116;

    /**
     * 当前步骤
     */
    private int step = STEP1;

    /**
     * Created in initView and set back to null in onDestroy. Every callback checks for null first,
     * so replies and messages that arrive after the screen is destroyed do nothing.
     */
    SafeHandler handler = null;

    /**
     * Shared configuration singleton; host, port and dataVersion are copied from it once, and the
     * password step writes the new account details back into it.
     */
    AppConfig appConfig = null;

    /**
     * 和显示标题有关的控件定义
     */
    private RelativeLayout titleLayout = null;
    private ImageView backImg = null;
    /**
     * Title changes per step through showStep.
     */
    private TextView titleText = null;
    // 跳过
    private ImageView skipText = null;

    /**
     * 和注册界面有关的控件定义
     */
    // 注册界面
    private RelativeLayout registerLayout = null;
    // 电话号码输入框
    private ClearEditText phoneEdit = null;
    // 验证码输入框
    private ClearEditText codeEdit = null;
    // 获取验证码按钮
    Button codeButton = null;
    // 下一步按钮
    private Button nextButton = null;

    /**
     * 和密码输入界面相关的控件定义
     */
    // 密码输入界面
    private RelativeLayout passwordLayout = null;
    // 输入密码输入框
    private ClearEditText passwordEdit = null;
    // 确认密码输入框
    private ClearEditText surePasswordEdit = null;
    // 注册按钮
    private Button registerButton = null;

    /**
     * 和用户协议相关的控件定义
     */
    // 用户协议
    private LinearLayout agreeLayout = null;
    // 用户协议图标
    private ImageView agreeImg = null;
    // 用户协议文本
    private TextView agreementText = null;

    // 输入的手机号码
    String phoneNumber = "";
    // 输入的验证码
    private String verificationCode = "";
    // 输入的密码
    String password = "";
    // 确认的密码
    private String surePassword = "";

    /**
     * 提交验证码返回的数据
     */
    RegisterDatas registerDatas = null;

    // 服务器地址
    String host = null;

    // 当前端口号
    String port = null;

    // 数据版本号
    private String dataVersion = null;

    /**
     * 是否同意用户使用协议
     */
    private boolean agreed = true;

    /**
     * 和用户个人信息相关的资源文件定义
     */
    // 用户个人信息界面
    private RelativeLayout personalInfoLayout = null;

    // 立即听故事
    private Button listenButton = null;
    // 用户头像
    private SimpleDraweeView userIcon = null;
    // 用户昵称
    private ClearEditText userNameEdit = null;
    // 用户年龄
    private EditText userAgeEdit = null;
    // 男孩
    private ImageText boyText = null;
    // 男孩
    private ImageView boyChoose = null;
    // 女孩
    private ImageText girlText = null;
    // 女孩
    private ImageView girlChoose = null;
    // 用户年龄选择器
    private DatePickerPopup datePicker = null;

    /**
     * 头像路径
     */
    private String photoPath = null;

    /**
     * 用户ID
     */
    private String userId = null;

    /**
     * File built from photoPath only when the profile is submitted and the image exists; it is
     * sent as the "avatar" part of the upload.
     */
    private File photoFile = null;

    // 用户性别， 性别（0=男1=女  -1=未知）
    private int sex = -1;
    // 用户昵称
    private String nickname = null;
    // 出生日期
    private String birthday = null;

    /**
     * 背景控件
     */
    private RelativeLayout rootLayout = null;

    /**
     * Sets pageName, then shows step one unless AppState reports a state other than 0. In that
     * case the method returns and showStep is not called here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = TAG;
        if (AppState.getInstance().state != 0) {
            return;
        }
        // showStep uses the layouts found in initData, so those fields must be set before this
        // call.
        showStep(STEP1);

    }

    /**
     * Builds the handler around handlerCallback and copies the server address and data version
     * used in every request URL. Because they are copied once, later changes to AppConfig do not
     * reach requests sent from this screen.
     */
    @Override
    protected final void initView() {
        super.initView();
        handler = new SafeHandler(handlerCallback);
        appConfig = AppConfig.getInstance();
        host = appConfig.host;
        port = appConfig.port;
        dataVersion = appConfig.dataVersion;
    }

    /**
     * 布局获取控件并初始化数据
     */
    @Override
    protected final void initData() {
        super.initData();
        // Finds all views for the three steps in one layout; showStep only toggles their
        // visibility, so every step's views exist at the same time.
        rootLayout = (RelativeLayout) findViewById(R.id.activity_register);

        // 标题布局
        backImg = (ImageView) findViewById(R.id.register_back_img);
        titleText = (TextView) findViewById(R.id.register_title_tv);
        skipText = (ImageView) findViewById(R.id.skip_tv);
        titleLayout = (RelativeLayout) findViewById(R.id.register_title_layout);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The top margin equals the status bar height, which keeps the title row from sitting
        // under the status bar.
        layoutParams.setMargins(0, CommonUtil.getStatusBarHeight(this), 0, 0);
        titleLayout.setLayoutParams(layoutParams);

        // 注册布局
        registerLayout = (RelativeLayout) findViewById(R.id.register_layout);
        phoneEdit = (ClearEditText) findViewById(R.id.phone_no_edittext);
        codeEdit = (ClearEditText) findViewById(R.id.code_edittext);
        codeButton = (Button) findViewById(R.id.code_button);
        nextButton = (Button) findViewById(R.id.next_button);

        // 密码布局
        passwordLayout = (RelativeLayout) findViewById(R.id.password_layout);
        passwordEdit = (ClearEditText) findViewById(R.id.password_edittext);
        surePasswordEdit = (ClearEditText) findViewById(R.id.sure_password_edittext);
        registerButton = (Button) findViewById(R.id.register_button);

        // 个人信息界面
        personalInfoLayout = (RelativeLayout) findViewById(R.id.personal_info_layout);
        listenButton = (Button) findViewById(R.id.listen_button);

        // 协议文本布局
        agreeLayout = (LinearLayout) findViewById(R.id.agree_layout);
        agreeImg = (ImageView) findViewById(R.id.agree_img);
        agreementText = (TextView) findViewById(R.id.user_agreemnet_text);
        // The checkbox icon starts from agreed, which defaults to true, so the agreement starts
        // ticked.
        if (agreed) {
            agreeImg.setImageResource(R.mipmap.icon_choose);
        } else {
            agreeImg.setImageResource(R.mipmap.icon_not_choose);
        }

        // 用户信息布局
        userIcon = (SimpleDraweeView) findViewById(R.id.sm_user_icon);
        userNameEdit = (ClearEditText) findViewById(R.id.user_name_edit);
        userAgeEdit = (EditText) findViewById(R.id.user_age_text);

        boyText = (ImageText) findViewById(R.id.user_boy);
        boyText.setText(R.string.boy);
        boyText.setBackgroung(R.mipmap.personal_boy);
        boyChoose = (ImageView) findViewById(R.id.boy_choose);
        girlText = (ImageText) findViewById(R.id.user_girl);
        girlText.setBackgroung(R.mipmap.personal_girl);
        girlText.setText(R.string.girl);
        girlChoose = (ImageView) findViewById(R.id.girl_choose);

        // With TYPE_NULL no soft keyboard opens for the birthday field; a tap on it opens the date
        // picker in onClick instead.
        userAgeEdit.setInputType(InputType.TYPE_NULL);
    }

    @Override
    protected final void initListener() {
        // Every clickable view uses this activity as its listener, so onClick tells them apart by
        // view id.
        super.initListener();
        // 返回
        backImg.setOnClickListener(this);

        // 跳过按钮
        skipText.setOnClickListener(this);

        // 协议选择框
        agreeImg.setOnClickListener(this);

        // 用户协议
        agreementText.setOnClickListener(this);

        // 验证码
        codeButton.setOnClickListener(this);

        // 下一步
        nextButton.setOnClickListener(this);

        // 立即注册
        registerButton.setOnClickListener(this);

        // 立即听故事
        listenButton.setOnClickListener(this);

        // 用户头像
        userIcon.setOnClickListener(this);

        // 年龄选择器
        userAgeEdit.setOnClickListener(this);

        // 男孩信息
        boyText.setOnClickListener(this);

        // 女孩信息
        girlText.setOnClickListener(this);
    }

    /**
     * Runs on the handler's thread for each posted message. The message codes switch the step,
     * reload the avatar, finish the screen, or (111) advance the countdown. Returning false lets
     * the Handler's own handleMessage see the message too.
     */
    private Handler.Callback handlerCallback = new Handler.Callback() {

        @Override
        public final boolean handleMessage(Message message) {
            // A null handler means onDestroy has run; the message is consumed without touching
            // views.
            if (handler == null) {
                return true;
            }
            switch (message.what) {
                case SHOW_STEP1: {
                    showStep(STEP1);
                    break;
                }
                case SHOW_STEP2: {
                    showStep(STEP2);
                    break;
                }
                case SHOW_STEP3: {
                    showStep(STEP3);
                    break;
                }
                case UPDATE_PHOTO: {
                    // The user id saved after the password step names the avatar file, so the path
                    // looks like <external storage>/XiaoyuStoryApp/Picture/u1.jpg for user id
                    // "u1".
                    userId = PreferenceUtil.get(RegisterActivity.this, "userId", "");
                    // Without external storage a toast is shown and photoPath stays null, so no
                    // image is loaded.
                    if (CommonUtil.getExternalStoragePath() == null) {
                        photoPath = null;
                        toast.show(R.string.not_sd);
                    } else {
                        photoPath = CommonUtil.getExternalStoragePath();
                    }
                    if (photoPath != null) {
                        photoPath += "/XiaoyuStoryApp/Picture/";
                        // If the directory cannot be made, photoPath becomes null; the profile
                        // submit then treats the avatar as absent and posts a plain form.
                        boolean success = CommonUtil.ensureDirectory(photoPath);
                        if (!success) {
                            photoPath = null;
                        } else {
                            photoPath += userId + ".jpg";
                        }
                    }
                    if (FileUtil.exists(photoPath)) {
                        // The found path is also published in AppConfig for use outside this
                        // screen.
                        AppConfig.getInstance().photoPath = photoPath;
                        int screenWidth = ScreenUtils.getScreenWidth(RegisterActivity.this);
                        // The avatar is loaded as a square one third of the screen wide; for
                        // example a 1080-pixel screen gives 360 by 360.
                        int unitWidth = screenWidth / 3;

                        // The file name stays the same for each new picture, so the cached image
                        // for this path is evicted first; otherwise the old picture would be shown
                        // again.
                        Phoenix.evictFromCache(photoPath);
                        Phoenix.with(userIcon)
                                .setWidth(unitWidth)
                                .setHeight(unitWidth).load(photoPath);
                    }
                    break;
                }
                case START_HOME_ACTIVITY: {
                    // Result code 2 is returned to the caller with an empty intent before closing.
                    setResult(2, new Intent());
                    finish();
                    break;
                }
                // Countdown tick for the code button, first posted 500 ms after a tap and then
                // every second. Starting from 60, the button shows 60, 59 … 1. On the tick that
                // finds 0 it clears tickRunning and restores the label, about 60.5 seconds after
                // the tap.
                case 111: {
                    if (countdown != 0) {
                        codeButton.setText("" + countdown);
                        // Decrement after display, so the number shown is the value before this
                        // tick.
                        countdown--;
                        if (handler != null) {
                            handler.sendEmptyMessageDelayed(111, 1000L);
                        }
                    } else {
                        // Failure paths also set countdown to 0, so a running chain stops on its
                        // next tick.
                        countdown = 0;
                        tickRunning = false;
                        codeButton.setText(getResources().getString(R.string.verification_code));
                    }
                    break;
                }
                default:
                    break;
            }
            return false;
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The receiver only reacts to the "updatePhoto" action, which triggers the avatar reload.
        IntentFilter filter = new IntentFilter();
        filter.addAction("updatePhoto");
        if (!receiverRegistered) {
            registerReceiver(updateReceiver, filter);
            receiverRegistered = true;
        }
    }

    /**
     * 依据不同的步骤显示界面
     */
    private void showStep(int theStep) {
        step = theStep;
        registerLayout.setVisibility(View.GONE);
        passwordLayout.setVisibility(View.GONE);
        personalInfoLayout.setVisibility(View.GONE);
        skipText.setVisibility(View.GONE);
        agreeLayout.setVisibility(View.GONE);
        switch (step) {
            case STEP1:
                rootLayout.setBackgroundResource(R.mipmap.login_bg);
                registerLayout.setVisibility(View.VISIBLE);
                agreeLayout.setVisibility(View.VISIBLE);
                titleText.setText(getResources().getString(R.string.register_title));
                break;
            case STEP2:
                rootLayout.setBackgroundResource(R.mipmap.login_bg);
                passwordLayout.setVisibility(View.VISIBLE);
                titleText.setText(getResources().getString(R.string.set_password));
                break;
            case STEP3:
                rootLayout.setBackgroundResource(R.mipmap.personal_bg);
                personalInfoLayout.setVisibility(View.VISIBLE);
                skipText.setVisibility(View.VISIBLE);
                titleText.setText(getResources().getString(R.string.personal_info));
                break;
        }
    }

    /**
     * Dispatches all taps by view id. Each network action first checks connectivity and cancels
     * earlier TAG requests. Replies move the flow forward by posting step messages instead of
     * changing views directly.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Toggles the agreement flag and its icon; the next button refuses to submit while the
            // flag is false.
            case R.id.agree_img: {
                if (agreed) {
                    // 没有选择
                    agreeImg.setImageResource(R.mipmap.icon_not_choose);
                    agreed = false;
                } else {
                    // 已经选择
                    agreeImg.setImageResource(R.mipmap.icon_choose);
                    agreed = true;
                }
                break;
            }
            // Taps during a countdown are ignored by the countdown check. A valid number starts
            // the countdown at once, before any reply. It first asks whether the number is already
            // registered and sends the SMS code only when that result is 0. Every failure resets
            // the countdown and the label.
            case R.id.code_button: {
                // 验证网络可用性
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    toast.show(R.string.network_invalid);
                    return;
                }
                if (countdown == 0) {
                    // phoneNumber is read from the field only here; the next button later reuses
                    // this value, not the field's current text, so the code button must be tapped
                    // first.
                    phoneNumber = phoneEdit.getText().toString();
                    if (!StringUtil.isEmpty(phoneNumber)) { // 电话号码不为空
                        // A number must be exactly 11 characters and also pass
                        // CommonUtil.isMobileNumber; otherwise the field is cleared and an error
                        // toast shown.
                        if (phoneNumber.length() == 11 && CommonUtil.isMobileNumber(phoneNumber)) {
                            countdown = 60;
                            if (!tickRunning) {
                                tickRunning = true;
                                // Only one tick chain is started; if one is already running, the
                                // countdown reset to 60 is enough for it to continue.
                                handler.sendEmptyMessageDelayed(111, 500L);
                            }
                            {
                                // 验证网络可用性
                                if (!NetworkUtils.isNetworkAvailable(this)) {
                                    toast.show(R.string.network_invalid);
                                    return;
                                }
                                String url = String.format("http://%1$s:%2$s/aaa/customer/checkIptvUserExists?mobile=%3$s&apptype=XiaoYuStory&type=AndroidMobile",
                                        host, port, phoneNumber);
                                // Drops any earlier request with this tag so an older reply cannot
                                // act after this one starts.
                                RetrofitClient.getInstance().cancel(TAG);
                                new HttpRequest.Builder()
                                        .tag(TAG)
                                        .url(url)
                                        .build()
                                        .get(String.class, new Listener() {
                                            @Override public final void onSuccess(Object result) {
                                                JudgeIsRegisterData judgeIsRegisterData = JsonParser.parseJudgeIsRegisterData((String) result);
                                                if (judgeIsRegisterData == null) {
                                                    countdown = 0;
                                                    codeButton.setText(getResources().getString(R.string.verification_code));
                                                    toast.show(R.string.get_verification_code_failed);
                                                } else {
                                                    // Result 1 means the number already has an account;
                                                    // the countdown stops and no code is sent.
                                                    if (judgeIsRegisterData.getResult() == 1) { // 已经注册过
                                                        countdown = 0;
                                                        codeButton.setText(getResources().getString(R.string.verification_code));
                                                        toast.show(getResources().getString(R.string.account_registerd));
                                                    } else if (judgeIsRegisterData.getResult() == 0) { // 未注册过
                                                        // 验证网络可用性
                                                        if (!NetworkUtils.isNetworkAvailable(RegisterActivity.this)) {
                                                            toast.show(R.string.network_invalid);
                                                            return;
                                                        }
                                                        // The second request sends the SMS code with
                                                        // code_type 1 for the number already checked above.
                                                        String url = String.format("http://%1$s:%2$s/aaa/iot/customer/sendVerificationCode?mobile=%3$s&code_type=%4$d&iot_client_id=payCleint_xy&type=AndroidMobile",
                                                                host, port, phoneNumber, 1);
                                                        RetrofitClient.getInstance().cancel(TAG);
                                                        new HttpRequest.Builder()
                                                                .tag(TAG)
                                                                .url(url)
                                                                .build()
                                                                .get(String.class, new Listener() {
                                                                    @Override public final void onSuccess(Object result) {
                                                                        VerificationCodeDatas verificationCodeData = JsonParser.parseVerificationCodeData((String) result);
                                                                        if (verificationCodeData == null) {
                                                                            countdown = 0;
                                                                            codeButton.setText(getResources().getString(R.string.verification_code));
                                                                            toast.show(R.string.get_verification_code_failed);
                                                                            return;
                                                                        }
                                                                        // Only result 1 counts as sent; the countdown keeps
                                                                        // running so the user must wait before asking again.
                                                                        if (verificationCodeData.getResult() == 1) {
                                                                            toast.show(getResources().getString(R.string.send_messages_success));
                                                                        } else {
                                                                            countdown = 0;
                                                                            codeButton.setText(getResources().getString(R.string.verification_code));
                                                                            toast.show(getResources().getString(R.string.get_verification_code_failed));
                                                                        }
                                                                    }

                                                                    @Override public final void onError(Throwable e) {
                                                                        countdown = 0;
                                                                        codeButton.setText(getResources().getString(R.string.verification_code));
                                                                        toast.show(getResources().getString(R.string.get_verification_code_failed));
                                                                    }
                                                                });
                                                    } else {
                                                        // Any result other than 0 or 1 shows the server's
                                                        // description text to the user.
                                                        countdown = 0;
                                                        codeButton.setText(getResources().getString(R.string.verification_code));
                                                        toast.show(judgeIsRegisterData.getDescription());
                                                    }
                                                }
                                            }

                                            @Override public final void onError(Throwable e) {
                                                countdown = 0;
                                                codeButton.setText(getResources().getString(R.string.verification_code));
                                                toast.show(R.string.get_verification_code_failed);
                                            }
                                        });
                            }
                        } else {
                            phoneEdit.getText().clear();
                            toast.show(getResources().getString(R.string.user_id_error));
                        }
                    } else { // 电话号码为空
                        toast.show(getResources().getString(R.string.input_telephone_number));
                    }
                }
                break;
            }
            // Checks run in order: saved phone number present, number valid, code entered,
            // agreement ticked, network available. Then the code is submitted to create the
            // account. A result of 1 keeps the reply in registerDatas and moves to step two.
            case R.id.next_button: {
                verificationCode = codeEdit.getText().toString();
                if (StringUtil.isEmpty(phoneNumber)) { // 电话号码为空
                    toast.show(getResources().getString(R.string.input_telephone_number));
                } else {
                    if (phoneNumber.length() == 11 && CommonUtil.isMobileNumber(phoneNumber)) {
                        if (StringUtil.isEmpty(verificationCode)) {
                            toast.show(getResources().getString(R.string.input_verification_code));
                        } else {
                            if (agreed) { // 同意使用协议
                                // 验证网络可用性
                                if (!NetworkUtils.isNetworkAvailable(this)) {
                                    toast.show(R.string.network_invalid);
                                    return;
                                }
                                // 渠道名作为注册渠道，为空时使用默认值
                                String appMarketName = AnalyticsConfig.getChannel(this);
                                if (StringUtil.isNullOrEmpty(appMarketName)) {
                                    appMarketName = "companyserver";
                                }
                                String url = String.format("http://%1$s:%2$s/aaa/customer/registerMKCAccount?verificationCode=%3$s&mobile=%4$s&areRanSun=false&softwareid=com.mimelor.xiaoyustory&dataversion=%5$s&appversion=1&apptype=XiaoYuStory&type=AndroidMobile&appMarketName=%6$s",
                                        host, port, verificationCode, phoneNumber, dataVersion, appMarketName);
                                RetrofitClient.getInstance().cancel(TAG);

                                new HttpRequest.Builder()
                                        .tag(TAG)
                                        .url(url)
                                        .build()
                                        .get(String.class, new Listener() {
                                            @Override public final void onSuccess(Object result) {
                                                // The parsed reply is kept even when its result is
                                                // not 1; the password and profile steps read their
                                                // URLs from it.
                                                registerDatas = JsonParser.parseRegisterDatas((String) result);
                                                if (registerDatas == null) { // 提交验证码失败
                                                    toast.show(getResources().getString(R.string.submit_verification_failed));
                                                } else { // 提交验证码成功
                                                    if (registerDatas.getResult() == 1) {
                                                        toast.show(getResources().getString(R.string.submit_verification_success));
                                                        if (handler != null) {
                                                            handler.sendEmptyMessage(SHOW_STEP2);
                                                        }
                                                    } else {
                                                        toast.show(registerDatas.getDescription());
                                                    }
                                                }
                                            }

                                            @Override public final void onError(Throwable e) {
                                                toast.show(getResources().getString(R.string.submit_verification_failed));
                                            }
                                        });

                            } else { // 未同意使用协议
                                toast.show(getResources().getString(R.string.agree_content));
                            }
                        }
                    } else { // 电话号码不合法
                        toast.show(getResources().getString(R.string.user_id_error));
                    }
                }
                break;
            }
            // Checks run in order and stop at the first failure: both fields filled, equal, length
            // 6 to 16 inclusive, then CommonUtil.isValidPassword. A mismatch clears only the
            // confirm field; an invalid password clears both. For example "abc12" passes the
            // equality check but fails on length 5.
            case R.id.register_button: {
                password = passwordEdit.getText().toString();
                surePassword = surePasswordEdit.getText().toString();
                // 密码或确认密码为空
                if (StringUtil.isEmpty(password) || StringUtil.isEmpty(surePassword)) {
                    if (StringUtil.isEmpty(password)) {
                        toast.show(getResources().getString(R.string.empty_password));
                    } else if (StringUtil.isEmpty(surePassword)) {
                        toast.show(getResources().getString(R.string.sure_password));
                    }
                    return;
                }
                // 密码与输入密码不一致
                if (!password.equals(surePassword)) {
                    toast.show(getResources().getString(R.string.password_not_match));
                    surePasswordEdit.getText().clear();
                    return;
                }
                // 密码长度
                if (password.length() < 6 || password.length() > 16) {
                    toast.show(getResources().getString(R.string.password_length));
                    return;
                }
                // 密码是否合法
                if (!CommonUtil.isValidPassword(password)) {
                    toast.show(getResources().getString(R.string.password_error));
                    passwordEdit.getText().clear();
                    surePasswordEdit.getText().clear();
                    return;
                }
                // 验证网络可用性
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    toast.show(R.string.network_invalid);
                    return;
                }
                // The password URL comes from the step-one reply; if that reply or its URL is
                // missing, nothing is sent and no message is shown.
                if (registerDatas != null) {
                    if (registerDatas.getResultObj() != null) {
                        String setPasswordForMKCURL = registerDatas.getResultObj().getSetPasswordForMKCURL();
                        if (!StringUtil.isEmpty(setPasswordForMKCURL)) {
                            // The value sent as the password is built by TokenUtil.buildSign from
                            // the phone number and the entered password. That built value is
                            // stored as appConfig.password, and the plain text as
                            // registerPassword.
                            final String encryptedPassword = TokenUtil.buildSign(phoneNumber, password);
                            String url = CommonUtil.appendParam(setPasswordForMKCURL,
                                    String.format("password=%1$s&type=AndroidMobile", encryptedPassword));
                            RetrofitClient.getInstance().cancel(TAG);
                            new HttpRequest.Builder()
                                    .tag(TAG)
                                    .url(url)
                                    .build()
                                    .get(String.class, new Listener() {
                                        @Override public final void onSuccess(Object result) {
                                            SetPasswordDatas setPasswordDatas = JsonParser.parseSetPasswordDatas((String) result);
                                            if (setPasswordDatas == null) { // 设置密码失败
                                                toast.show(getResources().getString(R.string.set_password_failed));
                                                return;
                                            }
                                            if (setPasswordDatas.getResult() == 1) {
                                                appConfig.userId = phoneNumber;
                                                appConfig.password = encryptedPassword;
                                                appConfig.registerPassword = password;

                                                toast.show(getResources().getString(R.string.set_password_success));

                                                // Saving the phone number under "userId" is what the
                                                // avatar reload later uses for the image file name.
                                                PreferenceUtil.put(RegisterActivity.this, "userId",
                                                        phoneNumber);

                                                if (handler != null) {
                                                    handler.sendEmptyMessage(SHOW_STEP3);
                                                }
                                            } else {
                                                toast.show(setPasswordDatas.getDescription());
                                            }
                                        }

                                        @Override public final void onError(Throwable e) {
                                            toast.show(getResources().getString(R.string.set_password_failed));
                                        }
                                    });
                        }
                    }
                }
                break;
            }
            // Step three can be skipped; this finishes with the same result code as a completed
            // profile and records an analytics event.
            case R.id.skip_tv: {
                if (handler != null) {
                    handler.sendEmptyMessage(START_HOME_ACTIVITY);
                    AnalyticsUtil.trackEvent(context, "register_skip_event_id", getResources().getString(R.string.register_ui), getResources().getString(R.string.skip));
                }
                break;
            }
            // Step three goes back to step two and step two to step one, each through the handler.
            // Step one finishes the activity.
            case R.id.register_back_img: {
                // 业务逻辑是判断当前界面是否为最后一个界面时，finish activity 否则不finish，直接展示上一个界面
                if (handler == null) {
                    return;
                }
                switch (step) {
                    case STEP1:
                        finish();
                        break;

                    case STEP2: {
                        handler.sendEmptyMessage(SHOW_STEP1);
                    }
                    break;

                    case STEP3: {
                        handler.sendEmptyMessage(SHOW_STEP2);
                    }
                    break;

                    case STEP3 + 1:
                        finish();
                        break;

                    default:
                        break;
                }
                break;
            }
            case R.id.user_agreemnet_text: {
                // 用户协议
                Intent intent = new Intent(RegisterActivity.this, CopyrightActivity.class);
                intent.putExtra("statementType", "userAgreement");
                startActivity(intent);
                break;
            }
            // On Android 6.0 and later, write access to external storage is requested before the
            // photo editor opens; the editor opens only if it is granted. On older versions it
            // opens directly.
            case R.id.sm_user_icon: {
                // 弹出更换头像界面
                // 6.0及以上先申请存储权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PermissionRequest permissionRequest = PermissionRequest.create(this);
                    permissionRequest.rationaleHandler = new RationaleHandler() {
                        @Override
                        public void showRationale(final PermissionActivity activity) {
                            PermissionDialog dialog = new PermissionDialog(activity);
                            dialog.setFocus(PermissionDialog.FOCUS_DIR.FOCUS_YES);
                            dialog.show();
                            // Cancelling the rationale dialog reports the request as denied
                            // through notifyDenied.
                            dialog.cancelCallback = new PermissionDialog.CancelCallback() {
                                @Override
                                public void onCancel() {
                                    activity.notifyDenied();
                                }
                            };
                        }
                    };
                    permissionRequest.addPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .request(new PermissionResultCallback() {
                                @Override
                                public void onSuccess() {
                                    openPhotoEdit();
                                }

                                @Override
                                public void onFailure() {
                                    toast.show(R.string.permission_message_permission_failed);
                                }
                            });
                } else {
                    openPhotoEdit();
                }
                break;
            }
            case R.id.user_age_text: {
                // Hides any keyboard left open by the nickname field before the date popup is
                // shown over the birthday field.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    if (imm.isActive()) {
                        imm.hideSoftInputFromWindow(userNameEdit.getWindowToken(),
                                InputMethodManager.HIDE_NOT_ALWAYS);
                    }
                }
                // The popup is created once and reused; it is given the birthday field as a
                // constructor argument.
                if (datePicker == null) {
                    datePicker = new DatePickerPopup(this, userAgeEdit);
                }
                datePicker.showAt(userAgeEdit);
                break;
            }
            case R.id.user_boy: {
                // Sex values follow the field's encoding, 0 for boy and 1 for girl; only the
                // chosen option's check mark is visible.
                sex = 0;
                boyChoose.setVisibility(View.VISIBLE);
                girlChoose.setVisibility(View.GONE);
                break;
            }
            case R.id.user_girl: {
                sex = 1;
                girlChoose.setVisibility(View.VISIBLE);
                boyChoose.setVisibility(View.GONE);
                break;
            }
            // Requires nickname, birthday and a chosen sex (sex is still -1 until one is picked),
            // checked in that order. If the avatar file exists, the fields go up with it as a
            // multipart upload under "avatar"; otherwise the same fields are posted as a form.
            // Both use the update URL from the step-one reply and finish the screen on success.
            case R.id.listen_button: {
                nickname = userNameEdit.getText().toString();
                birthday = userAgeEdit.getText().toString();
                if (StringUtil.isEmpty(nickname)) {
                    toast.show(R.string.name_null_tips);
                } else if (StringUtil.isEmpty(birthday)) {
                    toast.show(R.string.age_null_tips);
                } else if(sex == -1){
                    toast.show(R.string.sex_null_tips);
                }else{
                    // The file check guards against a path set by the avatar reload whose file has
                    // since gone missing.
                    boolean uploadImage = photoPath != null && FileUtil.exists(photoPath);
                    if(uploadImage){
                        photoFile = new File(photoPath);
                    }
                    if(uploadImage){
                        // 验证网络可用性
                        if (!NetworkUtils.isNetworkAvailable(RegisterActivity.this)) {
                            toast.show(R.string.network_invalid);
                        } else if (registerDatas != null) {
                            if (registerDatas.getResultObj() != null) {
                                String updateCustomerAccountURL = registerDatas.getResultObj().getUpdateCustomerAccountURL();
                                // An empty or missing update URL means nothing is sent and no
                                // message is shown; the screen stays open.
                                if (!StringUtil.isEmpty(updateCustomerAccountURL)) {
                                    RetrofitClient.getInstance().cancel(TAG);
                                    new HttpRequest.Builder()
                                            .url(updateCustomerAccountURL)
                                            .param("customername", phoneNumber)
                                            .param("nickname", nickname)
                                            .param("birthday", birthday)
                                            .param("sex", String.valueOf(sex))
                                            .build()
                                            .uploadFile("avatar", photoFile, ResponseUserInfo.class, new Listener() {

                                                @Override public void onSuccess(Object result) {
                                                    if (handler != null) {
                                                        handler.sendEmptyMessage(START_HOME_ACTIVITY);
                                                    }
                                                }

                                                @Override public void onError(Throwable e) {
                                                    toast.show(R.string.uploadmsg_failed);
                                                }
                                            });
                                }
                            }
                        }
                    }else{
                        // 验证网络可用性
                        if (!NetworkUtils.isNetworkAvailable(RegisterActivity.this)) {
                            toast.show(R.string.network_invalid);
                        } else if (registerDatas != null) {
                            if (registerDatas.getResultObj() != null) {
                                String updateCustomerAccountURL = registerDatas.getResultObj().getUpdateCustomerAccountURL();
                                if (!StringUtil.isEmpty(updateCustomerAccountURL)) {
                                    RetrofitClient.getInstance().cancel(TAG);
                                    new HttpRequest.Builder()
                                            .url(updateCustomerAccountURL)
                                            .param("customername", phoneNumber)
                                            .param("nickname", nickname)
                                            .param("birthday", birthday)
                                            .param("sex", String.valueOf(sex))
                                            .build()
                                            .postForm(ResponseUserInfo.class, new Listener() {

                                                @Override public void onSuccess(Object result) {
                                                    if (handler != null) {
                                                        handler.sendEmptyMessage(START_HOME_ACTIVITY);
                                                    }
                                                }

                                                @Override public void onError(Throwable e) {
                                                    toast.show(R.string.uploadmsg_failed);
                                                }
                                            });
                                }
                            }
                        }
                    }

                }
                // The analytics event is recorded on every tap of this button, including taps that
                // fail validation.
                AnalyticsUtil.trackEvent(context, "register_listen_story_event_id", getResources().getString(R.string.register_ui), getResources().getString(R.string.listen_story));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens the photo editor; the new avatar reaches this screen only through the "updatePhoto"
     * broadcast handled by updateReceiver.
     */
    final void openPhotoEdit() {
        Intent intent = new Intent();
        intent.setClass(RegisterActivity.this,
                PhotoEditActivity.class);
        startActivity(intent);
    }

    /**
     * 只在注册界面有效的更新头像图片广播
     */
    public BroadcastReceiver updateReceiver = new BroadcastReceiver() {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // Work is handed to the handler so the reload runs through handlerCallback, which
            // ignores it once the screen is destroyed.
            if (intent.getAction().equals("updatePhoto")) {

                if (handler != null) {
                    // 更新用户信息界面头像
                    handler.sendEmptyMessage(UPDATE_PHOTO);
                }
            }
        }
    };

    /**
     * Cancels pending TAG requests, removes queued messages and nulls the handler, so late replies
     * and ticks do nothing. Then it unregisters the avatar receiver and cancels any toast.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        RetrofitClient.getInstance().cancel(TAG);
        if (handler != null) {
            handler.removeAllCallbacks();
            handler = null;
        }
        unregisterReceiver(updateReceiver);
        toast.cancel();
    }

    /**
     * Layout holding the views for all three steps, which initData looks up by id.
     */
    @Override
    protected final int getLayoutId() {
        return R.layout.activity_register;
    }
}
