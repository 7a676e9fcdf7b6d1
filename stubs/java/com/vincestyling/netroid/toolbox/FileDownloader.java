/*
 * Stand-in for Netroid, com.vincestyling.netroid (not served; the app used a modified fork):
 * small working replacement with readable names, written from the app's calls (DownloadService).
 */
package com.vincestyling.netroid.toolbox;

import com.vincestyling.netroid.Listener;
import com.vincestyling.netroid.Request;
import com.vincestyling.netroid.RequestQueue;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * Keeps the download tasks: at most parallelTaskCount download at once, the others wait in
 * order. A task leaves the queue when it succeeds, fails or is discarded; a paused one stays.
 */
public class FileDownloader {
    public final List<DownloadController> taskQueue = new LinkedList<>();
    private final RequestQueue requestQueue;
    private final int parallelTaskCount;

    public FileDownloader(RequestQueue requestQueue, int parallelTaskCount) {
        this.requestQueue = requestQueue;
        this.parallelTaskCount = parallelTaskCount;
    }

    /** Queues a download of url into storeFile; tag is not used here. */
    public DownloadController add(File storeFile, String url, String tag, int id, Listener<Void> listener) {
        DownloadController controller = new DownloadController(storeFile, url, id, listener);
        synchronized (taskQueue) {
            taskQueue.add(controller);
        }
        schedule();
        return controller;
    }

    /** The queued task for this file and id, or null. */
    public DownloadController find(String storeFilePath, int id) {
        synchronized (taskQueue) {
            for (DownloadController controller : taskQueue) {
                if (controller.id == id && controller.storeFile.equals(new File(storeFilePath))) {
                    return controller;
                }
            }
        }
        return null;
    }

    /** Starts waiting tasks while fewer than parallelTaskCount are downloading. */
    public void schedule() {
        synchronized (taskQueue) {
            int running = 0;
            for (DownloadController controller : taskQueue) {
                if (controller.status == DownloadController.DOWNLOADING) {
                    running++;
                }
            }
            for (DownloadController controller : taskQueue) {
                if (running < parallelTaskCount && controller.status == DownloadController.WAITING) {
                    controller.start();
                    running++;
                }
            }
        }
    }

    public class DownloadController {
        public static final int WAITING = 0;
        public static final int DOWNLOADING = 1;
        public static final int PAUSED = 2;

        public int status = WAITING;
        /** The request of the current run, null before the first. */
        public Request request;
        final File storeFile;
        final String url;
        final int id;
        final Listener<Void> listener;

        DownloadController(File storeFile, String url, int id, Listener<Void> listener) {
            this.storeFile = storeFile;
            this.url = url;
            this.id = id;
            this.listener = listener;
        }

        void start() {
            status = DOWNLOADING;
            request = new Request(url, storeFile, listener) {
                @Override
                public void finish() {
                    synchronized (taskQueue) {
                        taskQueue.remove(DownloadController.this);
                    }
                    schedule();
                }
            };
            requestQueue.add(request);
        }

        /** A paused task waits again for its turn. */
        public void resume() {
            if (status == PAUSED) {
                status = WAITING;
                schedule();
            }
        }

        /** Stops the task and takes it out of the queue. */
        public void discard() {
            synchronized (taskQueue) {
                if (status == DOWNLOADING) {
                    request.cancelled = true;
                }
                taskQueue.remove(this);
            }
            schedule();
        }
    }
}
