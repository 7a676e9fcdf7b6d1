/*
 * Stand-in for Netroid, com.vincestyling.netroid (not served; the app used a modified fork):
 * small working replacement with readable names, written from the app's calls (DownloadService).
 * Every call arrives on the main thread.
 */
package com.vincestyling.netroid;

public abstract class Listener<T> {
    /** The request is about to be sent. */
    public void onPreExecute() {
    }

    /** The size of the whole file, once known. */
    public void onFileSize(long fileSize) {
    }

    public void onProgressChange(long fileSize, long downloadedSize) {
    }

    public void onSuccess(T response) {
    }

    public void onError(NetroidError error) {
    }

    /** The request was cancelled before it finished. */
    public void onCancel() {
    }
}
