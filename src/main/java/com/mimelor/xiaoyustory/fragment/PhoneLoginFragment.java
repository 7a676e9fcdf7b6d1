/*
 * Login screen hosted by WelcomeActivity, offering phone-number and password login, WeChat or QQ
 * authorization through ShareSDK, anonymous login by a device-based ID, and a server switch. Each
 * route builds a signature with TokenUtil.buildSign and passes it to WelcomeActivity.login with a
 * login type: 0 for phone, 1 for anonymous, 5 for third-party. ShareSDK results become messages
 * 101 to 103, handled in handlerCallback, which closes the progress dialog, shows a toast and, on
 * success, maps the platform profile to user info. The handler exists only after loadData;
 * ShareSDK results arriving earlier are dropped.
 */
package com.mimelor.xiaoyustory.fragment;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.common.commontool.permisssion.PermissionRequest;
import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.PreferenceUtil;
import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.WelcomeActivity;
import com.mimelor.xiaoyustory.activity.ForgetPasswordActivity;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.login.CustomerInfoData;
import com.mimelor.xiaoyustory.util.AppHelper;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.util.TokenUtil;
import com.mimelor.xiaoyustory.widget.ClearEditText;
import com.mimelor.xiaoyustory.widget.ServerTypePopup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * 业务功能：手机登录界面
 */
public class PhoneLoginFragment extends BaseFragment implements View.OnClickListener,
        PlatformActionListener, ApkConfig, ServerTypePopup.ServerTypeListener {
    private ImageView backImageView = null;       //返回按钮
    //用户ID编辑框
    public ClearEditText userIdEdit = null;
    public ClearEditText passwordEdit = null;
    private TextView registerText = null;
    private TextView forgetPasswordText = null;
    private Button loginButton = null;
    /**
     * AppConfig singleton assigned in loadData; the phone login path stores the typed password on
     * it.
     */
    public AppConfig userSession = null;         //会话对象
    private ImageView wxLoginButton = null;      //微信登录按钮
    private ImageView qqLoginButton = null;      //QQ登录按钮
    private ImageView anonymousLoginButton = null;   // 匿名登陆按钮

    private TextView serverText = null;
    private ServerTypePopup serverDialog = null;
    private SafeHandler handler = null;

    private ProgressDialog progressDialog = null;

    /**
     * Must be set before the views are built: true shows the back button and hides anonymous
     * login, false does the opposite.
     */
    public boolean showBackButton = false;

    public static final String requestTag = "PhoneLoginFragment";

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_phone_login;
    }

    @Override
    protected final void initViews() {
        super.initViews();

        this.serverText = (TextView) rootView.findViewById(R.id.server_text);
        this.backImageView = (ImageView) rootView.findViewById(R.id.back_imageView);
        this.userIdEdit = (ClearEditText) rootView.findViewById(R.id.user_id_edittext);
        this.passwordEdit = (ClearEditText) rootView.findViewById(R.id.password_edittext);
        this.registerText = (TextView) rootView.findViewById(R.id.register_tv);
        this.forgetPasswordText = (TextView) rootView.findViewById(R.id.forget_password_tv);
        this.loginButton = (Button) rootView.findViewById(R.id.login_button);
        this.wxLoginButton = (ImageView) rootView.findViewById(R.id.wx_login_btn);
        this.qqLoginButton = (ImageView) rootView.findViewById(R.id.qq_login_btn);
        this.anonymousLoginButton = (ImageView) rootView.findViewById(R.id.anonymous_login_iv);

        // Places the back button below the status bar: the top margin equals the status bar height
        // and the left margin is 20 dp.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int statusBarHeight = CommonUtil.getStatusBarHeight(getActivity());
        params.setMargins(DensityUtils.dp2px(getActivity(), 20), statusBarHeight, 0, 0);
        backImageView.setLayoutParams(params);

        if (this.showBackButton) {
            backImageView.setVisibility(View.VISIBLE);
            anonymousLoginButton.setVisibility(View.GONE);
        }
        else {
            backImageView.setVisibility(View.INVISIBLE);
            anonymousLoginButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected final void initListeners() {
        super.initListeners();

        serverText.setOnClickListener(this);
        this.backImageView.setOnClickListener(this);
        this.registerText.setOnClickListener(this);
        this.forgetPasswordText.setOnClickListener(this);
        this.loginButton.setOnClickListener(this);
        this.wxLoginButton.setOnClickListener(this);
        this.qqLoginButton.setOnClickListener(this);
        this.anonymousLoginButton.setOnClickListener(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The server label is hidden, and the stored type is reset to 1 before being read back, so
        // the label follows the value just written; the popup is created once and reused.
        serverText.setVisibility(View.GONE);
        PreferenceUtil.putInt(getActivity(), "serverType", 1);
        int type = PreferenceUtil.getInt(getActivity(), "serverType", 1);
        if (type == 1) {
            serverText.setText(getResources().getString(R.string.normal_server));
        }
        else {
            serverText.setText(getResources().getString(R.string.test_server));
        }
        if (serverDialog == null) {
            serverDialog = new ServerTypePopup(getActivity());
            serverDialog.listener = this;
        }
    }

    @Override
    protected final void loadData() {
        super.loadData();
        this.userSession = AppConfig.getInstance();

        handler = new SafeHandler(handlerCallback);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        String userId = null;
        String password = null;

        switch (viewId) {
            case R.id.anonymous_login_iv:
                // On API 23 and above, anonymous login waits for READ_PHONE_STATE to be granted at
                // runtime. PermissionRequestCallback shows the rationale, and
                // PhonePermissionCallback calls anonymousLogin on grant. Older versions log in
                // directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PermissionRequest permissionRequest = PermissionRequest.create(getActivity());
                    permissionRequest.rationaleHandler = new PermissionRequestCallback(this);
                    permissionRequest.addPermissions("android.permission.READ_PHONE_STATE").request(new PhonePermissionCallback(this));
                }
                else {
                    anonymousLogin();
                }

                break;
            case R.id.server_text:

                if (serverDialog.isShowing()) {
                    serverDialog.hideIfShowing();
                }
                else {
                    // Passes one and a half times the label width to the popup, e.g. 120 for an 80
                    // px label.
                    serverDialog.toggle(serverText, serverText.getWidth() + serverText.getWidth() / 2);
                }
                break;
            case R.id.back_imageView:
                // 关闭当前界面
                ((WelcomeActivity) getActivity()).finish();
                break;
            case R.id.register_tv:
                ((WelcomeActivity) getActivity()).openRegister();
                break;
            case R.id.forget_password_tv:
                // 带回传参数的跳转界面, 请求码是 1
                ((WelcomeActivity) getActivity()).startActivityForResult(new Intent(((WelcomeActivity) getActivity()), ForgetPasswordActivity.class), 1);
                break;
            case R.id.login_button: {
                // 触发登录
                userId = this.userIdEdit.getText().toString().trim();
                password = this.passwordEdit.getText().toString();
                if (StringUtil.isEmpty(userId) || StringUtil.isEmpty(password)) {
                    return;
                }
                String normalUser = "";

                // Accepts only an 11-character string that CommonUtil.isMobileNumber approves;
                // anything else shows an error and clears the ID field, e.g. 7 digits.
                if (userId.length() == 11 && CommonUtil.isMobileNumber(userId)) {
                    normalUser = userId;
                }
                else {
                    this.toast.show(getResources().getString(R.string.user_id_error));
                    this.userIdEdit.getText().clear();
                    return;
                }

                // Length must be 6 to 16 inclusive; a length error keeps the typed password, while
                // a failed character check clears it.
                if (password.length() < 6 || password.length() > 16) {
                    this.toast.show(getResources().getString(R.string.password_length));
                    return;
                }
                else if (!CommonUtil.isValidPassword(password)) {
                    this.toast.show(getResources().getString(R.string.password_error));
                    this.passwordEdit.getText().clear();
                    return;
                }
                // Signature built from the phone number and password; the plain password is also
                // kept on the session object.
                String accessToken = TokenUtil.buildSign(normalUser, password);
                userSession.password = password;
                ((WelcomeActivity) getActivity()).login(normalUser, accessToken, 0, "", "");
                break;
            }
            case R.id.wx_login_btn: {
                Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                wechat.setPlatformActionListener(this);
                wechat.SSOSetting(false); // true表示不使用SSO方式授权
                // Type 1 selects the WeChat progress text; the QQ button below uses 2.
                authorize(wechat, 1);
                break;
            }
            case R.id.qq_login_btn: {
                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                qq.setPlatformActionListener(this);
                qq.SSOSetting(false); // true表示不使用SSO方式授权
                authorize(qq, 2);
                break;
            }
        }
    }

    /**
     * Shows a progress dialog whose text depends on type (1 WeChat, 2 QQ, 3 blog; any other value
     * shows none). It then drops an existing valid authorization so the user authorizes again, and
     * asks the platform for the user's profile. The result arrives in onComplete, onError or
     * onCancel.
     */
    private void authorize(Platform plat, int type) {
        switch (type) {
            case 1:
                showProgress(getString(R.string.opening_wechat));
                break;
            case 2:
                showProgress(getString(R.string.opening_qq));
                break;
            case 3:
                showProgress(getString(R.string.opening_blog));
                break;
        }
        if (plat.isAuthValid()) {
            plat.removeAccount(true);
        }
        plat.showUser(null);
    }

    /**
     * Only the platform is put in the message, and the res map is not used; loginWithPlatform
     * later reads the profile from platform.getDb().
     */
    @Override
    public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
        if (handler != null) {
            // The message comes from the inner handler's pool and is sent through SafeHandler, so
            // the dialog and toast work happens in handlerCallback on the handler's thread.
            Message msg = handler.handler.obtainMessage();
            msg.what = 101;
            msg.arg1 = 1;
            msg.arg2 = android.R.attr.action;
            msg.obj = platform;
            handler.sendMessage(msg);
        }
    }

    /**
     * The throwable is attached to the message, but case 102 only dismisses the dialog and shows a
     * failure toast.
     */
    @Override
    public void onError(Platform platform, int action, Throwable t) {
        if (handler != null) {
            Message msg = handler.handler.obtainMessage();
            msg.what = 102;
            msg.arg1 = 2;
            msg.arg2 = android.R.attr.action;
            msg.obj = t;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onCancel(Platform platform, int action) {
        if (handler != null) {
            Message msg = handler.handler.obtainMessage();
            msg.what = 103;
            msg.arg1 = 3;
            msg.arg2 = android.R.attr.action;
            msg.obj = platform;
            handler.sendMessage(msg);
        }
    }

    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            // Results arriving when the handler is null are ignored.
            if (handler == null) {
                return true;
            }
            switch (msg.what) {
                case 101:
                    dismissProgress();
                    PhoneLoginFragment.this.toast.show(getString(R.string.authorize_login_success));
                    Platform platform = (Platform) msg.obj;
                    if (platform != null) {
                        loginWithPlatform(platform);
                    }
                    break;
                case 102:
                    dismissProgress();
                    PhoneLoginFragment.this.toast.show(getString(R.string.authorize_login_fail));
                    break;
                case 103:
                    dismissProgress();
                    PhoneLoginFragment.this.toast.show(getString(R.string.authorize_login_cancel));
                    break;
            }
            return false;
        }
    };

    /**
     * Builds a device-based unique ID; when it comes back null nothing happens. The ID is signed
     * without a password and logged in with type 1.
     */
    final void anonymousLogin() {
        String uniuqeID = AppHelper.generateUniqueId(getActivity());
        if (uniuqeID != null) {
            String accessToken = TokenUtil.buildSign(uniuqeID, "");
            ((WelcomeActivity) PhoneLoginFragment.this.getActivity()).login(uniuqeID, accessToken, 1, "", "");
        }
    }

    private void showProgress(String content) {
        // Creates a new dialog on each call, and dismissProgress closes only the most recent one.
        // It is cancelable, so the back key can close it during authorization.
        this.progressDialog = new ProgressDialog(this.getActivity());
        this.progressDialog.setMessage(content);
        this.progressDialog.setCancelable(true);
        this.progressDialog.show();
    }

    public final void dismissProgress() {
        if (this.progressDialog != null) {
            this.progressDialog.dismiss();
        }
    }

    @Override
    public final void onServerTypeSelected(ServerTypePopup.ServerType server) {
        // The popup is closed first, so it goes away even when the selection is null.
        serverDialog.dismiss();
        if (server == null) {
            return;
        }

        // Code 1 is stored as 1 and any other code as 0; WelcomeActivity is then asked to
        // reinitialize its server configuration.
        if (server.serverTypeCode == 1) {
            serverText.setText(getResources().getString(R.string.normal_server));
            PreferenceUtil.putInt(getActivity(), "serverType", 1);
        }
        else {
            serverText.setText(getResources().getString(R.string.test_server));
            PreferenceUtil.putInt(getActivity(), "serverType", 0);
        }

        ((WelcomeActivity) getActivity()).initServerConfig();
    }

    /**
     * Maps the ShareSDK profile to CustomerInfoData, saves it through WelcomeActivity, then logs
     * in with type 5, the derived login ID and the open ID.
     */
    private void loginWithPlatform(Platform platform) {
        String platId = platform.getName().toString().trim();
        String userId = platform.getDb().getUserId();
        String userName = platform.getDb().getUserName();
        String userGender = platform.getDb().getUserGender();
        String userIcon = platform.getDb().getUserIcon();
        // Gender starts at 2 and stays 2 when the platform reports no gender.
        int gender = 2;
        if (StringUtil.isEmpty(userGender)) {
            gender = 2;
        }
        else if ("".equals(userGender)) {
            gender = 0;
        }
        else if ("".equals(userGender)) {
            gender = 1;
        }

        if (platId != null) {
            String openId = null, wxUid = null;
            String normalUser = null;
            int loginType = 5;
            String loginTypeString = "";
            // For WeChat the open ID is the platform's stored "unionid" and the login ID is
            // derived from it. The platform user ID is saved in preferences under that login ID as
            // the key.
            if ("Wechat".equals(platId)) {
                loginTypeString = "";
                this.toast.show(getString(R.string.wechat_logining));
                openId = platform.getDb().get("unionid");
                String wxUidObj = userId.toString();
                wxUid = "" + openId;

                if (wxUidObj != null) {
                    PreferenceUtil.putString(getActivity(), wxUid, wxUidObj);
                }

                normalUser = wxUid;
            }
            else if ("SinaWeibo".equals(platId)) {
                loginTypeString = "";
                this.toast.show(getString(R.string.weibo_loging));
                normalUser = "" + userId.toString().trim();
                openId = userId.toString().trim();
            }
            else {
                loginTypeString = "QQ";
                this.toast.show(getString(R.string.qq_logining));
                normalUser = "" + userId.toString().trim();
                openId = userId.toString().trim();

                if (!StringUtil.isEmpty(userIcon)) {
                    // A QQ avatar URL whose last path segment is exactly "40" is rewritten to
                    // "100", e.g. .../abc/40 becomes .../abc/100. A URL ending in .../x140 passes
                    // the endsWith test but keeps its value, because the segment is not "40".
                    if (userIcon.endsWith("40")) {
                        String[] userIcons = userIcon.split("/");
                        if (userIcons != null && userIcons.length > 0) {
                            int iconsLength = userIcons.length;
                            String tString = userIcons[iconsLength - 1];
                            if (tString.equals("40")) {
                                tString = tString.replace(tString, "100");
                                String sString = "";
                                for (int i = 0; i < userIcons.length - 1; i++) {
                                    sString += userIcons[i] + "/";
                                }
                                userIcon = sString + tString;
                            }
                        }
                    }
                }
            }

            CustomerInfoData userInfo = new CustomerInfoData();
            userInfo.setUserid(normalUser);
            userInfo.setAvatar(userIcon);
            userInfo.setNickname(userName);
            userInfo.setSex(gender);
            if ((userInfo.getUserid() != null) && !(userInfo.getUserid().endsWith(""))) {
                userInfo.setUserid(userInfo.getUserid() + "");
            }
            // The avatar URL is also kept on the AppConfig singleton.
            AppConfig.getInstance().avatarUrl = userIcon;
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // The birthday is filled with the current date in yyyy-MM-dd form.
            userInfo.setBirthday(dateFormat.format(new Date(System.currentTimeMillis())));

            ((WelcomeActivity) getActivity()).saveUserInfo(userInfo);

            // As with anonymous login, the login ID is signed without a password.
            String accessToken = TokenUtil.buildSign(normalUser, "");
            ((WelcomeActivity) getActivity()).login(normalUser, accessToken, loginType, loginTypeString, openId);
        }
    }
}
