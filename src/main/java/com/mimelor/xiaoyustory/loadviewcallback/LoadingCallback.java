/*
 * Gives LoadSir the loading-state page by returning only a layout id; no other Callback method is
 * overridden.
 */
package com.mimelor.xiaoyustory.loadviewcallback;

import com.kingja.loadsir.callback.Callback;
import com.mimelor.xiaoyustory.R;

/**
 * LoadSir state page shown from layout_loading_callback.
 */
public class LoadingCallback extends Callback {

    @Override
    protected int onCreateView() {
        return R.layout.layout_loading_callback;
    }
}
