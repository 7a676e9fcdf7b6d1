/*
 * Hosts two tabs, a conversion list and a converted list, as fragments kept in one container and
 * switched by hiding and showing, so each keeps its state once created. The conversion fragment
 * reports a finished conversion through onConvert, which fades in a result banner. The close
 * button, the see-result button, a tap on the banner and the back key each post message 0 with a
 * 100 ms delay, and the handler callback then fades the banner out and hides it. The conversion
 * tab is opened on start.
 */
package com.mimelor.xiaoyustory.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.SafeHandler;
import com.mimelor.xiaoyustory.fragment.ConvertFragment;
import com.mimelor.xiaoyustory.fragment.ConvertedFragment;

public class MyListenActivity extends BaseActivity implements View.OnClickListener,
        ConvertFragment.OnConvertListener {

    private static final String TAG = MyListenActivity.class.getSimpleName();

    private TextView titleView = null;                      // 标题
    private ImageView backView = null;                      // 返回按钮
    private TextView convertTab = null;                     // 列表
    private TextView convertedTab = null;                   // 已转换列表
    /**
     * The fragment now shown; switchFragment hides it before showing another and does nothing when
     * asked for it again.
     */
    private Fragment currentFragment = null;                // 当前fragment
    private RelativeLayout resultLayout = null;             // 转换完成的提示
    private ImageView closeButton = null;                   // 关闭转换提示按钮
    private ImageView seeResultButton = null;               // 查看转换结果按钮
    private SafeHandler handler = null;                     // 主线程Handler
    /**
     * Set to true when the banner is shown.
     */
    public boolean resultVisible = false;                   // 转换提示是否可见

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_my_listen;
    }

    @Override
    protected final void initView() {
        super.initView();
        handler = new SafeHandler(callback);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = TAG;
        // updateTabs styles convertTab and convertedTab, so the views found in initData must
        // already be bound when this call runs.
        showConvertTab();
    }

    @Override
    protected final void initData() {
        super.initData();
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.sliding_listen);
        backView = (ImageView) findViewById(R.id.iv_back);
        convertTab = (TextView) findViewById(R.id.tv_convert);
        convertedTab = (TextView) findViewById(R.id.tv_converted);
        resultLayout = (RelativeLayout) findViewById(R.id.rl_convert_result);
        closeButton = (ImageView) findViewById(R.id.iv_close_layout);
        seeResultButton = (ImageView) findViewById(R.id.iv_see_result);
        resultLayout.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        seeResultButton.setOnClickListener(this);
    }

    @Override
    protected final void initListener() {
        super.initListener();
        backView.setOnClickListener(this);
        convertTab.setOnClickListener(this);
        convertedTab.setOnClickListener(this);
    }

    /**
     * 替换fragment
     *
     * @param content fragment的TAG
     */
    private void switchFragment(String content) {
        // Fragments are looked up by tag and created only when none is found, so later switches
        // hide the current one and show the stored one instead of replacing it.
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(content);
        if (fragment == null) {
            // The tag decides which type is built: any tag other than ConvertedFragment.TAG builds
            // a ConvertFragment.
            if (ConvertedFragment.TAG == content) {
                fragment = new ConvertedFragment();
            } else {
                fragment = new ConvertFragment();
            }
            // On the first switch nothing is shown yet, so there is nothing to hide.
            if (currentFragment == null) {
                transaction.add(R.id.layout_listen_content, fragment, content);
            } else {
                transaction.hide(currentFragment).add(R.id.layout_listen_content, fragment, content);
            }
            // commitAllowingStateLoss commits even after the activity's state has been saved,
            // accepting that the change may be lost if that state is restored.
            transaction.commitAllowingStateLoss();
        } else {
            // Returning here leaves the begun transaction uncommitted and currentFragment
            // unchanged.
            if (currentFragment == fragment) {
                return;
            }
            if (currentFragment != null) {
                transaction.hide(currentFragment);
            }
            transaction.show(fragment);
            transaction.commitAllowingStateLoss();
        }
        currentFragment = fragment;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.tv_convert:
                showConvertTab();
                break;
            case R.id.tv_converted:
                showConvertedTab();
                break;
            case R.id.iv_close_layout:
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(0, 100L);
                }
                break;
            case R.id.iv_see_result:
                showConvertedTab();
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(0, 100L);
                }
                break;
            case R.id.rl_convert_result:
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(0, 100L);
                }
                break;
        }
    }

    /**
     * 显示转换列表
     */
    private void showConvertTab() {
        switchFragment(ConvertFragment.TAG);
        ((ConvertFragment) currentFragment).listener = this;                 // 设置转换监听
        updateTabs(true);
    }

    /**
     * 显示已转换列表
     */
    private void showConvertedTab() {
        switchFragment(ConvertedFragment.TAG);
        updateTabs(false);
    }

    /**
     * 刷新界面
     *
     * @param isConvertMode 是否是转换列表
     */
    private void updateTabs(boolean isConvertMode) {
        // The selected tab gets 16 dip black text and the other tab 14 dip text in the detail
        // colour, with their two backgrounds swapped.
        if (isConvertMode) {
            convertTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            convertedTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            convertedTab.setBackgroundResource(R.drawable.series_title_corner);
            convertTab.setBackgroundResource(R.drawable.listen_title_unselect_corner);
            convertTab.setTextColor(getResources().getColor(R.color.black));
            convertedTab.setTextColor(getResources().getColor(R.color.series_detail_color));
        } else {
            convertedTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            convertTab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            convertedTab.setBackgroundResource(R.drawable.listen_title_unselect_corner);
            convertTab.setBackgroundResource(R.drawable.series_title_corner);
            convertedTab.setTextColor(getResources().getColor(R.color.black));
            convertTab.setTextColor(getResources().getColor(R.color.series_detail_color));
        }
    }

    /**
     * 处理转换完成界面动画
     *
     * @param isShow 是否显示
     */
    private void animateResult(boolean isShow) {
        ObjectAnimator animator;
        if (isShow) {
            // The fade-in starts from fully transparent, so the layout must already be VISIBLE, as
            // onConvert makes it, for the 600 ms fade to be seen.
            animator = ObjectAnimator.ofFloat(resultLayout, "alpha", 0f, 1f);
            animator.setDuration(600);
        } else {
            animator = ObjectAnimator.ofFloat(resultLayout, "alpha", 1f, 0f);
            animator.setDuration(400);
            // Only the fade-out ends by setting GONE, which takes the banner out of layout and
            // clicks and lets onKeyDown pass the back key on again.
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public final void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    resultLayout.setVisibility(View.GONE);
                }
            });
        }
        animator.start();
    }

    @Override
    public final void onConvert() {                                 // 显示转换完成的界面
        // The banner is made visible before the fade because the previous hide left it GONE.
        resultLayout.setVisibility(View.VISIBLE);
        animateResult(true);
        resultVisible = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (handler != null) {
            handler.removeAllCallbacks();
            handler = null;
        }
    }

    /**
     * 按返回键转换提示消失
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // While the banner is visible, the back key is consumed and only the fade-out is queued;
        // during the 400 ms fade the banner is still VISIBLE, so more presses queue more hide
        // messages instead of leaving.
        if (KeyEvent.ACTION_DOWN == event.getAction()
                && KeyEvent.KEYCODE_BACK == keyCode) {
            if (resultLayout.getVisibility() == View.VISIBLE) {                         // 转换提示显示时
                if (handler != null) {
                    handler.sendEmptyMessageDelayed(0, 100L);
                }
                return true;
            }
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Message 0 is the only code handled; returning false lets the Handler's own handleMessage run
     * as well, as Handler.Callback specifies.
     */
    private Handler.Callback callback = new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:                                             // 隐藏转换提示
                    animateResult(false);
                    break;
            }
            return false;
        }
    };
}
