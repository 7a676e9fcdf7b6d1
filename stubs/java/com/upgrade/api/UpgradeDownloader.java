/*
 * Stand-in for com.upgrade.api (not served): small working replacement written from the app's
 * calls.
 */
package com.upgrade.api;

public class UpgradeDownloader {
    /** The APK download in progress, if any. */
    static ApkFileCallback current;

    public interface DownloadListener {
        void onStart();

        /** true once the whole file is written, false when the download failed. */
        void onComplete(boolean success);

        /** Fraction done, 0 to 1. */
        void onProgress(float progress);
    }

    /** Stops the APK download in progress; its listener hears nothing more. */
    public static synchronized void cancelDownload() {
        if (current != null) {
            current.cancelled = true;
            current = null;
        }
    }
}
