/*
 * Drives phone binding. sendVerificationCode requests a code and reports the outcome as a toast.
 * bindPhone submits phone, code and country code, then publishes the parsed reply for the screen
 * to observe. logout leaves the account. Host and port come from AppConfig; the usertoken slot is
 * filled by CommonUtil.formatWithConfig.
 */
package com.mimelor.xiaoyustory.viewmodel.activity;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;

import com.common.commontool.util.StringUtil;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.datas.login.BindingAccountInfoData;
import com.mimelor.xiaoyustory.datas.register.VerificationCodeDatas;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.model.BindingState;
import com.mimelor.xiaoyustory.service.EPGHeartService;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.viewmodel.BaseViewModel;

/**
 * Binds or changes the account's phone number. The bind reply goes to
 * bindingState.verificationCodeLiveData (result 0 bound, 3/6 already bound, 4 wrong code).
 */
public class BindingViewModel extends BaseViewModel<BindingState>
{
    /**
     * Field initialisers run after super() returns, and the superclass constructor has already
     * built model through initModel, so bindingState gets the real BindingState instead of null.
     */
    public BindingState bindingState = model;

    /** true when an already bound phone number is being changed */
    public boolean isChange = false;

    /** 绑定成功的账号信息 */
    public BindingAccountInfoData bindingInfo = new BindingAccountInfoData();

    public BindingViewModel(@NonNull Application application)
    {
        super(application);
    }

    /**
     * 发送验证码
     */
    public final void sendVerificationCode(String phone, int countryCode)
    {
        AppConfig config = AppConfig.getInstance();
        String url = String.format("http://%1$s:%2$s/aaa/iot/customer/sendVerificationCode?mobile=%3$s&countryCode=%4$d&code_type=3&iot_client_id=payCleint_xy&type=AndroidMobile",
                config.host, config.port, phone, countryCode);
        new HttpRequest.Builder().url(url).build().get(String.class, new Listener<String>()
        {
            @Override
            public void onSuccess(String data)
            {
                VerificationCodeDatas result = JsonParser.parseVerificationCodeData(data);
                // Here only result 1 counts as sent; a reply that cannot be parsed (null) or any
                // other result shows the failure text.
                showToast(result != null && result.getResult() == 1 ? R.string.send_messages_success : R.string.get_verification_code_failed);
            }

            @Override
            public void onError(Throwable e)
            {
                showToast(R.string.get_verification_code_failed);
            }
        });
    }

    /**
     * 绑定手机号
     */
    public final void bindPhone(final String phone, String code, int countryCode)
    {
        AppConfig config = AppConfig.getInstance();
        // The literal "%s" given as the sixth argument comes out of String.format as a fresh %s in
        // the usertoken slot, which formatWithConfig then fills.
        String url = CommonUtil.formatWithConfig(String.format("http://%1$s:%2$s/aaa/customer/bindMobile?mobile=%3$s&verificationCode=%4$s&countryCode=%5$d&usertoken=%6$s&type=AndroidMobile",
                config.host, config.port, phone, code, countryCode, "%s"));
        new HttpRequest.Builder().url(url).build().get(String.class, new Listener<String>()
        {
            @Override
            public void onSuccess(String data)
            {
                VerificationCodeDatas result = JsonParser.parseVerificationCodeData(data);
                // Binding succeeds on result 0, unlike the 1 used when sending a code; only then
                // is the phone stored in bindingInfo, before observers see the reply.
                if (result != null && result.getResult() == 0)
                {
                    bindingInfo.setMobileUserId(phone);
                }
                // The whole reply is published, so the observer can tell the other result codes
                // apart; setValue must run on the main thread.
                bindingState.verificationCodeLiveData.setValue(result);
            }

            @Override
            public void onError(Throwable e)
            {
                // A network failure publishes null, the same value as a reply that cannot be
                // parsed.
                bindingState.verificationCodeLiveData.setValue(null);
            }
        });
    }

    /**
     * 退出登录: tells the server, stops the heartbeat and resets the login way to guest.
     */
    public final void logout()
    {
        String epgOfflineUrl = new IndexDB(context).getValue("EPGOfflineUrl");
        // With no stored offline URL the server call is skipped, but the service stop and the
        // preference reset below still run.
        if (!StringUtil.isEmpty(epgOfflineUrl))
        {
            // The empty listener makes the call fire-and-forget: logout neither waits for the
            // reply nor checks it.
            new HttpRequest.Builder().url(CommonUtil.formatWithConfig(CommonUtil.appendParam(epgOfflineUrl, "usertoken=%1$s&type=AndroidMobile")))
                    .build().get(String.class, new Listener<String>() {});
        }
        context.stopService(new Intent(context, EPGHeartService.class));
        // commit writes to disk before returning, unlike apply; login_way 1 stands for the guest
        // login.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("login_way", 1).putBoolean("isFirstLogin", true).commit();
    }
}
