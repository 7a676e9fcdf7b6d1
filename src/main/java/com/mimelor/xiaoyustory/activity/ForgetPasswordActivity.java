/*
 * Resets a forgotten password in two phases on one screen. The code button asks the server whether
 * the phone number is registered and, if so, requests a verification code for it; the reset button
 * validates the form and sends the code with a signed password. The code button runs a 60-second
 * countdown driven by message 110 in messageCallback. countdown is shared state that blocks
 * further code requests while non-zero, and each failure path sets it back to 0, which makes the
 * next tick restore the label and stop. Every request is built from the host and port read from
 * AppConfig in initView and carries TAG. A successful reset writes the credentials into AppConfig
 * and posts message 111, which returns result 3 and closes the screen.
 */
package com.mimelor.xiaoyustory.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.common.commontool.util.NetworkUtils;
import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.register.JudgeIsRegisterData;
import com.mimelor.xiaoyustory.datas.register.SetPasswordDatas;
import com.mimelor.xiaoyustory.datas.register.VerificationCodeDatas;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.util.TokenUtil;
import com.mimelor.xiaoyustory.widget.ClearEditText;

/**
 * 修改密码
 *
 */
public class ForgetPasswordActivity extends BaseActivity implements
        View.OnClickListener, ApkConfig {

    /**
     * Tag attached to every request, so each cancel(TAG) call affects only this screen's requests.
     */
    static final String TAG = ForgetPasswordActivity.class.getSimpleName();

    /**
     * Seconds left on the code button; 0 means idle and is the only state in which a code can be
     * requested.
     */
    int countdown = 0;
    /**
     * Created in initView and nulled in onDestroy; callbacks check it so nothing is posted after
     * the screen is gone.
     */
    SafeHandler handler = null;
    AppConfig loginInfo = null;
    private ImageView backImage = null;
    private ClearEditText phoneEdit = null;
    private ClearEditText codeEdit = null;
    private ClearEditText passwordEdit = null;
    private ClearEditText surePasswordEdit = null;
    Button codeButton = null;
    private Button resetButton = null;
    /**
     * The asynchronous listeners read phone and password from these fields when the reply arrives,
     * after onClick has returned.
     */
    String phone = null;
    private String code = "";
    String password = "";
    private String surePassword = "";
    /**
     * Server address parts copied from AppConfig in initView and placed into every request URL.
     */
    String host = null;
    String port = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = TAG;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_forget_password;
    }

    /**
     * 初始化成员变量
     *
     */
    @Override
    protected final void initView() {
        super.initView();
        handler = new SafeHandler(messageCallback);
        loginInfo = AppConfig.getInstance();
        host = loginInfo.host;
        port = loginInfo.port;

    }

    /**
     * 初始化界面
     *
     */
    @Override
    protected final void initData() {
        super.initData();
        backImage = (ImageView) findViewById(R.id.forget_back_img);
        
        phoneEdit = (ClearEditText) findViewById(R.id.forget_phone_no_edittext);
        
        codeEdit = (ClearEditText) findViewById(R.id.forget_code_edittext);
        codeButton = (Button) findViewById(R.id.forget_code_button);
        passwordEdit = (ClearEditText) findViewById(R.id.forget_password_edittext);
        surePasswordEdit = (ClearEditText) findViewById(R.id.forget_sure_password_edittext);
        resetButton = (Button) findViewById(R.id.reset_password_button);
    }

    @Override
    protected final void initListener() {
        super.initListener();
        backImage.setOnClickListener(this);
        codeButton.setOnClickListener(this);
        resetButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.forget_back_img:
                finish();
                break;
            // 获取验证码
            case R.id.forget_code_button:
                // The network is checked before the countdown test, so an offline tap shows a
                // toast even while counting down.
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    toast.show(R.string.network_invalid);
                    return;
                }
                // Taps during a running countdown fall through to break and send nothing.
                if (countdown == 0) {
                    phone = phoneEdit.getText().toString();
                    if (StringUtil.isEmpty(phone)) {
                        toast.show(getResources().getString(
                                R.string.input_telephone_number));
                        return;
                    }

                    // A number must be exactly 11 characters and pass isMobileNumber; a 10-digit
                    // entry is cleared from the field and rejected.
                    if (phone.length() != 11 || !CommonUtil.isMobileNumber(phone)) {
                        phoneEdit.getText().clear();
                        toast.show(getResources()
                                .getString(R.string.user_id_error));
                        return;
                    }
                    // The countdown starts before any request is made; the first tick arrives
                    // after 500 ms and later ticks every second.
                    countdown = 60;
                    handler.sendEmptyMessageDelayed(110, 500L);
                    // 获取验证码按钮倒计时
                    if (!NetworkUtils
                            .isNetworkAvailable(this)) {
                        toast.show(R.string.network_invalid);
                        return;
                    }
                    // 根据手机号查询该用户是否已注册
                    String url = String
                            .format("http://%1$s:%2$s/aaa/customer/checkIptvUserExists?mobile=%3$s&apptype=XiaoYuStory&type=AndroidMobile",
                                    host, port, phone);
                    // Cancels any earlier request under TAG, such as a reset still pending, before
                    // the existence check.
                    RetrofitClient.getInstance().cancel(TAG);
                    HttpRequest request = new HttpRequest.Builder()
                            .tag(TAG)
                            .url(url)
                            .build();
                    request.get(String.class, new Listener() {
                        @Override
                        public void onSuccess(Object obj) {
                            String data = (String) obj;
                            JudgeIsRegisterData judgeIsRegisterData = JsonParser
                                    .parseJudgeIsRegisterData(data);
                            // Each failure branch resets countdown to 0 and the button label; the
                            // tick already queued then sees 0, writes the label again and stops
                            // rescheduling.
                            if (judgeIsRegisterData == null) {

                                countdown = 0;
                                codeButton
                                        .setText(getResources().getString(
                                                R.string.verification_code));
                                toast.show(R.string.get_verification_code_failed);

                                return;
                            }
                            // Result 1 means the number exists and a code is requested; result 0
                            // shows the server's description and frees the button; any other value
                            // leaves the countdown running with no message.
                            if (judgeIsRegisterData.getResult() == 1) {
                                // 该用户存在
                                // 执行获取验证码的接口
                                if (!NetworkUtils
                                        .isNetworkAvailable(
                                                ForgetPasswordActivity.this)) {
                                    toast.show(R.string.network_invalid);
                                    return;
                                }
                                // This runs only inside the existence check's success callback, so
                                // a code is requested only for a number the server reported as
                                // existing.
                                String sendCodeUrl = String
                                        .format("http://%1$s:%2$s/aaa/iot/customer/sendVerificationCode?mobile=%3$s&code_type=%4$d&iot_client_id=YOUR_IOT_CLIENT_ID&type=AndroidMobile",
                                                host, port, phone, 2);
                                RetrofitClient.getInstance().cancel(TAG);
                                HttpRequest request = new HttpRequest.Builder()
                                        .tag(TAG)
                                        .url(sendCodeUrl)
                                        .build();
                                request.get(String.class, new Listener() {
                                    @Override
                                    public void onSuccess(Object obj) {
                                        String data = (String) obj;
                                        VerificationCodeDatas verificationCodeDatas = JsonParser
                                                .parseVerificationCodeData(data);
                                        if (verificationCodeDatas == null) {
                                            countdown = 0;
                                            codeButton
                                                    .setText(getResources()
                                                            .getString(
                                                                    R.string.verification_code));
                                            toast.show(R.string.get_verification_code_failed);
                                            return;
                                        }
                                        // On success the countdown keeps running, so the button
                                        // stays blocked until it reaches 0.
                                        if (verificationCodeDatas.getResult() == 1) {
                                            toast.show(getResources()
                                                    .getString(
                                                            R.string.send_messages_success));
                                            return;
                                        } else {
                                            countdown = 0;
                                            codeButton
                                                    .setText(getResources()
                                                            .getString(
                                                                    R.string.verification_code));
                                            toast.show(getResources()
                                                    .getString(
                                                            R.string.get_verification_code_failed));
                                            return;
                                        }
                                    }

                                    @Override
                                    public void onError(Throwable throwable) {
                                        // A failed code request frees the button at once, as the
                                        // other failure paths do.
                                        countdown = 0;
                                        codeButton
                                                .setText(getResources()
                                                        .getString(
                                                                R.string.verification_code));
                                        toast.show(getResources().getString(
                                                R.string.get_verification_code_failed));
                                    }
                                });

                            } else if (judgeIsRegisterData.getResult() == 0) {
                                countdown = 0;
                                codeButton
                                        .setText(getResources().getString(
                                                R.string.verification_code));
                                toast.show(judgeIsRegisterData.getDescription());
                            }
                        }

                        @Override
                        public void onError(Throwable throwable) {
                            // A transport failure on the existence check frees the button and
                            // shows the generic failure toast.
                            countdown = 0;
                            codeButton
                                    .setText(getResources().getString(
                                            R.string.verification_code));
                            toast.show(R.string.get_verification_code_failed);
                        }
                    });
                }
                break;
            case R.id.reset_password_button:
                // Reset reads all four fields fresh from the form, so the number sent is whatever
                // is typed now, not the one used to request the code.
                phone = phoneEdit.getText().toString();
                code = codeEdit.getText().toString();
                password = passwordEdit.getText().toString();
                surePassword = surePasswordEdit.getText().toString();
                // Checks run in a fixed order and stop at the first failure: phone present, phone
                // format, code present, password present, confirmation present, match, length,
                // then isValidPassword.
                if (StringUtil.isEmpty(phone)) {
                    toast.show(getResources().getString(
                            R.string.input_telephone_number));
                    return;
                }
                if (phone.length() != 11 || !CommonUtil.isMobileNumber(phone)) {
                    phoneEdit.getText().clear();
                    toast.show(getResources().getString(R.string.user_id_error));
                    return;
                }
                if (StringUtil.isEmpty(code)) {
                    toast.show(getResources().getString(
                            R.string.input_verification_code));
                    return;
                }
                if (StringUtil.isEmpty(password)) {
                    toast.show(getResources()
                            .getString(R.string.empty_password));
                    return;
                }
                if (StringUtil.isEmpty(surePassword)) {
                    toast.show(getResources().getString(R.string.sure_password));
                    return;
                }
                // A mismatch clears only the confirmation field; a later isValidPassword failure
                // clears both password fields.
                if (!password.equals(surePassword)) {
                    toast.show(getResources().getString(
                            R.string.password_not_match));
                    surePasswordEdit.getText().clear();
                    return;
                }
                // Length is tested before isValidPassword, so a matching five-character entry such
                // as abc12 gets the length message.
                if (password.length() < 6) {
                    toast.show(getResources().getString(R.string.password_length));
                    return;
                }
                if (!CommonUtil.isValidPassword(password)) {
                    toast.show(getResources().getString(
                            R.string.password_error));
                    passwordEdit.getText().clear();
                    surePasswordEdit.getText().clear();
                    return;
                }
                // The network is checked only after local validation, so form errors are reported
                // even offline.
                if (!NetworkUtils.isNetworkAvailable(this)) {
                    toast.show(R.string.network_invalid);
                    return;
                }
                // buildSign combines phone and password; the same value is sent as both password
                // and nPassword.
                final String encryptedPswd = TokenUtil.buildSign(phone,
                        password);
                String setPasswordUrl = String.format(
                        "http://%1$s:%2$s/aaa/customer/resetPass?verificationCode=%3$s&password=%4$s&nPassword=%5$s&mobile=%6$s&softwareid=com.mimelor.xiaoyustory&appversion=1&apptype=XiaoYuStory&type=AndroidMobile",
                        host, port, code, encryptedPswd, encryptedPswd, phone);
                RetrofitClient.getInstance().cancel(TAG);
                HttpRequest request = new HttpRequest.Builder()
                        .tag(TAG)
                        .url(setPasswordUrl)
                        .build();
                request.get(String.class, new Listener() {
                    @Override
                    public void onSuccess(Object obj) {
                        String data = (String) obj;
                        SetPasswordDatas setPasswordDatas = JsonParser
                                .parseSetPasswordDatas(data);
                        if (setPasswordDatas == null) {
                            toast.show(getResources().getString(
                                    R.string.set_password_failed));

                            return;
                        }
                        // On result 1, AppConfig receives the phone as userId, the signed value as
                        // password and the typed password as registerPassword, before message 111
                        // closes the screen. Any other result shows the server's description and
                        // keeps the form open.
                        if (setPasswordDatas.getResult() == 1) {
                            loginInfo.userId = phone;
                            loginInfo.password = encryptedPswd;
                            loginInfo.registerPassword = password;
                            toast.show(getResources().getString(
                                    R.string.set_password_success));
                            // The handler is null after onDestroy, so a reply arriving after the
                            // screen closed does not post 111.
                            if (handler != null) {
                                handler.sendEmptyMessage(111);
                            }
                        } else {
                            toast.show(setPasswordDatas.getDescription());
                            return;
                        }

                    }

                    @Override
                    public void onError(Throwable throwable) {
                        toast.show(getResources().getString(
                                R.string.set_password_failed));
                        return;
                    }
                });
                break;
            default:
                break;
        }
    }

    private Handler.Callback messageCallback = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            // Messages still queued after onDestroy are consumed here without touching views.
            if (handler == null) {
                return true;
            }
            switch (message.what) {
                // 密码重置成功，返回结果并关闭页面
                case 111:
                    setResult(3, new Intent());
                    finish();
                    break;
                // 验证码按钮倒计时
                case 110:
                    // Trace from countdown 60: each tick shows the current value and then
                    // decrements, so the label reads 60 down to 1. The tick that finds 0 restores
                    // the verification-code label about 60.5 seconds after the tap and schedules
                    // no further tick.
                    if (countdown == 0) {
                        countdown = 0;
                        codeButton.setText(getResources().getString(
                                R.string.verification_code));
                    } else {
                        codeButton.setText("" + countdown);
                        countdown--;
                        if (handler != null) {
                            handler.sendEmptyMessageDelayed(110, 1000L);
                        }
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling by TAG stops any outstanding request. removeAllCallbacks drops pending
        // countdown ticks, and the null handler makes late listeners skip posting 111. The toast
        // is cancelled so it does not stay on screen after the activity is gone.
        RetrofitClient.getInstance().cancel(TAG);
        if (handler != null) {
            handler.removeAllCallbacks();
            handler = null;
        }
        if (toast != null) {
            toast.cancel();
        }
    }
}
