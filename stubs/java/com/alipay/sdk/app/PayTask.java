// Stand-in for Alipay's PayTask (billing, not served): the payment is never made, so payV2 always
// answers "6001" (user cancelled). Only tests may change that answer (resultStatus is package-private).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    /** Tests only: the status payV2 answers. */
    static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("result", "");
        result.put("memo", "cancelled");
        return result;
    }
}
