/*
 * Runs the login screen: social-platform login, phone login, registration, anonymous login and a
 * server selector. Social login uses ShareSDK. authorize shows a progress dialog and starts the
 * platform request, and the PlatformActionListener callbacks post 101, 102 or 103 to a
 * SafeHandler. The handler dismisses the dialog, shows a toast, and on success builds a
 * CustomerInfoData that WelcomeActivity saves before logging in. Anonymous login first asks for
 * READ_PHONE_STATE at runtime on Android M and later. Several handlers cast getActivity() to
 * WelcomeActivity, so the fragment must be hosted there.
 */
package com.mimelor.xiaoyustory.fragment;

import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.wechat.friends.Wechat;

import com.common.commontool.permisssion.PermissionActivity;
import com.common.commontool.permisssion.PermissionDialog;
import com.common.commontool.permisssion.PermissionRequest;
import com.common.commontool.permisssion.PermissionResultCallback;
import com.common.commontool.permisssion.RationaleHandler;
import com.common.commontool.util.DensityUtils;
import com.common.commontool.util.PreferenceUtil;
import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.WelcomeActivity;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.datas.login.CustomerInfoData;
import com.mimelor.xiaoyustory.util.AppHelper;
import com.mimelor.xiaoyustory.util.TokenUtil;
import com.mimelor.xiaoyustory.widget.ServerTypePopup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class LoginFragment extends BaseFragment implements View.OnClickListener
        , PlatformActionListener, ApkConfig, ServerTypePopup.ServerTypeListener {
    private ImageView wxLoginButton = null;
    private ImageView qqLoginButton = null;
    private ImageView phoneLoginButton = null;
    private LinearLayout loginLayout = null;
    private Button registerButton = null;
    private TextView anonymousLoginText = null;
    private ProgressDialog progressDialog = null;
    /**
     * Must be set before initViews runs. When true, the back image shows, the anonymous-login text
     * hides, and the login layout moves below the register button with a 50 dp top margin.
     */
    public boolean showBackButton = false;
    public static final String LOGIN_TAG = "LoginFragment";
    /**
     * Created in loadData. The platform callbacks post nothing while it is null, and the handler
     * drops messages that arrive after it becomes null.
     */
    private SafeHandler dispatcher = null;
    //登录页面选择serverText
    private TextView serverText = null;
    private ServerTypePopup serverPopup = null;
    private ImageView loginBackImage = null;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // serverText is looked up in initViews, so that must have run before this method.
        super.onActivityCreated(savedInstanceState);

        // 登录页面选择服务器的地址
        serverText.setVisibility(View.GONE);
        // Type 1 is written just before it is read, so the read returns 1 and the normal-server
        // label is set.
        PreferenceUtil.putInt(getActivity(), "serverType", 1);
        int type = PreferenceUtil.getInt(getActivity(), "serverType", 1);
        if (type == 1) {
            serverText.setText(getResources().getString(R.string.normal_server));
        } else {
            serverText.setText(getResources().getString(R.string.test_server));
        }
        // The popup is created once, and selections come back through onServerTypeSelected.
        if (serverPopup == null) {
            serverPopup = new ServerTypePopup(getActivity());
            serverPopup.listener = this;
        }
    }

    @Override
    protected final void initViews() {
        super.initViews();
        loginBackImage = (ImageView) rootView.findViewById(R.id.login_back_img);
        // 登录页面选择服务器的地址
        serverText = (TextView) rootView.findViewById(R.id.server_text);
        wxLoginButton = (ImageView) rootView.findViewById(R.id.wx_login_btn);
        qqLoginButton = (ImageView) rootView.findViewById(R.id.qq_login_btn);
        phoneLoginButton = (ImageView) rootView.findViewById(R.id.phone_login_btn);
        registerButton = (Button) rootView.findViewById(R.id.register_btn);
        anonymousLoginText = (TextView) rootView.findViewById(R.id.anonymous_login_tv);
        loginLayout = (LinearLayout) rootView.findViewById(R.id.login_layout);

        if (showBackButton) {
            loginBackImage.setVisibility(View.VISIBLE);
            anonymousLoginText.setVisibility(View.GONE);
            // The cast requires the login layout's parent to be a RelativeLayout; its existing
            // params object is changed in place.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) loginLayout.getLayoutParams
                    ();
            layoutParams.addRule(RelativeLayout.BELOW, R.id.register_btn);
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            layoutParams.topMargin = DensityUtils.dp2px(getActivity(), 50);
        } else {
            loginBackImage.setVisibility(View.GONE);
        }
    }

    @Override
    protected final void initListeners() {
        super.initListeners();
        loginBackImage.setOnClickListener(this);
        // 登录页面选择服务器的地址
        serverText.setOnClickListener(this);
        wxLoginButton.setOnClickListener(this);
        qqLoginButton.setOnClickListener(this);
        phoneLoginButton.setOnClickListener(this);
        registerButton.setOnClickListener(this);
        anonymousLoginText.setOnClickListener(this);
    }


    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_login_way;
    }

    @Override
    protected final void loadData() {
        super.loadData();
        dispatcher = new SafeHandler(handlerCallback);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_back_img:
                ((WelcomeActivity) getActivity()).finish();
                break;

            case R.id.wx_login_btn:
                // 微信登录
                Platform wechat = ShareSDK.getPlatform(Wechat.NAME);
                // This fragment receives the platform's result callbacks; authorize code 1 picks
                // the matching progress text.
                wechat.setPlatformActionListener(this);
                wechat.SSOSetting(false);
                authorize(wechat, 1);
                break;

            case R.id.qq_login_btn:
                // qq登录
                Platform qq = ShareSDK.getPlatform(QQ.NAME);
                qq.setPlatformActionListener(this);
                qq.SSOSetting(false);
                authorize(qq, 2);
                break;

            case R.id.phone_login_btn: {
                // 手机号登录
                WelcomeActivity activity = (WelcomeActivity) getActivity();
                // The lookup always uses the phone-login tag. If no fragment exists yet, a
                // PhoneLoginFragment is added and the current one hidden. If it exists and is not
                // current, the current one is hidden and it is shown. If it is already current,
                // the method returns before currentFragment is updated.
                String tag = PhoneLoginFragment.requestTag;
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
                if (fragment == null) {
                    if (LoginFragment.LOGIN_TAG.equals(tag)) {
                        fragment = new LoginFragment();
                        ((LoginFragment) fragment).showBackButton = activity.isExitToLogin;
                    } else if (PhoneLoginFragment.requestTag.equals(tag)) {
                        fragment = new PhoneLoginFragment();
                    }
                    transaction.hide(activity.currentFragment).add(R.id.welcome_fragment_content, fragment, tag);
                    transaction.commit();
                } else {
                    if (fragment == activity.currentFragment) {
                        return;
                    }
                    transaction.hide(activity.currentFragment).show(fragment);
                    transaction.commit();
                }
                activity.currentFragment = fragment;
                break;
            }

            case R.id.register_btn:
                // 注册
                ((WelcomeActivity) getActivity()).openRegister();
                break;

            case R.id.anonymous_login_tv:
                // 匿名登录，需要读取手机状态权限
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PermissionRequest permissionRequest = PermissionRequest.create(getActivity());
                    permissionRequest.rationaleHandler = new LoginPermissionRequestListener(this);
                    permissionRequest.addPermissions("android.permission.READ_PHONE_STATE")
                            .request(new LoginPermissionListener(this));
                } else {
                    startAnonymousLogin();
                }
                break;

            case R.id.server_text:
                // 选择服务器
                if (serverPopup.isShowing()) {
                    serverPopup.hideIfShowing();
                    break;
                }
                serverPopup.toggle(serverText, serverText.getWidth() + serverText.getWidth() / 2);
                break;
        }
    }

    /**
     * Uses a device-derived id from AppHelper and does nothing if that id is null. The session
     * value is signed from the id by TokenUtil, and login is called with type 1 and empty extra
     * fields.
     */
    final void startAnonymousLogin() {
        String uniqueId = AppHelper.generateUniqueId(getActivity());
        if (uniqueId != null) {
            String sessionId = TokenUtil.buildSign(uniqueId, "");
            ((WelcomeActivity) getActivity()).login(uniqueId, sessionId, 1, "", "");
        }
    }

    /**
     * 显示加载框
     *
     * @param loadMessage 加载的显示信息
     */
    private void showProgress(String loadMessage) {
        // Each call creates a new dialog and replaces the stored reference. The user can cancel it
        // with the back key.
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(loadMessage);
        progressDialog.setCancelable(true);
        progressDialog.show();
    }

    /**
     * 取消加载框
     */
    public final void dismissProgress() {
        // Dismisses only the dialog created most recently.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }


    private void authorize(Platform plat, int loadMessage) {
        // Codes 1, 2 and 3 choose the progress text; any other code shows no dialog.
        switch (loadMessage) {
            case 1:
                // 微信
                showProgress(getString(R.string.opening_wechat));
                break;

            case 2:
                // QQ
                showProgress(getString(R.string.opening_qq));
                break;

            case 3:
                // 微博
                showProgress(getString(R.string.opening_blog));
                break;

        }
        // A still-valid authorization is removed first so that the user has to authorize again.
        // showUser(null) starts the request whose outcome arrives in onComplete, onError or
        // onCancel.
        if (plat.isAuthValid()) {
            plat.removeAccount(true);
        }
        plat.showUser(null);
    }

    @Override
    public void onComplete(Platform platform, int i, HashMap<String, Object> hashMap) {
        // Success posts 101 with the platform. The handler reads only what and obj, so arg1 and
        // arg2 go unused.
        if (dispatcher != null) {
            Message msg = dispatcher.handler.obtainMessage();
            msg.what = 101;
            msg.arg1 = 1;
            msg.arg2 = android.R.attr.action;
            msg.obj = platform;
            dispatcher.sendMessage(msg);
        }
    }

    @Override
    public void onError(Platform platform, int i, Throwable throwable) {
        // Failure posts 102 carrying the throwable. The handler only shows a toast and never reads
        // it.
        if (dispatcher != null) {
            Message msg = dispatcher.handler.obtainMessage();
            msg.what = 102;
            msg.arg1 = 2;
            msg.arg2 = android.R.attr.action;
            msg.obj = throwable;
            dispatcher.sendMessage(msg);
        }
    }

    @Override
    public void onCancel(Platform platform, int i) {
        // Cancellation posts 103. The handler dismisses the dialog and shows a toast.
        if (dispatcher != null) {
            Message msg = dispatcher.handler.obtainMessage();
            msg.what = 103;
            msg.arg1 = 3;
            msg.arg2 = android.R.attr.action;
            msg.obj = platform;
            dispatcher.sendMessage(msg);
        }
    }

    private Handler.Callback handlerCallback = new Handler.Callback() {
        @Override
        public final boolean handleMessage(Message msg) {
            // Results that arrive after dispatcher has been cleared are dropped without touching
            // the UI.
            if (dispatcher == null) {
                return true;
            }

            switch (msg.what) {
                case 101:
                    // 授权成功
                    dismissProgress();
                    toast.show(getString(R.string.authorize_login_success));
                    // A null platform skips the login; the success toast has already been shown.
                    Platform platform = (Platform) msg.obj;
                    if (platform != null) {
                        loginWithPlatform(platform);
                    }
                    break;

                case 102:
                    // 授权失败
                    dismissProgress();
                    toast.show(getString(R.string.authorize_login_fail));
                    break;

                case 103:
                    // 授权取消
                    dismissProgress();
                    toast.show(getString(R.string.authorize_login_cancel));
                    break;
            }

            return false;
        }
    };

    @Override
    public final void onServerTypeSelected(ServerTypePopup.ServerType serverModel) {
        // A null selection only closes the popup. Code 1 stores 1 and sets the normal label, any
        // other code stores 0 and sets the test label, and the activity then rebuilds its server
        // config.
        serverPopup.dismiss();
        if (serverModel == null) {
            return;
        }

        if (serverModel.serverTypeCode == 1) {
            serverText.setText(getResources().getString(R.string.normal_server));
            PreferenceUtil.putInt(getActivity(), "serverType", 1);
        } else {
            serverText.setText(getResources().getString(R.string.test_server));
            PreferenceUtil.putInt(getActivity(), "serverType", 0);
        }
        ((WelcomeActivity) getActivity()).initServerConfig();
    }


    private void loginWithPlatform(Platform platform) {
        // Reads the profile from the platform's local store, and accountId keeps the raw user id.
        // sex starts at 2, and loginType stays empty except on the last branch.
        String name = platform.getName().toString().trim();
        String userId = platform.getDb().getUserId();
        String nickname = platform.getDb().getUserName();
        String iconUrl = platform.getDb().getUserIcon();
        String userGender = platform.getDb().getUserGender();
        String accountId = userId.toString().trim();
        int sex = 2;
        String loginType = "";
        if (!StringUtil.isEmpty(userGender)) {
            if ("".equals(userGender)) {
                sex = 0;
            } else if ("".equals(userGender)) {
                sex = 1;
            }
        }
        String loginid = "";
        if (name != null) {
            // In the "Wechat" branch, the "unionid" field becomes loginid, and the user id is
            // stored in preferences under that loginid as the key.
            if ("Wechat".equals(name)) {
                toast.show(getString(R.string.wechat_logining));
                String accesstoken = platform.getDb().get("unionid");
                String openid = userId.toString();
                loginid += accesstoken;
                if (openid != null) {
                    PreferenceUtil.putString(getActivity(), loginid, openid);
                }
            } else if ("SinaWeibo".equals(name)) {
                loginid += userId.toString().trim();
                toast.show(getString(R.string.weibo_loging));
            } else {
                toast.show(getString(R.string.qq_logining));
                loginid += userId.toString().trim();
                loginType = "QQ";
                if (!StringUtil.isEmpty(iconUrl)) {
                    // An avatar URL whose last path segment is exactly "40" is rebuilt with "100"
                    // in its place, for example "a/b/40" becomes "a/b/100". Other URLs are kept as
                    // they are.
                    if (iconUrl.endsWith("40")) {
                        String[] iconUrls = iconUrl.split("/");
                        if (iconUrls != null && iconUrls.length > 0) {
                            String iconStr = iconUrls[iconUrls.length - 1];
                            if (iconStr.equals("40")) {
                                String imagePath = "";
                                String noUseString = iconStr.replace(iconStr, "100");
                                for (int i = 0; i < iconUrls.length - 1; i++) {
                                    imagePath += iconUrls[i];
                                    imagePath += "/";
                                }
                                imagePath += noUseString;
                                iconUrl = imagePath;
                            }
                        }
                    }
                }
            }
            CustomerInfoData customerInfo = new CustomerInfoData();
            customerInfo.setUserid(loginid);
            customerInfo.setAvatar(iconUrl);
            customerInfo.setNickname(nickname);
            customerInfo.setSex(sex);
            if (customerInfo.getUserid() == null || customerInfo.getUserid().endsWith("")) {

            } else {
                customerInfo.setUserid(customerInfo.getUserid() + "");
            }
            AppConfig.getInstance().avatarUrl = iconUrl;
            // The birthday field is filled with today's date in yyyy-MM-dd form.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            Date date = new Date(System.currentTimeMillis());
            String birthday = simpleDateFormat.format(date);
            customerInfo.setBirthday(birthday);
            ((WelcomeActivity) getActivity()).saveUserInfo(customerInfo);
            // The profile is saved before login is called with type 5, loginType and accountId.
            // The access token is signed from loginid.
            String accessToken = TokenUtil.buildSign(loginid, "");
            ((WelcomeActivity) getActivity()).login(loginid, accessToken, 5, loginType, accountId);
        }
    }

    static final class LoginPermissionRequestListener implements RationaleHandler {
        final LoginFragment fragment;

        LoginPermissionRequestListener(LoginFragment fragment) {
            this.fragment = fragment;
        }
        @Override
        public void showRationale(final PermissionActivity activity) {
            // The dialog opens with focus on the "yes" choice. Cancelling it reports denial, which
            // ends the request.
            final PermissionDialog dialog = new PermissionDialog(activity);
            dialog.setFocus(PermissionDialog.FOCUS_DIR.FOCUS_YES);
            dialog.show();
            dialog.cancelCallback = new PermissionDialog.CancelCallback() {
                @Override
                public void onCancel() {
                    activity.notifyDenied();
                }
            };
        }
    }

    static final class LoginPermissionListener implements PermissionResultCallback {
        final LoginFragment fragment;

        LoginPermissionListener(LoginFragment fragment) {
            this.fragment = fragment;
        }
        @Override
        public void onSuccess() {
            // A granted permission starts the anonymous login; a refusal is ignored.
            fragment.startAnonymousLogin();
        }
        @Override
        public void onFailure() {
        }
    }
}
