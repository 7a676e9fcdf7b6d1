/*
 * Stand-in for Netroid, com.vincestyling.netroid (not served; the app used a modified fork):
 * small working replacement with readable names, written from the app's calls (DownloadService).
 * Requests wait in networkQueue until one of the dispatcher threads takes them; the caller
 * creates and starts the dispatchers.
 */
package com.vincestyling.netroid;

import android.os.Handler;
import android.os.Looper;

import com.vincestyling.netroid.toolbox.BasicNetwork;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RequestQueue {
    public final BlockingQueue<Request> cacheQueue = new LinkedBlockingQueue<>();
    public final BlockingQueue<Request> networkQueue = new LinkedBlockingQueue<>();
    /** There is no response cache here. */
    public final Object cache = null;
    public final BasicNetwork network;
    /** Hands listener calls to the main thread. */
    public final Handler delivery = new Handler(Looper.getMainLooper());
    public final NetworkDispatcher[] dispatchers = new NetworkDispatcher[4];
    public CacheDispatcher cacheDispatcher;

    public RequestQueue(BasicNetwork network) {
        this.network = network;
    }

    public void add(Request request) {
        networkQueue.add(request);
    }

    /** Stops the dispatcher threads. */
    public void stop() {
        if (cacheDispatcher != null) {
            cacheDispatcher.interrupt();
        }
        for (NetworkDispatcher dispatcher : dispatchers) {
            if (dispatcher != null) {
                dispatcher.interrupt();
            }
        }
    }
}
