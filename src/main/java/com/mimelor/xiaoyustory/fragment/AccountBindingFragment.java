/*
 * Shows the current user's phone, WeChat and QQ bindings and routes a tap on the phone row to the
 * next step in BindingActivity. The rows are filled from AppConfig's customerInfo when views are
 * built and again each time the fragment is shown, so a change made in a later step appears on
 * return. The click first stores viewModel.isChange, which the later steps share through the
 * activity, and then picks the password or the phone fragment.
 */
package com.mimelor.xiaoyustory.fragment;

import android.view.View;
import android.widget.TextView;

import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.activity.BindingActivity;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.datas.login.CustomerInfoData;

/**
 * 账号绑定首页：显示已绑定的手机号、微信和QQ；点击手机号，已绑定时先验证密码再修改，未绑定时直接绑定
 */
public class AccountBindingFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "AccountBindingFragment";
    private TextView phoneText = null;
    private TextView wechatText = null;
    private TextView qqText = null;

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_account_binding;
    }

    @Override
    protected final void initViews() {
        super.initViews();
        phoneText = (TextView) rootView.findViewById(R.id.tv_phone_binding);
        wechatText = (TextView) rootView.findViewById(R.id.tv_wechat_binding);
        qqText = (TextView) rootView.findViewById(R.id.tv_qq_binding);
        // Must run after the three lookups above, since it writes to those TextViews.
        refreshBindingInfo();
    }

    @Override
    protected final void initListeners() {
        super.initListeners();
        // Only the phone row gets a listener; the WeChat and QQ rows are display-only here.
        rootView.findViewById(R.id.rl_phone_binding).setOnClickListener(this);
    }

    @Override
    protected void onShown() {
        refreshBindingInfo();
    }

    /**
     * 按当前用户信息刷新绑定的账号
     */
    public final void refreshBindingInfo() {
        CustomerInfoData customerInfo = AppConfig.getInstance().customerInfo;
        if (customerInfo == null) {
            // With no user info the texts keep their earlier or layout values rather than being
            // cleared.
            return;
        }
        phoneText.setText(customerInfo.getMobileUserId());
        wechatText.setText(customerInfo.getWechatNickname());
        qqText.setText(customerInfo.getQqNickname());
    }

    @Override
    public void onClick(View v) {
        CustomerInfoData customerInfo = AppConfig.getInstance().customerInfo;
        // The cast assumes the fragment is hosted by BindingActivity; any other host throws
        // ClassCastException.
        BindingActivity activity = (BindingActivity) getActivity();
        // A null customerInfo or an empty mobile id counts as not bound: isChange is false and the
        // flow skips the password check.
        activity.viewModel.isChange = customerInfo != null && !StringUtil.isEmpty(customerInfo.getMobileUserId());
        if (activity.viewModel.isChange) {
            activity.showFragment(PasswordBindingFragment.TAG);
        } else {
            activity.showFragment(PhoneBindingFragment.TAG);
        }
    }
}
