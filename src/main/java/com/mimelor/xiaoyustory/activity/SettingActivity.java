package com.mimelor.xiaoyustory.activity;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.commontool.util.AppUtils;
import com.mimelor.retrofit.HttpRequest;
import com.mimelor.retrofit.RetrofitClient;
import com.mimelor.retrofit.interfaces.Listener;
import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.WelcomeActivity;
import com.mimelor.xiaoyustory.codec.ProgramInfoHolder;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.localdb.CacheDatabase;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.service.EPGHeartService;
import com.mimelor.xiaoyustory.service.ServiceUtil;
import com.mimelor.xiaoyustory.util.CommonUtil;
import com.mimelor.xiaoyustory.util.UsageLimitUtil;
import com.mimelor.xiaoyustory.widget.CacheClearPopup;
import com.mimelor.xiaoyustory.widget.PopupDismissListener;
import com.mimelor.xiaoyustory.widget.CustomDialog2;
import com.mimelor.xiaoyustory.widget.CustomSeekbar;
import com.facebook.fresco.helper.Phoenix;
import com.upgrade.api.UpgradePackageInfo;

import de.greenrobot.event.EventBus;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class SettingActivity extends BaseActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, ApkConfig {
    /**
     * 日志标签
     */
    static final String TAG = "SettingActivity";
    /**
     * 头部标题
     */
    private TextView tvTitle = null;
    /**
     * 返回按钮
     */
    private ImageView ivBack = null;

    private TextView tvLabel = null;
    /**
     * 缓存大小
     */
    private TextView tvCleanSize = null;
    /**
     * 网络设置开关
     */
    private SwitchCompat switchNetSetting = null;
    /**
     * 已使用时间开关
     */
    private SwitchCompat switchUseTime = null;
    /**
     * 开启/已休息时间开关
     */
    private SwitchCompat switchRestTime = null;
    /**
     * 使用时间滑动条
     */
    private CustomSeekbar seekBarUserTime = null;
    /**
     * 未休息时间滑动条
     */
    private CustomSeekbar seekBarRestTime = null;
    /**
     * 清除缓存布局
     */
    RelativeLayout rlClean = null;
    /**
     * 应用版本
     */
    private RelativeLayout rlVersion = null;
    /**
     * 意见反馈
     */
    private RelativeLayout rlAdvise = null;
    /**
     * 版权声明按钮
     */
    private RelativeLayout rlCopyright = null;
    /**
     * 更新提示符
     */
    private ImageView ivUpdateNotice = null;
    /**
     * 注销按钮
     */
    private Button btnExit = null;

    /*
     * 升级包信息 */
    private UpgradePackageInfo upgradePackageInfo = null;
    /*
     * 是否有新版本更新 */
    private boolean hasUpdate = false;
    /*
     * 是否显示退出按钮 */
    private boolean canExit = false;


    @Override
    protected final int getLayoutId() {
        return R.layout.activity_setting;
    }

    /**
     * pageName is inherited and set to the class tag, so this page is identified by the same
     * string used for its dialogs and request tags.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageName = TAG;
    }

    @Override
    protected final void initView() {
        // upgradeInfo may be null when no upgrade package has been fetched; then hasUpdate keeps
        // its false default.
        upgradePackageInfo = AppConfig.getInstance().upgradeInfo;
        if (upgradePackageInfo != null) {
            // An update counts only when the package version code is strictly greater than the
            // installed one. For example, installed 12 and package 13 gives true, while 13 and 13
            // gives false.
            hasUpdate = upgradePackageInfo.getVersionCode() > AppUtils.getVersionCode(getApplicationContext());
        }//end if
        // Only exitMode 1 hides logout; any other value, including the int default 0, makes
        // canExit true.
        if (AppConfig.getInstance().exitMode == 1) {
            canExit = false;
        } else {
            canExit = true;
        }//end if
    }

    @Override
    protected final void initData() {
        /*
        * 获取视图中的控件 */
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvTitle.setText(R.string.setting);

        ivBack = (ImageView) findViewById(R.id.iv_back);
        switchUseTime = (SwitchCompat) findViewById(R.id.switch_use_time);
        switchRestTime = (SwitchCompat) findViewById(R.id.switch_rest_time);
        seekBarUserTime = (CustomSeekbar) findViewById(R.id.seek_bar_user_time);
        seekBarRestTime = (CustomSeekbar) findViewById(R.id.seek_bar_rest_time);
        /*
        * 设置滑动条进度，上次离开时的进度 */
        seekBarUserTime.setProgress(UsageLimitUtil.getTimeLevel(UsageLimitUtil.getUseTime(this)));
        // Stored limits are kept in milliseconds and mapped to a slider level with getTimeLevel;
        // the listeners map a level back with getTimeOptionMillis(progress, false).
        seekBarRestTime.setProgress(UsageLimitUtil.getTimeLevel(UsageLimitUtil.getRestTime(this)));
        seekBarUserTime.setParenlayout(true);
        seekBarRestTime.setParenlayout(true);
        // Must come after both seek bars are bound, because syncTimeControls calls setTouch on
        // each of them.
        syncTimeControls();

        switchNetSetting = (SwitchCompat) findViewById(R.id.switch_net_setting);
        // The switch mirrors the stored flag, and onCheckedChanged inverts that same flag rather
        // than reading isChecked.
        switchNetSetting.setChecked(UsageLimitUtil.isMobileNetSwitchOn(context));
        rlClean = (RelativeLayout) findViewById(R.id.rl_clean);
        rlVersion = (RelativeLayout) findViewById(R.id.rl_version);
        rlAdvise = (RelativeLayout) findViewById(R.id.rl_advise);
        rlCopyright = (RelativeLayout) findViewById(R.id.rl_copyright);
        ivUpdateNotice = (ImageView) findViewById(R.id.iv_update_notice);

        tvCleanSize = (TextView) findViewById(R.id.tv_clean_size);
        /*
        * 获取缓存大小，并按照两位小数显示 */
        updateCacheSize();

        btnExit = (Button) findViewById(R.id.btn_exit);
        // GONE rather than INVISIBLE, so the layout gives no space to the button when logout is
        // not allowed.
        btnExit.setVisibility(canExit ? View.VISIBLE : View.GONE);
        /*
        * 是否显示更新提示符 */
        if (hasUpdate) {
            ivUpdateNotice.setVisibility(View.VISIBLE);
        } else {
            ivUpdateNotice.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Derives every time-limit widget from storage instead of from the widgets' own checked state.
     * When use time is off, the rest switch is disabled, unchecked and both rest controls are
     * dimmed to half alpha, whatever the stored rest flag says. When use time is on, the rest
     * switch and rest slider follow the stored rest flag.
     */
    private void syncTimeControls() {
        switchUseTime.setChecked(UsageLimitUtil.isUseTimeSwitchOn(context));
        // The use-time slider accepts touches only while the use-time limit is on.
        seekBarUserTime.setTouch(UsageLimitUtil.isUseTimeSwitchOn(context));
        if (UsageLimitUtil.isUseTimeSwitchOn(context)) {
            switchRestTime.setEnabled(true);
            seekBarRestTime.setTouch(UsageLimitUtil.isRestTimeSwitchOn(context));
            switchRestTime.setChecked(UsageLimitUtil.isRestTimeSwitchOn(context));
            switchRestTime.setAlpha(1f);
            seekBarRestTime.setAlpha(1f);
        } else {
            switchRestTime.setEnabled(false);
            seekBarRestTime.setTouch(false);
            // Calling setChecked(false) here re-enters onCheckedChanged for the rest switch if it
            // was checked; the guard there keeps that call from changing storage.
            switchRestTime.setChecked(false);
            switchRestTime.setAlpha(0.5f);
            seekBarRestTime.setAlpha(0.5f);
        }
    }

    @Override
    protected final void initListener() {
        /*
        * 设置控件点击事件 */
        ivBack.setOnClickListener(this);
        rlClean.setOnClickListener(this);
        rlVersion.setOnClickListener(this);
        rlAdvise.setOnClickListener(this);
        rlCopyright.setOnClickListener(this);
        btnExit.setOnClickListener(this);
        /*
        * 设置开关按钮监听器 */
        switchNetSetting.setOnCheckedChangeListener(this);
        // Both time switches share onCheckedChanged, which tells them apart by view id.
        switchUseTime.setOnCheckedChangeListener(this);
        switchRestTime.setOnCheckedChangeListener(this);
        /*
        * 设置滚动条监听器 */
        seekBarUserTime.setResponseOnTouch(new CustomSeekbar.OnProgressSelectedListener() {
            @Override
            public void onProgressSelected(int progress) {
                // The store is written only when the chosen value differs, so releasing the slider
                // on its current level does not touch the timer.
                long nowselecteTime = UsageLimitUtil.getTimeOptionMillis(progress, false);
                long savedUseTime = UsageLimitUtil.getUseTime(context);
                if (nowselecteTime != savedUseTime) {
                    // recordOpenApkTime is the same call made when the use-time switch is turned
                    // on, so changing the limit is handled like enabling it again before the new
                    // limit is stored.
                    UsageLimitUtil.recordOpenApkTime(context);
                    UsageLimitUtil.setUseTime(context, nowselecteTime);
                }
            }
        });
        seekBarRestTime.setResponseOnTouch(new CustomSeekbar.OnProgressSelectedListener() {
            @Override
            public void onProgressSelected(int progress) {
                // Unlike the use-time slider, a rest-time change only stores the new value and
                // does not call recordOpenApkTime.
                long nowselecteTime = UsageLimitUtil.getTimeOptionMillis(progress, false);
                long savedUseTime = UsageLimitUtil.getRestTime(context);
                if (nowselecteTime != savedUseTime)
                    UsageLimitUtil.setRestTime(context, nowselecteTime);
            }
        });

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                /*
                * 返回按钮 */
                finish();
                break;

            case R.id.rl_clean:
                // The size is already rounded to two decimals, so a cache under about 0.005 MB
                // (roughly 5 KB) reads as 0 and shows the "nothing to clear" toast.
                final float cacheSize = getCacheSizeMb();
                if (cacheSize > 0) {
                    final CustomDialog2 dialog = CustomDialog2.newInstance(this);
                    /*
                    * 提示对话框 */
                    dialog.setTitle(R.string.clear);
                    dialog.setMessage(R.string.clear_dialog_content);
                    dialog.setCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setConfirmListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            // A new popup is built on every confirm, so it is not yet showing when
                            // this check runs.
                            CacheClearPopup popup = new CacheClearPopup(SettingActivity.this);
                            if (!popup.isShowing()) {
                                popup.showAtLocation(rlClean, Gravity.CENTER, 0, 0);
                                // The rotation lasts 1200 ms and repeatCount 2 adds two more runs,
                                // giving three full turns over 3.6 s. The animator's listener is a
                                // PopupDismissListener built around this popup.
                                ObjectAnimator animator = ObjectAnimator.ofFloat(popup.progressImage, "rotation", 0F, 360F);
                                animator.setInterpolator(new LinearInterpolator());//不停顿
                                animator.setDuration(1200);
                                animator.setRepeatCount(2);
                                animator.addListener(new PopupDismissListener(popup));

                                animator.start();
                            } else {
                                popup.dismiss();
                            }
                            /*
                            * 清除缓存 */
                            Phoenix.clearCaches();
                            /*
                            * 清除数据库 */

                            CacheDatabase cacheDatabase = new CacheDatabase(SettingActivity.this);
                            try {
                                // Removes every row of the cache table. The helper is closed on
                                // both the success and the exception path, and a failure is
                                // otherwise swallowed.
                                SQLiteDatabase sqLiteDatabase = cacheDatabase.dbHelper.getWritableDatabase();
                                sqLiteDatabase.execSQL("DELETE FROM CacheDatabase");
                                cacheDatabase.dbHelper.close();
                            } catch (Exception e) {
                                if (cacheDatabase.dbHelper != null) {
                                    cacheDatabase.dbHelper.close();
                                }
                            }
                            /*
                            * 注册清除缓存监听器,会自动更新缓存文件大小 */
                            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    updateCacheSize();
                                }
                            });
                        }
                    });
                    // The dialog is shown with the activity tag on the platform fragment manager;
                    // nothing is cleared until its confirm button is pressed.
                    dialog.show(getFragmentManager(), TAG);
                } else {
                    /*
                    * 没有内容可以清除 */
                    toast.show(R.string.no_clear_content);
                }
                break;

            case R.id.rl_version:
                /*
                * 进入应用版本页面 */
                Intent intentToAbout = new Intent(this, AboutActivity.class);
                startActivity(intentToAbout);
                break;

            case R.id.rl_copyright:

                /*
                * 版权声明 */
                Intent intentToCopyRight = new Intent(this, CopyrightActivity.class);
                intentToCopyRight.putExtra("statementType", "copyrightStatement");
                startActivity(intentToCopyRight);
                break;
            case R.id.rl_advise:
                /*
                * 提交建议 */
                if (CommonUtil.checkNetworkAndLogin(context, this)) {
                    Intent intentToAdvise = new Intent(this, AdviseActivity.class);
                    startActivity(intentToAdvise);
                }
                break;
            case R.id.btn_exit:
                // Checked again even though the button is hidden when canExit is false, so a click
                // can never open the logout dialog in that mode.
                if (canExit) {
                    final CustomDialog2 dialog = CustomDialog2.newInstance(this);
                    dialog.setTitle(R.string.exit);
                    dialog.setMessage(R.string.exit_count);
                    dialog.setCancelListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.setConfirmListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();

                            // The offline URL comes from IndexDB. When it is empty no request is
                            // sent, but the service stop, preference reset and return to
                            // WelcomeActivity still run.
                            String epgOfflineUrl = new IndexDB(SettingActivity.this).getValue("EPGOfflineUrl");
                            if (!TextUtils.isEmpty(epgOfflineUrl)) {
                                // The appended query holds a %1$s placeholder for the user token,
                                // and formatWithConfig fills it in.
                                String url = CommonUtil.formatWithConfig(CommonUtil.appendParam(epgOfflineUrl, "usertoken=%1$s&type=AndroidMobile"));
                                // Cancels any pending request carrying this activity's tag before
                                // a new one is issued under the same tag.
                                RetrofitClient.getInstance().cancel(TAG);
                                HttpRequest request = new HttpRequest.Builder()
                                        .url(url)
                                        .tag(TAG)
                                        .build();
                                request.get(String.class, new Listener<String>() {
                                    @Override
                                    public void onSuccess(String response) {
                                        super.onSuccess(response);
                                        // Only a successful response shows the logout toast;
                                        // errors are passed to the base listener and nothing is
                                        // shown.
                                        toast.show(R.string.success_logout);
                                    }

                                    @Override
                                    public void onError(Throwable e) {
                                        super.onError(e);
                                    }
                                });
                            }
                            /*
                             * log out: send request telling the server that user has logged out,
                             * and stop the EPGHeartService */
                            if (ServiceUtil.isServiceRunning(getApplicationContext(), "com.mimelor.xiaoyustory.service.EPGHeartService")) {
                                ServiceUtil.stopService(getApplicationContext(), EPGHeartService.TAG);
                            }//end if
                            /*
                            * 重置进入方式 */
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit();
                            // commit writes synchronously, so login_way and isFirstLogin are saved
                            // before WelcomeActivity starts below.
                            editor.putInt("login_way", 1);
                            editor.commit();
                            /*
                            * 标记为首次登录 */
                            SharedPreferences.Editor editor2 = PreferenceManager.getDefaultSharedPreferences(SettingActivity.this).edit();
                            editor2.putBoolean("isFirstLogin", true);
                            editor2.commit();
                            /*
                            * 关闭 设置界面 */
                            finish();
                            /*
                             * Return to the WelcomeActivity with the 'isExitApplication' flag set */
                            Intent intent = new Intent();
                            intent.setClass(SettingActivity.this, WelcomeActivity.class);
                            // CLEAR_TASK together with NEW_TASK removes the whole back stack, so
                            // WelcomeActivity becomes the only activity and receives
                            // isExitApplication set to true.
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("isExitApplication", true);
                            startActivity(intent);
                        }
                    });
                    dialog.show(getFragmentManager(), TAG);
                }
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.switch_net_setting:
                if (UsageLimitUtil.isMobileNetSwitchOn(context))
                    UsageLimitUtil.setMobileNetSwitch(context, false);
                else
                    UsageLimitUtil.setMobileNetSwitch(context, true);

                // Posted after the flag changes, so EventBus subscribers that handle
                // "netTypeChange" read the new setting.
                EventBus.getDefault().post(new ProgramInfoHolder("netTypeChange"));
                break;
            case R.id.switch_use_time: {
                // Turning use time off also clears the rest flag and resets the time already used.
                // Turning it on records the open time as the new starting point.
                if (UsageLimitUtil.isUseTimeSwitchOn(context)) {
                    UsageLimitUtil.setUseTimeSwitch(context, false);
                    UsageLimitUtil.setRestTimeSwitch(context, false);
                    UsageLimitUtil.resetAlreadyUseTime(context);
                } else {
                    UsageLimitUtil.setUseTimeSwitch(context, true);
                    UsageLimitUtil.recordOpenApkTime(context);
                }
                // Rebuilds the rest controls from the flags just written, for example disabling
                // and unchecking the rest switch after use time is turned off.
                syncTimeControls();
            }
            break;
            case R.id.switch_rest_time: {
                // This guard is needed. If use time is turned off while rest is checked, both
                // flags are stored false and then syncTimeControls unchecks this switch, which
                // lands here. Without the return, the stored rest flag, now false, would be
                // flipped back to true.
                if (!UsageLimitUtil.isUseTimeSwitchOn(context)) {
                    return;
                }
                if (UsageLimitUtil.isRestTimeSwitchOn(context)) {
                    UsageLimitUtil.setRestTimeSwitch(context, false);
                    // Slider touch follows the stored rest flag, so the rest slider can be dragged
                    // only while the rest limit is on.
                    seekBarRestTime.setTouch(false);
                } else {
                    UsageLimitUtil.setRestTimeSwitch(context, true);
                    seekBarRestTime.setTouch(true);
                }
            }
            break;
            default:
                break;
        }
    }


    /**
     * 跟新缓存,显示两位小数点
     */
    final void updateCacheSize() {
        // Plain float concatenation drops trailing zeros. For example, 1.5f shows as "1.5M" rather
        // than "1.50M", and an empty cache shows "0.0M".
        tvCleanSize.setText(getCacheSizeMb() + "M");
    }

    /**
     * 获取小数点两位文件大小
     */
    private static float getCacheSizeMb() {
        // Converts bytes to megabytes. For example, 3,670,016 bytes divided by 1,048,576 gives
        // 3.5.
        float cacheMb = Phoenix.getMainDiskStorageCacheSize() / (1024f * 1024f);
        // US symbols force a dot as the decimal separator, so Float.parseFloat can read the
        // formatted text back. A comma-separator locale would make parseFloat throw
        // NumberFormatException.
        DecimalFormat decimalFormat = new DecimalFormat("0.00", new DecimalFormatSymbols(Locale.US));
        return Float.parseFloat(decimalFormat.format(cacheMb));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        /*
         *Free the cached bitmaps of the seek bars*/
        if (seekBarRestTime != null)
            seekBarRestTime.recycleBitmaps();
        if (seekBarUserTime != null)
            seekBarUserTime.recycleBitmaps();
    }
}
