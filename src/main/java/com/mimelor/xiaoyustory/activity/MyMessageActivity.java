/*
 * Shows comments and notifications as two tabs over one container. initData adds the comment
 * fragment and records it as current; tapping a tab switches only when the other fragment is
 * current, then swaps the tab styles. switchFragment hides the current fragment and either adds
 * the target, created on first use, or shows the one already held under its tag, so both fragments
 * keep their state.
 */
package com.mimelor.xiaoyustory.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.fragment.CommentFragment;
import com.mimelor.xiaoyustory.fragment.NotificationFragment;

/**
 * 我的消息
 */
public class MyMessageActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = MyMessageActivity.class.getSimpleName();
    private ImageView backView = null;                              // 返回按钮
    private LinearLayout commentTab = null;                      // 评论tab
    private LinearLayout notificationTab = null;                 // 通知tab
    private TextView commentText = null;                            // 评论tab字体
    private TextView notificationText = null;                       // 通知tab字体
    /**
     * Must be non-null before any switch, since switchFragment hides it without a check; initData
     * sets it to the first comment fragment.
     */
    private Fragment currentFragment = null;                        // 当前的Fragment

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_my_message;
    }

    @Override
    protected final boolean isStatusBarEnabled() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = TAG;

    }

    @Override
    protected final void initView() {
    }

    @Override
    protected final void initData() {
        backView = (ImageView) findViewById(R.id.iv_message_back);
        commentTab = (LinearLayout) findViewById(R.id.ll_message_comment);
        notificationTab = (LinearLayout) findViewById(R.id.ll_message_notification);
        commentText = (TextView) findViewById(R.id.tv_message_comment);
        notificationText = (TextView) findViewById(R.id.tv_message_notification);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        CommentFragment commentFragment = new CommentFragment();
        // Added under CommentFragment.TAG so that switchFragment later finds this same instance
        // instead of creating a second one.
        transaction.add(R.id.fl_message_content, commentFragment, CommentFragment.TAG);
        transaction.commitAllowingStateLoss();
        currentFragment = commentFragment;
    }

    @Override
    protected final void initListener() {
        backView.setOnClickListener(this);
        commentTab.setOnClickListener(this);
        notificationTab.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_message_back:
                finish();
                break;
            case R.id.ll_message_comment:
                // The instanceof check makes a tap on the tab already selected do nothing, so
                // styles and fragments change only on a real switch.
                if (currentFragment instanceof NotificationFragment) {
                    switchFragment(CommentFragment.TAG);
                    // The selected tab gets the unselect-corner background, 16 dip text and black
                    // text, while the other gets the title-corner background, 14 dip text and the
                    // detail colour.
                    notificationText.setBackgroundResource(R.drawable.series_title_corner);
                    commentText.setBackgroundResource(R.drawable.series_title_unselect_corner);
                    commentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    notificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    notificationText.setTextColor(ContextCompat.getColor(this, R.color.series_detail_color));
                    commentText.setTextColor(ContextCompat.getColor(this, R.color.text_black));
                }
                break;
            case R.id.ll_message_notification:
                if (currentFragment instanceof CommentFragment) {
                    switchFragment(NotificationFragment.requestTag);
                    commentText.setBackgroundResource(R.drawable.series_title_corner);
                    notificationText.setBackgroundResource(R.drawable.series_title_unselect_corner);
                    commentText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                    notificationText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                    commentText.setTextColor(ContextCompat.getColor(this, R.color.series_detail_color));
                    notificationText.setTextColor(ContextCompat.getColor(this, R.color.text_black));
                }
                break;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void switchFragment(String tag) {
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        // Tags are matched with equals: the comment tab uses CommentFragment.TAG and the
        // notification tab NotificationFragment.requestTag.
        Fragment toFragment = getSupportFragmentManager().findFragmentByTag(tag);
        if (toFragment == null) {
            if (CommentFragment.TAG.equals(tag)) {
                toFragment = new CommentFragment();
            } else if (NotificationFragment.requestTag.equals(tag)) {
                toFragment = new NotificationFragment();
            }
            // The first switch to a tab adds its fragment beside the hidden current one rather
            // than replacing it.
            transaction.hide(currentFragment).add(R.id.fl_message_content, toFragment, tag);
            transaction.commitAllowingStateLoss();
        } else {
            // For the fragment already shown, this returns without committing and leaves
            // currentFragment unchanged.
            if (toFragment == currentFragment) {
                return;
            }
            transaction.hide(currentFragment).show(toFragment);
            transaction.commitAllowingStateLoss();
        }
        currentFragment = toFragment;
    }
}
