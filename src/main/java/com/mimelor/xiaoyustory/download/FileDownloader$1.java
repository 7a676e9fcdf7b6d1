package com.mimelor.xiaoyustory.download;

import com.vincestyling.netroid.RequestQueue;

/** The service's file downloader: one download at a time. */
public final class FileDownloader$1 extends com.vincestyling.netroid.toolbox.FileDownloader {
    public FileDownloader$1(RequestQueue requestQueue) {
        super(requestQueue, 1);
    }
}
