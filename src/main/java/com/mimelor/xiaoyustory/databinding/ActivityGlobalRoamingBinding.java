/*
 * Looks up the back icon, list and side bar of activity_global_roaming once in the constructor and
 * exposes them as final fields. Screens then use them without further findViewById calls.
 */
package com.mimelor.xiaoyustory.databinding;

import android.databinding.ViewDataBinding;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.widget.SideBar;

/**
 * Binding of activity_global_roaming, written by hand: its views by id.
 */
public class ActivityGlobalRoamingBinding extends ViewDataBinding {
    public final ImageView ivBack;
    public final RecyclerView recyclerView;
    public final SideBar sideBar;

    public ActivityGlobalRoamingBinding(View root) {
        super(root);
        // Each cast assumes the view with that id has that type; a mismatch throws
        // ClassCastException when the binding is built.
        ivBack = (ImageView) root.findViewById(R.id.iv_back);
        recyclerView = (RecyclerView) root.findViewById(R.id.recycler_view);
        sideBar = (SideBar) root.findViewById(R.id.side_bar);
    }
}
