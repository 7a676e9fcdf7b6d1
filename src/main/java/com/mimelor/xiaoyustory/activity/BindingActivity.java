/*
 * An activity that hosts three binding fragments (account, password, phone) in one container and
 * switches between them by tag. It shows the account fragment first. It also observes the view
 * model's verification-code result to report the outcome of binding or changing an account. After
 * a successful change it logs out and restarts at the welcome screen. After a successful bind it
 * copies the new ids into the cached customer info and returns to or refreshes the account
 * fragment. Back navigation returns to the account fragment first, and finishes the activity only
 * from there.
 */
package com.mimelor.xiaoyustory.activity;

import android.arch.lifecycle.MutableLiveData;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import com.mimelor.xiaoyustory.BaseMvvmActivity;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.WelcomeActivity;
import com.mimelor.xiaoyustory.core.ActivityCallback;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.databinding.ActivityBindingBinding;
import com.mimelor.xiaoyustory.model.BindingState;
import com.mimelor.xiaoyustory.datas.register.VerificationCodeDatas;
import com.mimelor.xiaoyustory.fragment.AccountBindingFragment;
import com.mimelor.xiaoyustory.fragment.PhoneBindingFragment;
import com.mimelor.xiaoyustory.fragment.PasswordBindingFragment;
import com.mimelor.xiaoyustory.viewmodel.activity.BindingViewModel;
import com.mimelor.xiaoyustory.widget.TipDialogFragment;

/**
 * @desc : 账号绑定与修改界面
 */

public class BindingActivity extends BaseMvvmActivity<ActivityBindingBinding, BindingViewModel> implements View.OnClickListener, ActivityCallback {

    private static final String TAG = BindingActivity.class.getSimpleName();

    /**
     * Null until the first showFragment call. After that it always points to the fragment last
     * shown, and the title and back handling depend on it.
     */
    private Fragment currentFragment = null;

    @Override
    protected void onCreate(Bundle instanceState) {
        super.onCreate(instanceState);
        pageName = TAG;
    }

    @Override
    protected final int getLayoutId() {
        return R.layout.activity_binding;
    }

    @Override
    protected final void initViewModel() {
        super.initViewModel();
        binding.titleLayout.tvTitle.setText(R.string.binding_account);
        // This sets currentFragment, which backOrFinish later relies on.
        showFragment(AccountBindingFragment.TAG);
    }

    @Override
    protected final void initData() {
        super.initData();
        binding.titleLayout.ivBack.setOnClickListener(this);
    }

    @Override
    protected final void observeViewModel() {
        super.observeViewModel();

        BindingState bindingState = viewModel.bindingState;
        // The LiveData is created here if the view model has not made one, so the observer below
        // always has something to attach to.
        if (bindingState.verificationCodeLiveData == null) {
            bindingState.verificationCodeLiveData = new MutableLiveData<>();
        }
        bindingState.verificationCodeLiveData.observe(this, (VerificationCodeDatas verificationCodeDatas) -> {
            // A null result is treated the same as a failure code.
            if (null == verificationCodeDatas) {

                toast.show(viewModel.isChange ? R.string.change_failed : R.string.binding_failed);
                return;
            }
            switch (verificationCodeDatas.getResult()) {
                case 0:
                    // 绑定或修改成功
                    toast.show(viewModel.isChange ? R.string.change_success : R.string.binding_success);
                    // isChange selects between the change and bind messages. It is reset before
                    // logout, so it does not carry over into a later attempt.
                    if (viewModel.isChange) {
                        viewModel.isChange = false;
                        viewModel.logout();
                        // 切换 去重新登录界面
                        finish();
                        Intent intent = new Intent();
                        intent.setClass(BindingActivity.this, WelcomeActivity.class);
                        // CLEAR_TASK together with NEW_TASK removes every activity in the task, so
                        // the welcome screen becomes the only one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("isExitApplication", true);
                        startActivity(intent);
                    } else {
                        // 绑定成功，更新数据
                        if (AppConfig.getInstance().customerInfo != null) {
                            String mobileUserId = viewModel.bindingInfo.getMobileUserId();
                            String wechatUserId = viewModel.bindingInfo.getWechatUserId();
                            String qqUserId = viewModel.bindingInfo.getQqUserId();
                            if (mobileUserId != null) {
                                AppConfig.getInstance().customerInfo.setMobileUserId(mobileUserId);
                            }
                            if (wechatUserId != null) {
                                AppConfig.getInstance().customerInfo.setWechatUserId(wechatUserId);
                                AppConfig.getInstance().customerInfo.setWechatNickname(viewModel.bindingInfo.getWechatNickname());
                            }
                            if (qqUserId != null) {
                                AppConfig.getInstance().customerInfo.setQqUserId(qqUserId);
                                AppConfig.getInstance().customerInfo.setQqNickname(viewModel.bindingInfo.getQqNickname());
                            }
                        }
                        // If the account fragment is already visible, it refreshes in place.
                        // Otherwise the code switches to it, and it then shows the updated info.
                        if (currentFragment instanceof AccountBindingFragment) {
                            ((AccountBindingFragment) currentFragment).refreshBindingInfo();
                        } else {
                            showFragment(AccountBindingFragment.TAG);
                        }
                    }
                    break;
                // Result codes 3 and 6 both mean this account type is already bound, and both show
                // the same dialog.
                case 3:
                case 6:
                    // 已绑定过該類型帳號
                    final TipDialogFragment tipDialog = TipDialogFragment.newInstance(BindingActivity.this);
                    tipDialog.setTitle(R.string.warm_tip);
                    tipDialog.setMessage(R.string.already_binding_dialog_tip);
                    tipDialog.setPositiveButton(R.string.ok, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tipDialog.dismiss();
                        }
                    });
                    // The dialog is shown through the platform fragment manager, not the support
                    // one used for the binding fragments.
                    tipDialog.show(getFragmentManager(), TAG);
                    break;
                case 4:
                    // 验证码错误
                    toast.show(R.string.verification_code_error);
                    break;
                default:
                    toast.show(viewModel.isChange ? R.string.change_failed : R.string.binding_failed);
                    break;
            }
        });
    }

    public final void setTitleText(int stringRes) {
        binding.titleLayout.tvTitle.setText(stringRes);
    }

    /**
     * Looks up the fragment by tag and creates it only if it is missing. An unknown tag creates an
     * AccountBindingFragment that is still registered under the given tag, so a later lookup with
     * that tag finds it.
     */
    public final void showFragment(String fragmentTag) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        Fragment fragment = fragmentManager.findFragmentByTag(fragmentTag);
        if (fragment == null) {
            if (AccountBindingFragment.TAG.equals(fragmentTag)) {
                fragment = new AccountBindingFragment();
            } else if (PasswordBindingFragment.TAG.equals(fragmentTag)) {
                fragment = new PasswordBindingFragment();
            }
            else if (PhoneBindingFragment.TAG.equals(fragmentTag)) {
                fragment = new PhoneBindingFragment();
            } else {
                fragment = new AccountBindingFragment();
            }
            // On the very first add there is no current fragment to hide.
            if (currentFragment == null) {
                fragmentTransaction.add(R.id.fl_binding, fragment, fragmentTag);
            } else {
                fragmentTransaction.hide(currentFragment).add(R.id.fl_binding, fragment, fragmentTag);
            }
            // commitAllowingStateLoss lets this commit succeed even after state was saved, at the
            // cost of the change possibly being absent after a restore.
            fragmentTransaction.commitAllowingStateLoss();
        } else if (currentFragment == fragment) {
            return;
        } else {
            // The fragment exists but nothing is tracked, for example fragments the
            // FragmentManager restored while this field starts out null. Every other fragment is
            // hidden, so only the requested one stays visible.
            if (currentFragment == null) {
                for (Fragment f : fragmentManager.getFragments()) {
                    if (f != null && f != fragment) {
                        fragmentTransaction.hide(f);
                    }
                }
            } else {
                fragmentTransaction.hide(currentFragment);
            }
            fragmentTransaction.show(fragment);
            fragmentTransaction.commitAllowingStateLoss();
        }
        // The title comes from the fragment's type, not from the tag, so the fallback
        // AccountBindingFragment gets the account title.
        currentFragment = fragment;
        if (currentFragment instanceof AccountBindingFragment) {
            setTitleText(R.string.binding_account);
        } else if (currentFragment instanceof PasswordBindingFragment) {
            setTitleText(R.string.check_password);
        } else if (currentFragment instanceof PhoneBindingFragment) {
            setTitleText(R.string.binding_phone_number);
        } else {
            setTitleText(R.string.binding_account);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                backOrFinish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        backOrFinish();
    }

    private void backOrFinish() {
        // isAssignableFrom is true when AccountBindingFragment is the current fragment's class or
        // a subclass of it. Any other fragment goes back to the account page instead of closing
        // the activity.
        if (!currentFragment.getClass().isAssignableFrom(AccountBindingFragment.class)) {
            showFragment(AccountBindingFragment.TAG);
        } else {
            finish();
        }
    }
}
