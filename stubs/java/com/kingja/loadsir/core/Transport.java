// Stand-in for LoadSir's Transport (not served): small working replacement written from the app's calls.
package com.kingja.loadsir.core;

import android.content.Context;
import android.view.View;

/** Adjusts the view of one state page of one LoadService. */
public interface Transport {
    void order(Context context, View view);
}
