/*
 * Background task that copies the bytes at the first URL given to execute into the start-picture
 * file in 8 KB chunks. When anything fails it deletes the partly written file.
 */
package com.mimelor.xiaoyustory.download;

import android.content.Context;
import android.os.AsyncTask;

import com.mimelor.xiaoyustory.util.AppHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * 下载启动页图片到 AppHelper.getStartPicPath
 */
public class DownloadPicTask extends AsyncTask<String, Void, Void> {

    private final Context context;

    public DownloadPicTask(Context context) {
        // Keeps the application context rather than the one passed in, so a pending task does not
        // hold on to an Activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(String... urls) {
        // Only urls[0] is read; further arguments are ignored, and calling execute with none
        // throws, which is caught below.
        try (InputStream in = new URL(urls[0]).openStream();
             OutputStream out = new FileOutputStream(AppHelper.getStartPicPath(context))) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The streams are already closed by try-with-resources when this runs, so the
            // half-written image can be deleted and no truncated file is left.
            new File(String.valueOf(AppHelper.getStartPicPath(context))).delete();
        }
        return null;
    }
}
