/*
 * Stand-in for com.upgrade.api (not served): small working replacement written from the app's
 * calls. Writes the downloaded APK to dir/name, reporting start, progress and completion to the
 * listener on the main thread.
 */
package com.upgrade.api;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class ApkFileCallback implements Callback {
    private final File file;
    private final UpgradeDownloader.DownloadListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    volatile boolean cancelled;

    public ApkFileCallback(String dir, String name, UpgradeDownloader.DownloadListener listener, UpgradePackageInfo info) {
        this.file = new File(dir, name);
        this.listener = listener;
        synchronized (UpgradeDownloader.class) {
            UpgradeDownloader.cancelDownload();
            UpgradeDownloader.current = this;
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        post(2, 0);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code());
            }
            post(0, 0);
            long total = response.body().contentLength();
            file.getParentFile().mkdirs();
            InputStream in = response.body().byteStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                for (int n; (n = in.read(buffer)) != -1 && !cancelled; ) {
                    out.write(buffer, 0, n);
                    done += n;
                    post(1, total > 0 ? (float) done / total : 0);
                }
            } finally {
                out.close();
            }
            post(3, 0);
        } catch (IOException e) {
            post(2, 0);
        } finally {
            response.close();
        }
    }

    /** 0 start, 1 progress, 2 failed, 3 complete; nothing once cancelled. */
    private void post(final int what, final float progress) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (cancelled) {
                    return;
                }
                if (what == 0) {
                    listener.onStart();
                } else if (what == 1) {
                    listener.onProgress(progress);
                } else {
                    listener.onComplete(what == 3);
                }
            }
        });
    }
}
