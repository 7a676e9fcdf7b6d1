/*
 * Stand-in for Netroid, com.vincestyling.netroid (not served; the app used a modified fork):
 * small working replacement with readable names, written from the app's calls (DownloadService).
 */
package com.vincestyling.netroid;

import android.os.Handler;

import com.vincestyling.netroid.toolbox.BasicNetwork;

import java.util.concurrent.BlockingQueue;

/** Takes requests off the network queue one by one and performs them. */
public class NetworkDispatcher extends Thread {
    private final BlockingQueue<Request> queue;
    private final BasicNetwork network;
    private final Handler delivery;

    public NetworkDispatcher(BlockingQueue<Request> queue, BasicNetwork network, Object cache, Handler delivery) {
        this.queue = queue;
        this.network = network;
        this.delivery = delivery;
    }

    @Override
    public void run() {
        while (true) {
            Request request;
            try {
                request = queue.take();
            } catch (InterruptedException e) { // stopped
                return;
            }
            network.performRequest(request, delivery);
        }
    }
}
