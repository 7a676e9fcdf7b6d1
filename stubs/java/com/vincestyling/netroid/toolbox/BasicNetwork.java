/*
 * Stand-in for Netroid, com.vincestyling.netroid (not served; the app used a modified fork):
 * small working replacement with readable names, written from the app's calls (DownloadService).
 */
package com.vincestyling.netroid.toolbox;

import android.os.Handler;

import com.vincestyling.netroid.Listener;
import com.vincestyling.netroid.NetroidError;
import com.vincestyling.netroid.Request;
import com.vincestyling.netroid.stack.HttpStack;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.Response;

/**
 * Performs a download into storeFile (its folder made if missing): resumes after the bytes already
 * in the file when the server answers 206, else writes the file anew; posts the listener calls to
 * delivery.
 */
public class BasicNetwork {
    private final HttpStack stack;

    /**
     * The charset argument is dropped in this stub, whereas Netroid's BasicNetwork keeps it as the
     * default charset for decoding response text.
     */
    public BasicNetwork(HttpStack stack, String charset) {
        this.stack = stack;
    }

    /**
     * Unlike Netroid, where performRequest returns a NetworkResponse for the dispatcher to deliver
     * and a retry policy may repeat the request, this stub posts every listener call itself and
     * tries once.
     */
    public void performRequest(final Request request, Handler delivery) {
        if (request.cancelled) {
            post(delivery, request, 5, 0, 0, null);
            return;
        }
        post(delivery, request, 0, 0, 0, null);
        try {
            request.storeFile.getParentFile().mkdirs();
            long start = request.storeFile.length();
            Response response = stack.performRequest(request, start);
            try {
                if (!response.isSuccessful()) {
                    throw new IOException("HTTP " + response.code() + " " + request.url);
                }
                if (response.code() != 206) {
                    start = 0;
                }
                long total = start + response.body().contentLength();
                post(delivery, request, 1, total, 0, null);
                InputStream in = response.body().byteStream();
                OutputStream out = new FileOutputStream(request.storeFile, start > 0);
                try {
                    byte[] buffer = new byte[8192];
                    long done = start;
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        if (request.cancelled) {
                            post(delivery, request, 5, 0, 0, null);
                            return;
                        }
                        out.write(buffer, 0, n);
                        done += n;
                        post(delivery, request, 2, total, done, null);
                    }
                } finally {
                    out.close();
                }
            } finally {
                response.close();
            }
            post(delivery, request, 3, 0, 0, null);
        } catch (IOException e) {
            post(delivery, request, 4, 0, 0, new NetroidError(e));
        }
    }

    /** 0 pre-execute, 1 file size, 2 progress, 3 success, 4 error, 5 cancel. */
    private static void post(Handler delivery, final Request request, final int what, final long size,
            final long done, final NetroidError error) {
        delivery.post(new Runnable() {
            @Override
            public void run() {
                Listener<Void> listener = request.listener;
                switch (what) {
                case 0: listener.onPreExecute(); break;
                case 1: listener.onFileSize(size); break;
                case 2: listener.onProgressChange(size, done); break;
                case 3: request.finish(); listener.onSuccess(null); break;
                case 4: request.finish(); listener.onError(error); break;
                default: listener.onCancel(); break;
                }
            }
        });
    }
}
