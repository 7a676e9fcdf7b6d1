/*
 * Stand-in for Netroid, com.vincestyling.netroid (not served; the app used a modified fork):
 * small working replacement with readable names, written from the app's calls (DownloadService).
 */
package com.vincestyling.netroid;

import android.os.Handler;

import java.util.concurrent.BlockingQueue;

/** With no cache, passes every request of the cache queue on to the network queue. */
public class CacheDispatcher extends Thread {
    private final BlockingQueue<Request> cacheQueue;
    private final BlockingQueue<Request> networkQueue;

    public CacheDispatcher(BlockingQueue<Request> cacheQueue, BlockingQueue<Request> networkQueue, Object cache,
            Handler delivery) {
        this.cacheQueue = cacheQueue;
        this.networkQueue = networkQueue;
    }

    @Override
    public void run() {
        try {
            while (true) {
                networkQueue.put(cacheQueue.take());
            }
        } catch (InterruptedException e) { // stopped
        }
    }
}
