/*
 * Presents an app upgrade offer as a dialog fragment and, when the user accepts, downloads the
 * package and launches the system installer. newInstance stores the package info in a static field
 * that onCreateView, the click handler and UpdatePermissionCallback all read, so it must be called
 * before the dialog is shown. For a mandatory update, onCreateView hides cancel and blocks
 * dismissal. The OK button asks for storage permission on API 23 and later before startDownload
 * runs; older versions download directly. A listener handed to ApkFileCallback reacts to start,
 * progress and completion, and destroying the fragment cancels the download.
 */
package com.mimelor.xiaoyustory.widget;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.common.commontool.permisssion.PermissionRequest;
import com.common.commontool.util.ScreenUtils;
import com.common.commontool.widget.CustomToast;
import com.mimelor.xiaoyustory.R;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.lzy.okgo.OkGo;
import com.upgrade.api.ApkFileCallback;
import com.upgrade.api.UpgradeDownloader;
import com.upgrade.api.UpgradePackageInfo;

import java.io.File;

public class UpdateDialog extends DialogFragment implements View.OnClickListener {
    /**
     * The tag
     */
    public static final String TAG = "j";
    private View rootView = null;
    /**
     * The upgrade information
     */
    static UpgradePackageInfo upgradeInfo;
    RelativeLayout detailLayout = null;
    RelativeLayout progressLayout = null;
    TextView percentText = null;
    ProgressBar progressBar = null;
    private TextView detailText = null;

    TextView cancelButton = null;
    TextView okButton = null;
    /**
     * The listener.
     */
    private UpdateListener listener = null;
    CustomToast toast = null;

    /**
     * Instantiates a new update dialog fragment
     *
     * @param upgradePackageInfo the upgrade package info
     * @return the update dialog fragment
     */
    public static UpdateDialog newInstance(UpgradePackageInfo upgradePackageInfo) {
        UpdateDialog updateDialogFragment = new UpdateDialog();
        UpdateDialog.upgradeInfo = upgradePackageInfo;

        return updateDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // No title bar; the app's Dialog theme supplies the window style.
        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = R.style.Dialog;

        setStyle(style, theme);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without package info there is nothing to show, so the fragment dismisses itself and
        // returns no view.
        if (upgradeInfo == null) {
            dismiss();
            return null;
        }
        this.rootView = inflater.inflate(R.layout.update_dialog, null);
        this.detailLayout = (RelativeLayout) rootView.findViewById(R.id.rl_update_detail);
        this.progressLayout = (RelativeLayout) rootView.findViewById(R.id.rl_progress_layout);
        this.detailText = (TextView) rootView.findViewById(R.id.tv_update_detail);
        this.percentText = (TextView) rootView.findViewById(R.id.tv_percent);
        this.progressBar = (ProgressBar) rootView.findViewById(R.id.update_progress);
        this.okButton = (TextView) rootView.findViewById(R.id.tv_ok);
        this.cancelButton = (TextView) rootView.findViewById(R.id.tv_cancel);
        this.toast = new CustomToast(getActivity());

        // update mode 1: the update is required
        if (upgradeInfo.getUpdateMode() == 1) {
            this.cancelButton.setVisibility(View.GONE);
            // Fresh WRAP_CONTENT params with zero margins replace the ones from the layout file,
            // so any RelativeLayout alignment rules on the button are dropped.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.setMargins(0, 0, 0, 0);
            this.okButton.setLayoutParams(params);
            // This can run here because DialogFragment creates its dialog before onCreateView is
            // called.
            setNonCancelable();
        } else {
            this.cancelButton.setVisibility(View.VISIBLE);
        }
        // set update description
        String content = upgradeInfo.getDescription();
        // The description uses '|' as a line separator, escaped for the regex; "a|b" becomes
        // "a\nb\n", each part followed by a newline.
        String[] detailArray = content.split("\\|");
        if (detailArray != null && detailArray.length > 0) {
            String detail = "";
            for (int i = 0; i < detailArray.length; i++) {
                detail += detailArray[i] + "\n";
            }
            this.detailText.setText(detail);
        }

        this.okButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);


        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        if (getDialog() == null)
            return;

        setCancelable(true);
        // On a screen 1080 px wide this gives 1080*6/7 = 925 px, with integer division dropping
        // the fraction.
        int dialogWidth = ScreenUtils.getScreenWidth(getActivity()) * 6 / 7;
        int dialogHeight = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setLayout(dialogWidth, dialogHeight);
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        try {
            // The fragment is removed in its own transaction before super.show adds it. An
            // IllegalStateException from either call is swallowed, and the dialog is then not
            // shown.
            manager.beginTransaction().remove(this).commit();
            super.show(manager, tag);
        } catch (IllegalStateException e) {
            // suppress
        }
    }

    final void setNonCancelable() {
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        getDialog().setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Consumes the back key so it cannot close the dialog; other keys pass through.
                if (keyCode == KeyEvent.KEYCODE_BACK)
                    return true;
                return false;
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_cancel:
                // Cancel stays visible during a download, so this stops a running download before
                // closing.
                UpgradeDownloader.cancelDownload();
                dismiss();
                break;
            case R.id.tv_ok:
                // From API 23 storage permission is asked for at run time; the rationale handler
                // and the callback both hold this dialog so they can start the download or show a
                // failure toast.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PermissionRequest pr = PermissionRequest.create(getActivity());
                    pr.rationaleHandler = new UpdatePermissionRequestListener(this);
                    pr.addPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE).
                            request(new UpdatePermissionCallback(this));
                } else {
                    startDownload(upgradeInfo);
                }
                break;

        }
    }

    final void startDownload(final UpgradePackageInfo upgradeInfo) {

        String apkDirectory = ApkConfig.apkDirectory;
        final UpgradeDownloader.DownloadListener callBack = new UpgradeDownloader.DownloadListener() {
            @Override
            public void onStart() {
                // Once downloading starts, back and outside touches can no longer close the
                // dialog; only the cancel button, made visible here, stops it.
                setNonCancelable();
                detailLayout.setVisibility(View.GONE);
                okButton.setVisibility(View.GONE);
                cancelButton.setVisibility(View.VISIBLE);
                progressLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onComplete(final boolean isPatch) {

                // A true flag is handled as a finished download to install; false is treated as a
                // failure and shown as a toast.
                if (isPatch) {
                    // Installation only goes ahead when the package name equals this app's own
                    // package string.
                    if ("com.mimelor.xiaoyustory".equals(upgradeInfo.getPackageName())) {
                        // The activity is fetched after dismissing; the null check further down
                        // guards the install launch if it is gone.
                        dismiss();
                        // install the downloaded package
                        Context activity = getActivity();
                        String apkDir = ApkConfig.apkDirectory;
                        if (upgradeInfo != null) {
                            String packageName = upgradeInfo.getPackageName();
                            if (packageName != null && !"null".equals(packageName) && !TextUtils.isEmpty(packageName)) {
                                // Directory and name match the ones passed to ApkFileCallback, so
                                // this is where the downloaded file is expected.
                                File file = new File(apkDir, upgradeInfo.getName());
                                if (file.exists()) {
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setDataAndType(FileProvider.getUriForFile(activity,
                                                upgradeInfo.getPackageName() + ".fileProvider", file),
                                                "application/vnd.android.package-archive");
                                    } else {
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        intent.setDataAndType(Uri.parse("file://" + file.toString()),
                                                "application/vnd.android.package-archive");
                                    }
                                    // The installer starts only if some activity can handle the
                                    // intent, and this process is killed right after it starts.
                                    if (activity != null && activity.getPackageManager() != null
                                            && activity.getPackageManager().queryIntentActivities(intent, 0) != null
                                            && activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0) {
                                        activity.startActivity(intent);
                                        android.os.Process.killProcess(android.os.Process.myPid());
                                    }
                                }
                            }
                        }
                    }
                } else {
                    dismiss();
                    CustomToast toast = new CustomToast(getActivity());
                    toast.show(R.string.download_fail);
                }
            }

            @Override
            public void onProgress(float progress) {
                // progress is treated as a 0 to 1 fraction, so 0.456 becomes 45 after the cast
                // truncates it.
                long percent = (long) (progress * 100);
                // Skips UI updates once the fragment is no longer attached to an activity.
                if (getActivity() != null) {
                    progressBar.setMax(100);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress((int) percent);
                    percentText.setText(percent + "%");
                }
            }
        };
        // The request is tagged "download", and the file is saved in ApkConfig.apkDirectory under
        // the name from upgradeInfo.
        OkGo.get(upgradeInfo.getDownloadUrl()).tag("download").params(null)
                .execute(new ApkFileCallback(apkDirectory, upgradeInfo.getName(), callBack, upgradeInfo));
    }

    @Override
    public void dismiss() {
        // dismissAllowingStateLoss lets download callbacks dismiss the dialog after the activity
        // has saved its state without throwing.
        super.dismissAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any ongoing download when the fragment is destroyed.
        UpgradeDownloader.cancelDownload();
    }

    /**
     * The listener interface for receiving update events.
     */
    public interface UpdateListener {
    }
}
