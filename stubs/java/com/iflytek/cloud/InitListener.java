// Stand-in for iflytek speech (a service, not served): engine start-up result, 0 = ready.
package com.iflytek.cloud;

public interface InitListener {
    void onInit(int code);
}
