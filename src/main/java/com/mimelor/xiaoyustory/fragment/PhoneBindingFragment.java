/*
 * Last binding step: collects a country code, a phone number and a verification code and hands
 * them to BindingActivity's BindingViewModel. One click handler serves three views: the country
 * code opens GlobalRoamingActivity for a result, the code button requests a verification code, and
 * the bind button submits all three values.
 */
package com.mimelor.xiaoyustory.fragment;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.common.commontool.util.StringUtil;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.activity.BindingActivity;
import com.mimelor.xiaoyustory.activity.GlobalRoamingActivity;
import com.mimelor.xiaoyustory.viewmodel.activity.BindingViewModel;

/**
 * 绑定或修改手机号：区号、手机号、验证码；结果由BindingActivity观察bindingState处理
 */
public class PhoneBindingFragment extends BaseFragment implements View.OnClickListener {
    public static final String TAG = "PhoneBindingFragment";
    private TextView countryCodeText = null;
    private EditText phoneEdit = null;
    private EditText codeEdit = null;
    /**
     * 86 until the picker returns another code; it is kept across clicks, so both the code request
     * and the bind use the same value.
     */
    private int countryCode = 86;

    @Override
    protected final int getLayoutId() {
        return R.layout.fragment_phone_binding;
    }

    @Override
    protected final void initViews() {
        super.initViews();
        countryCodeText = (TextView) rootView.findViewById(R.id.tv_country_code);
        phoneEdit = (EditText) rootView.findViewById(R.id.et_binding_phone);
        codeEdit = (EditText) rootView.findViewById(R.id.et_binding_code);
    }

    @Override
    protected final void initListeners() {
        super.initListeners();
        countryCodeText.setOnClickListener(this);
        rootView.findViewById(R.id.btn_binding_code).setOnClickListener(this);
        rootView.findViewById(R.id.btn_binding_phone).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Opens the picker with request code 1000; onActivityResult tests the result code, not the
        // request code, against 1000, so the picker must finish with resultCode 1000.
        if (v.getId() == R.id.tv_country_code) {
            // 选择国家和地区区号
            startActivityForResult(new Intent(getActivity(), GlobalRoamingActivity.class), 1000);
            return;
        }
        // Trimmed, so surrounding spaces don't count; the check comes before both buttons, so no
        // code is requested for an empty number.
        String phone = phoneEdit.getText().toString().trim();
        if (StringUtil.isEmpty(phone)) {
            toast.show(R.string.input_telephone_number);
            return;
        }
        BindingViewModel viewModel = ((BindingActivity) getActivity()).viewModel;
        if (v.getId() == R.id.btn_binding_code) {
            viewModel.sendVerificationCode(phone, countryCode);
            return;
        }
        String code = codeEdit.getText().toString().trim();
        if (StringUtil.isEmpty(code)) {
            toast.show(R.string.input_verification_code);
            return;
        }
        // Reached only after both the phone and the code have passed their empty checks.
        viewModel.bindPhone(phone, code, countryCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 1000 && data != null) {
            // Read under "gloabalRoaming"; if that extra is missing, the current code is kept, for
            // example 86 stays 86.
            countryCode = data.getIntExtra("gloabalRoaming", countryCode);
            // Shown with a leading plus, for example 852 becomes "+852".
            countryCodeText.setText("+" + countryCode);
        }
    }
}
