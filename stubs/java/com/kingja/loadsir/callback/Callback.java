// Stand-in for LoadSir's Callback (not served): small working replacement written from the app's calls.
package com.kingja.loadsir.callback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One state page (loading, empty, error ...): a subclass names its layout in onCreateView.
 */
public abstract class Callback {

    protected abstract int onCreateView();

    /** Inflates a fresh copy of this state page for one wrapped view. */
    public final View inflate(Context context, ViewGroup parent) {
        return LayoutInflater.from(context).inflate(onCreateView(), parent, false);
    }

    public interface OnReloadListener {
        void onReload(View v);
    }
}
