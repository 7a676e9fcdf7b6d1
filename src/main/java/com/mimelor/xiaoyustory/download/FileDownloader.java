package com.mimelor.xiaoyustory.download;

import com.vincestyling.netroid.RequestQueue;
import com.vincestyling.netroid.toolbox.BasicNetwork;

/**
 * Holds the download machinery that DownloadService sets up in onCreate and clears in onDestroy.
 * No response cache and no image loader are used, so cache and loader stay null.
 */
public class FileDownloader {
    public static FileDownloader instance;

    public Object cache;
    public BasicNetwork network;
    public RequestQueue requestQueue;
    public com.vincestyling.netroid.toolbox.FileDownloader downloader;
    public Object loader;

    /** The service's file downloader: one download at a time. */
    public static final class SingleTaskDownloader extends com.vincestyling.netroid.toolbox.FileDownloader {
        public SingleTaskDownloader(RequestQueue requestQueue) {
            super(requestQueue, 1);
        }
    }
}
