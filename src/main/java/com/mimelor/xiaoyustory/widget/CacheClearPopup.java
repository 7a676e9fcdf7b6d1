/*
 * Full-screen popup that shows the cache-clear layout and exposes its progress image so a caller
 * can animate it; PopupDismissListener reads activityContext to show its toast after dismissing.
 */
package com.mimelor.xiaoyustory.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.mimelor.xiaoyustory.R;

public final class CacheClearPopup extends PopupWindow {

    private View rootView = null;

    public ImageView progressImage = null;
    
    /**
     * Package-private so PopupDismissListener in the same package can use it for the toast.
     */
    Context activityContext = null;

    public CacheClearPopup(Activity activity) {
        this.activityContext = activity;
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        rootView = layoutInflater.inflate(R.layout.popup_clear, null);
        
        this.setContentView(rootView);
        this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        this.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        this.update();
        
        // 准备动画
        this.setAnimationStyle(R.style.PopupAnimation1);
        
        final View clearIconView = rootView.findViewById(R.id.icon_clear);
        progressImage = (ImageView) rootView.findViewById(R.id.progress);
        // Lets the content lay out as if full screen, under the status bar area.
        rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

}
