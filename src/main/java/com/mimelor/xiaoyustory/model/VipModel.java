package com.mimelor.xiaoyustory.model;

import android.arch.lifecycle.MutableLiveData;

import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.codec.JsonParser;
import com.mimelor.xiaoyustory.datas.login.CustomerInfoData;
import com.mimelor.xiaoyustory.pay.PayOrderResult;

/**
 * VIP data for VipViewModel and VipActivity: the customer info, the unified order and the pay
 * order. A failed request or an unreadable reply publishes null.
 */
public class VipModel
{
    public final MutableLiveData<CustomerInfoData> customerInfo = new MutableLiveData<>();
    public final MutableLiveData<PayOrderResult> unifiedOrder = new MutableLiveData<>();
    public final MutableLiveData<PayOrderResult> payOrder = new MutableLiveData<>();

    /** Parses the reply into customerInfo. */
    public Listener<String> customerInfoListener()
    {
        return new Listener<String>()
        {
            @Override
            public void onSuccess(String data)
            {
                customerInfo.setValue(JsonParser.parseCustomerInfoData(data));
            }

            @Override
            public void onError(Throwable e)
            {
                customerInfo.setValue(null);
            }
        };
    }

    /** Parses the reply into target (unifiedOrder or payOrder). */
    public Listener<String> orderListener(final MutableLiveData<PayOrderResult> target)
    {
        return new Listener<String>()
        {
            @Override
            public void onSuccess(String data)
            {
                target.setValue(JsonParser.parsePayOrderResult(data));
            }

            @Override
            public void onError(Throwable e)
            {
                target.setValue(null);
            }
        };
    }
}
