/*
 * Stand-in for Netroid, com.vincestyling.netroid (not served; the app used a modified fork):
 * small working replacement with readable names, written from the app's calls (DownloadService).
 */
package com.vincestyling.netroid;

import java.io.File;

/** Download of url into storeFile (resumed from the bytes already there). */
public class Request {
    public final String url;
    public final File storeFile;
    public final Listener<Void> listener;
    /** Set to stop the request: it ends with onCancel. */
    public volatile boolean cancelled;

    public Request(String url, File storeFile, Listener<Void> listener) {
        this.url = url;
        this.storeFile = storeFile;
        this.listener = listener;
    }

    /** Runs on the main thread when the request ended with success or error. */
    public void finish() {
    }
}
