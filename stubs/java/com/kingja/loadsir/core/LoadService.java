// Stand-in for LoadSir's LoadService (not served): small working replacement written from the app's calls.
package com.kingja.loadsir.core;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.kingja.loadsir.callback.Callback;

import java.util.HashMap;
import java.util.Map;

/**
 * Puts a FrameLayout in the target's place, holding the target (the content) and one view per
 * state page; one of them is visible at a time. A click on a state page calls the reload listener.
 */
public class LoadService {
    private final FrameLayout loadLayout;
    private final View content;
    private final Map<Class<? extends Callback>, View> stateViews = new HashMap<>();
    private Class<? extends Callback> current;

    LoadService(LoadSir loadSir, View target, final Callback.OnReloadListener listener) {
        Context context = target.getContext();
        content = target;
        loadLayout = new FrameLayout(context);
        ViewGroup parent = (ViewGroup) target.getParent();
        if (parent != null) {
            int index = parent.indexOfChild(target);
            ViewGroup.LayoutParams params = target.getLayoutParams();
            parent.removeView(target);
            parent.addView(loadLayout, index, params);
        }
        loadLayout.addView(target, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        for (Callback callback : loadSir.callbacks) {
            View view = callback.inflate(context, loadLayout);
            view.setVisibility(View.GONE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onReload(v);
                    }
                }
            });
            loadLayout.addView(view);
            stateViews.put(callback.getClass(), view);
        }
        if (loadSir.defaultCallback != null) {
            showCallback(loadSir.defaultCallback);
        }
    }

    public LoadService setCallBack(Class<? extends Callback> callback, Transport transport) {
        transport.order(loadLayout.getContext(), stateViews.get(callback));
        return this;
    }

    public void showCallback(Class<? extends Callback> callback) {
        current = callback;
        content.setVisibility(View.GONE);
        for (Map.Entry<Class<? extends Callback>, View> entry : stateViews.entrySet()) {
            entry.getValue().setVisibility(entry.getKey() == callback ? View.VISIBLE : View.GONE);
        }
    }

    /** Shows the content; getCurrentCallback is then null. */
    public void showSuccess() {
        current = null;
        for (View view : stateViews.values()) {
            view.setVisibility(View.GONE);
        }
        content.setVisibility(View.VISIBLE);
    }

    public Class<? extends Callback> getCurrentCallback() {
        return current;
    }

    public FrameLayout getLoadLayout() {
        return loadLayout;
    }
}
