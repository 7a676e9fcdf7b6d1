/*
 * Inflates one item layout and caches its child views by id. Each view is looked up in the tree
 * only once per holder, and later lookups come from the cache. The holder stores itself as the tag
 * of the inflated view, so a recycled row view leads back to its holder and that cache.
 */
package com.mimelor.xiaoyustory.adapter;

import android.content.Context;
import android.support.annotation.IdRes;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mimelor.xiaoyustory.R;

/**
 * @Description: 通用的ViewHolder简化adapter中的holder写法
 */

public final class ViewHolder {
    private Context context = null;
    View itemView = null;
    private SparseArray<View> views = null;

    public ViewHolder(Context ctx, ViewGroup parent, int layoutId) {
        context = ctx;
        views = new SparseArray<View>();
        // attachToRoot is false: the parent only supplies layout parameters, and the list adds the
        // view itself.
        itemView = LayoutInflater.from(ctx).inflate(layoutId, parent, false);
        itemView.setTag(this);
    }

    /**
     * The cast to T is unchecked. Asking for the wrong view type fails with a ClassCastException
     * at the caller, not here.
     */
    @SuppressWarnings("unchecked")
    public final <T extends View> T findView(@IdRes int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (T) view;
    }

    /**
     * This returns the holder itself, so calls can be chained.
     */
    public final ViewHolder setNewVerVisibility(int visibility) {
        findView(R.id.iv_new_ver).setVisibility(visibility);
        return this;
    }
}
