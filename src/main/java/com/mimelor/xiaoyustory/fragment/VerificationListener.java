/*
 * Maps the exchange reply onto ConvertFragment's result layout. A result of 1 shows state 4, which
 * also notifies the listener. Any other result or a request error shows state 5.
 */
package com.mimelor.xiaoyustory.fragment;

import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.datas.register.VerificationCodeDatas;

final class VerificationListener extends Listener {
    final ConvertFragment fragment;

    VerificationListener(ConvertFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess(Object result) {
        VerificationCodeDatas datas = (VerificationCodeDatas) result;
        super.onSuccess(datas);
        // Only 1 counts as success, and every other value shows the failure layout.
        if (datas.getResult() == 1) {
            fragment.showState(4);
        } else {
            fragment.showState(5);
        }
    }

    @Override
    public final void onError(Throwable throwable) {
        super.onError(throwable);
        fragment.showState(5);
    }
}
