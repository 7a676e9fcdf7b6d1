/*
 * Base activity for data-binding screens. onCreate binds the layout from getLayoutId, signals app
 * start to the push agent and adjusts the status bar, then runs initView, initViewModel and
 * initData, in that order, only when AppState reports 0. initViewModel fetches an activity-scoped
 * ViewModel and routes its toast LiveData to a CustomToast. onResume and onPause report page
 * analytics only when a subclass has set pageName.
 */
package com.mimelor.xiaoyustory;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.common.commontool.widget.CustomToast;
import com.mimelor.xiaoyustory.core.AppState;
import com.mimelor.xiaoyustory.activity.MainActivity;
import com.mimelor.xiaoyustory.util.ViewModelClassUtil;
import com.mimelor.xiaoyustory.util.StatusBarUtil;
import com.mimelor.xiaoyustory.viewmodel.BaseViewModel;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

/**
 * 描述: MVVM方案的Activity基类
 */
public abstract class BaseMvvmActivity<T extends ViewDataBinding,VM extends BaseViewModel> extends AppCompatActivity {
    protected T binding = null;
    public VM viewModel = null;
    protected CustomToast toast = null;
    protected Context context = null;
    protected String pageName = null;//页面id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 创建ViewDataBinding
        binding = DataBindingUtil.setContentView(this,getLayoutId());
        PushAgent.getInstance(this).onAppStart();
        // Only above API 19 is the status bar set to a fully transparent colour and made
        // translucent.
        if (Build.VERSION.SDK_INT > 19) {
            StatusBarUtil.setStatusBarColor(this, Color.parseColor("#00000000"));
            StatusBarUtil.setTranslucentStatus(this);
        }

        context = this;
        toast = CustomToast.getInstance(getApplicationContext());
        int appState = AppState.getInstance().state;
        switch (appState)
        {
            // State -1 opens MainActivity with key_home_action set to 2 and returns before any
            // init hook, so binding exists but viewModel stays null.
            case -1:
                //此时app JVM 恰好被销毁
                Intent rightIntent = new Intent(this,
                        MainActivity.class);
                rightIntent.putExtra("key_home_action",
                        2);
                startActivity(rightIntent);
                return;

            // A state other than -1 or 0 matches no case, so none of the init hooks run.
            case 0:
                initView();
                initViewModel();
                initData();
                break;
        }
    }
    protected abstract int getLayoutId();
    protected void initView(){}
    protected void initData(){}
    /**
     * When ViewModelClassUtil returns null, viewModel stays null and observeViewModel is never
     * called.
     */
    protected void initViewModel(){
        Class viewModelClass = ViewModelClassUtil.getViewModelClass(this);
        if (viewModelClass == null) {
            return;
        }
        viewModel = (VM) ViewModelProviders.of(this).get(viewModelClass);
        observeViewModel();
    }
    protected void observeViewModel(){
        if (viewModel == null) {
            return;
        }
        // Observers are tied to this activity's lifecycle, so toast messages arrive only while it
        // is started.
        viewModel.getToastMessage().observe(this, new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                toast.show(s);
            }
        });

        viewModel.loading.getLiveData().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(@Nullable Integer integer) {
                integer.intValue();
            }
        });
    }
    @Override
    protected void onResume() {
        super.onResume();
        // pageName stays null unless a subclass assigns it, and in that case no analytics are
        // reported.
        if(pageName!=null){
            MobclickAgent.onPageStart(pageName);
            MobclickAgent.onResume(this);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
        // Mirrors onResume, so each onPageStart is paired with an onPageEnd for the same pageName.
        if(pageName!=null){
            MobclickAgent.onPageEnd(pageName);
            MobclickAgent.onPause(this);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

}
