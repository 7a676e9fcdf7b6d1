/*
 * Wraps the activity_binding root and exposes the title bar's title text and back icon as typed
 * fields. The constructor finds title_layout under the root, and TitleLayout looks up both
 * children inside that sub-view only.
 */
package com.mimelor.xiaoyustory.databinding;

import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.mimelor.xiaoyustory.R;

/**
 * Binding of activity_binding, written by hand: the title bar's views.
 */
public class ActivityBindingBinding extends ViewDataBinding {
    public final TitleLayout titleLayout;

    public ActivityBindingBinding(View root) {
        super(root);
        // The root must contain title_layout, because TitleLayout calls findViewById on the view
        // returned here.
        titleLayout = new TitleLayout(root.findViewById(R.id.title_layout));
    }

    /** Views of title_layout. */
    public static class TitleLayout {
        public final TextView tvTitle;
        public final ImageView ivBack;

        TitleLayout(View view) {
            tvTitle = (TextView) view.findViewById(R.id.tv_title);
            ivBack = (ImageView) view.findViewById(R.id.iv_back);
        }
    }
}
