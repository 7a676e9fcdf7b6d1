/*
 * Gives LoadSir the error-state page by returning only a layout id; no other Callback method is
 * overridden.
 */
package com.mimelor.xiaoyustory.loadviewcallback;

import com.kingja.loadsir.callback.Callback;
import com.mimelor.xiaoyustory.R;

/**
 * LoadSir state page shown from layout_error_callback.
 */
public class ErrorCallback extends Callback {

    @Override
    protected int onCreateView() {
        return R.layout.layout_error_callback;
    }
}
