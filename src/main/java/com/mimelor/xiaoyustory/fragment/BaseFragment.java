/*
 * Gives subclasses a fixed lifecycle order. onCreateView inflates getLayoutId, obtains the shared
 * toast, and then calls initViews and then initListeners. loadData runs once the activity is
 * created. Hide and show changes are routed to the onHidden and onShown hooks.
 */
package com.mimelor.xiaoyustory.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.common.commontool.widget.CustomToast;

public abstract class BaseFragment extends Fragment {
    /**
     * 主视图
     */
    protected View rootView = null;

    protected abstract int getLayoutId();

    /**
     * 获取主视图 初始化相关内容 toast对象 UI，监听器及变量内容
     */
    protected CustomToast toast = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(getLayoutId(), container, false);
        // rootView and toast are both set before the hooks run, so initViews and initListeners can
        // use them.
        toast = CustomToast.getInstance(getActivity().getApplicationContext());
        initViews();
        initListeners();

        return rootView;
    }

    /**
     * 初始化控件
     */
    protected void initViews() {
    }

    /**
     * 初始化监听器
     */
    protected void initListeners() {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so views built in initViews already exist when loadData is
        // called.
        loadData();
    }

    /**
     * 加载数据
     */
    protected void loadData() {
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        // The subclass hooks run before the framework's own handling.
        if (hidden) {
            onHidden();
        } else {
            onShown();
        }
        super.onHiddenChanged(hidden);
    }

    /**
     * fragment隐藏
     */
    protected void onHidden() {
    }

    /**
     * fragment 显示
     */
    protected void onShown() {
    }

    /***
     * 处理触摸事件
     */
    public boolean handleTouchEvent(MotionEvent event) {
        // By default the event is not consumed; subclasses override this to claim touches.
        return false;
    }
}
