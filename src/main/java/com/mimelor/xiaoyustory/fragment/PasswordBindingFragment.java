/*
 * Step that checks the typed password before the bound phone may change, and only on a match moves
 * BindingActivity on to PhoneBindingFragment.
 */
package com.mimelor.xiaoyustory.fragment;

import android.view.View;
import android.widget.EditText;

import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.activity.BindingActivity;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.util.TokenUtil;

/**
 * 修改手机号前验证登录密码
 */
public class PasswordBindingFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "PasswordBindingFragment";
    private EditText passwordEdit = null;

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_password_binding;
    }

    @Override
    protected final void initViews() {
        super.initViews();
        passwordEdit = (EditText) rootView.findViewById(R.id.et_binding_password);
    }

    @Override
    protected final void initListeners() {
        super.initListeners();
        rootView.findViewById(R.id.btn_check_password).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        String password = passwordEdit.getText().toString();
        // Empty input is rejected first, so buildSign never receives an empty password.
        if (StringUtil.isEmpty(password)) {
            toast.show(R.string.empty_password);
            return;
        }
        // 与登录时发送的密码签名比较
        AppConfig config = AppConfig.getInstance();
        // A match means buildSign of userId and the typed text equals config.password; the text is
        // not trimmed, so any extra space gives password_error.
        if (!TokenUtil.buildSign(config.userId, password).equals(config.password)) {
            toast.show(R.string.password_error);
            return;
        }
        // Cleared before leaving, so the password is not left in the field if the user comes back
        // to this step.
        passwordEdit.getText().clear();
        ((BindingActivity) getActivity()).showFragment(PhoneBindingFragment.TAG);
    }
}
