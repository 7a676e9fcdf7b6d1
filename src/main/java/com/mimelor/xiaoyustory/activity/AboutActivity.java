/*
 * Shows the installed version and, when AppConfig holds an upgrade package with a higher version
 * code, the new version name, its description and a row that opens UpdateDialog. initView compares
 * version codes and sets hasNewVersion. initData binds the views and chooses what to show from
 * that flag. onClick branches on the same flag to pick between a latest-version toast and the
 * upgrade flow; on API 23 and above it first asks for storage write permission.
 */
package com.mimelor.xiaoyustory.activity;

import android.Manifest;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.commontool.permisssion.PermissionActivity;
import com.common.commontool.permisssion.PermissionDialog;
import com.common.commontool.permisssion.PermissionRequest;
import com.common.commontool.permisssion.PermissionResultCallback;
import com.common.commontool.permisssion.RationaleHandler;
import com.common.commontool.util.AppUtils;
import com.mimelor.xiaoyustory.BaseActivity;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.widget.UpdateDialog;
import com.upgrade.api.UpgradePackageInfo;

/**
 * 关于我们
 */

public class AboutActivity extends BaseActivity implements View.OnClickListener, ApkConfig
{


    /**
     * Used both as the page name and as the fragment tag for the upgrade dialog.
     */
    public static final String logTag = "AboutActivity";

    private TextView titleView = null;
    private ImageView backButton = null;
    private TextView currentVersionView = null;
    private TextView newVersionView = null;
    private LinearLayout newVersionLayout = null;
    private RelativeLayout descriptionLayout = null;
    private TextView descriptionView = null;
    private ImageView newVersionIcon = null;

    private UpgradePackageInfo upgradeInfo = null;

    /**
     * False unless initView finds an upgrade package with a larger version code; initData and
     * onClick both branch on it, so initData depends on initView having set it.
     */
    private boolean hasNewVersion = false;

    /**
     * 升级弹窗
     */
    private UpdateDialog upgradeDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        this.pageName = logTag;
    }

    @Override
    protected final void initView()
    {
        // With no upgrade info in AppConfig the flag stays false and the page shows the
        // latest-version state.
        this.upgradeInfo = AppConfig.getInstance().upgradeInfo;
        if (upgradeInfo != null)
        {
            int currentVersionCode = upgradeInfo.getVersionCode();
            int versionCode = AppUtils.getVersionCode(getApplicationContext());
            // Strictly greater: with an installed code of 12, a package code of 13 gives true
            // while 12 gives false, so an equal or older package never offers an upgrade.
            hasNewVersion = (currentVersionCode > versionCode);
        }

    }

    @Override
    protected final void initData()
    {
        titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(R.string.about);
        backButton = (ImageView) findViewById(R.id.iv_back);
        currentVersionView = (TextView) findViewById(R.id.tv_current_version);
        newVersionView = (TextView) findViewById(R.id.tv_new_version);
        newVersionIcon = (ImageView) findViewById(R.id.iv_new_version_icon);
        newVersionLayout = (LinearLayout) findViewById(R.id.ll_new_version);
        descriptionLayout = (RelativeLayout) findViewById(R.id.rl_update_description);
        descriptionView = (TextView) findViewById(R.id.tv_update_description);

        String version = "";
        // Falls back to an empty string, so a null version name shows just the label rather than
        // the text null that string concatenation would produce.
        if (AppUtils.getVersionName(getApplicationContext()) != null)
        {
            version = AppUtils.getVersionName(getApplicationContext());
        }

        currentVersionView.setText(getString(R.string.current_version) + version);

        if (hasNewVersion)
        {
            // An empty description hides the description block instead of showing a blank area.
            if (!TextUtils.isEmpty(getUpdateDescription()))
            {
                descriptionView.setText(getUpdateDescription());
                descriptionLayout.setVisibility(View.VISIBLE);
            }
            else
            {
                descriptionLayout.setVisibility(View.GONE);
            }
            newVersionIcon.setVisibility(View.VISIBLE);
            String newVersion = "";
            if (upgradeInfo != null)
            {
                newVersion = upgradeInfo.getVersionName();
            }
            newVersionView.setText(newVersion);
        }
        else
        {
            // INVISIBLE keeps the icon's space in the layout, while the description block is
            // removed with GONE.
            newVersionIcon.setVisibility(View.INVISIBLE);
            descriptionLayout.setVisibility(View.GONE);
            newVersionView.setText(getString(R.string.latest_version));
        }
    }

    @Override
    protected final void initListener()
    {
        backButton.setOnClickListener(this);
        newVersionLayout.setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.iv_back:
            finish();
            break;
        case R.id.ll_new_version:
            if (hasNewVersion)
            {
                // From API 23 storage permission is granted at run time, so the dialog is shown
                // only after WRITE_EXTERNAL_STORAGE is granted; older versions grant it at install
                // and go straight to the dialog.
                if (Build.VERSION.SDK_INT >= 23) {
                    PermissionRequest request = PermissionRequest.create(this);
                    request.rationaleHandler = new RationaleHandler() {
                        @Override
                        public void showRationale(final PermissionActivity activity) {
                            final PermissionDialog dialog = new PermissionDialog(activity);
                            dialog.setFocus(PermissionDialog.FOCUS_DIR.FOCUS_YES);
                            dialog.show();
                            dialog.cancelCallback = new PermissionDialog.CancelCallback() {
                                @Override
                                public void onCancel() {
                                    activity.notifyDenied();
                                }
                            };
                        }
                    };
                    request.addPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE).request(new PermissionResultCallback() {
                        @Override
                        public void onSuccess() {
                            showUpgradeDialog();
                        }

                        @Override
                        public void onFailure() {
                            toast.show(R.string.permission_message_permission_failed);
                        }
                    });
                } else {
                    showUpgradeDialog();
                }
            }
            else
            {
                // Tapping the row without an upgrade only repeats the latest-version message.
                toast.show(R.string.latest_version);
            }
            break;
        default:
            break;
        }
    }

    /**
     * 获取升级描述
     */
    private String getUpdateDescription()
    {
        // Splits on the pipe character, escaped because split takes a regex, and ends each piece
        // with a newline: Fix A|Add B becomes Fix A, newline, Add B, newline. A null or empty
        // description, or no upgrade info, gives an empty string.
        String result = "";
        if (upgradeInfo != null && !TextUtils.isEmpty(upgradeInfo.getDescription()))
        {
            String[] description = upgradeInfo.getDescription().split("\\|");
            if (description != null && description.length > 0)
            {
                for (int i = 0; i < description.length; i++)
                {
                    result += description[i] + "\n";
                }
            }
        }
        return result;
    }

    final void showUpgradeDialog() {
        // The dialog is created once and reused on later taps, so it keeps the upgradeInfo it was
        // first built with.
        if (upgradeDialog == null) {
            upgradeDialog = UpdateDialog.newInstance(upgradeInfo);
        }
        upgradeDialog.show(getSupportFragmentManager(), logTag);
    }

    @Override
    protected final int getLayoutId()
    {
        return R.layout.activity_about;
    }
}
