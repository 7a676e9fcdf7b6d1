/*
 * Base screen that inflates the subclass layout, signals app start to the push agent and can make
 * the status bar transparent. It then either runs the initView, initData and initListener hooks or
 * redirects to MainActivity, depending on the shared AppState. It also reports page start and end
 * to analytics in onResume and onPause, but only for subclasses that set pageName.
 */
package com.mimelor.xiaoyustory;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.common.commontool.widget.CustomToast;
import com.mimelor.xiaoyustory.activity.MainActivity;
import com.mimelor.xiaoyustory.core.AppState;
import com.mimelor.xiaoyustory.util.StatusBarUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.message.PushAgent;

public abstract class BaseActivity extends AppCompatActivity {
    public CustomToast toast = null;
    public Context context = null;
    protected String pageName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLayoutId runs before context and toast are assigned and before any init hook, so it
        // should return a fixed resource id rather than depend on state those steps set up.
        setContentView(getLayoutId());
        PushAgent.getInstance(this).onAppStart();

        // The translucent status bar is applied only above API 19; subclasses can opt out by
        // overriding isStatusBarEnabled.
        if (isStatusBarEnabled() && Build.VERSION.SDK_INT > 19) {
            applyTransparentStatusBar(); // 应用透明状态栏
        }

        context = this;
        toast = CustomToast.getInstance(getApplicationContext());

        final AppState appState = AppState.getInstance();
        // State 0 runs the three hooks in order, views first so that initData and initListener can
        // use them. State -1 skips all hooks and opens MainActivity with key_home_action 2. Any
        // other state runs neither, leaving the subclass views uninitialized.
        switch (appState.state) {
            case 0:
                initView();
                initData();
                initListener();
                break;
            case -1:
                Intent intent = new Intent(BaseActivity.this, MainActivity.class);
                intent.putExtra("key_home_action", 2);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * 设置状态栏颜色（透明）
     */
    protected void applyTransparentStatusBar() {
        StatusBarUtil.setStatusBarColor(BaseActivity.this, Color.parseColor("#00000000"));
        StatusBarUtil.setTranslucentStatus(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The start and end calls share the same pageName guard, so they stay paired; pageName
        // must already be set when onResume runs for the page to be tracked.
        if (pageName != null) {
            MobclickAgent.onPageStart(pageName);
            MobclickAgent.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (pageName != null) {
            MobclickAgent.onPageEnd(pageName);
            MobclickAgent.onPause(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /*------system------*/
    protected boolean isStatusBarEnabled() {
        return true;
    }

    /*------activity------*/
    protected abstract int getLayoutId();

    protected void initView() {
    }

    protected void initData() {
    }

    protected void initListener() {
    }

}
