package com.mimelor.xiaoyustory.model;

import android.arch.lifecycle.MutableLiveData;

import com.mimelor.xiaoyustory.datas.register.VerificationCodeDatas;

/**
 * Binding results for BindingActivity: the reply to a bind or change request (null on failure).
 */
public class BindingState
{
    public MutableLiveData<VerificationCodeDatas> verificationCodeLiveData = new MutableLiveData<>();
}
