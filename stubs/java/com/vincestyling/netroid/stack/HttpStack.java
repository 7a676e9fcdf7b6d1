/*
 * Stand-in for Netroid, com.vincestyling.netroid (not served; the app used a modified fork):
 * small working replacement with readable names, written from the app's calls (DownloadService).
 */
package com.vincestyling.netroid.stack;

import com.vincestyling.netroid.Request;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Response;

/** Sends a request's GET over OkHttp. */
public class HttpStack {
    private static final OkHttpClient client = new OkHttpClient();
    private final String userAgent;

    public HttpStack(String userAgent) {
        this.userAgent = userAgent;
    }

    /** Asks for the bytes from rangeStart on when it is above 0. */
    public Response performRequest(Request request, long rangeStart) throws IOException {
        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.url).header("User-Agent", userAgent);
        if (rangeStart > 0) {
            builder.header("Range", "bytes=" + rangeStart + "-");
        }
        return client.newCall(builder.build()).execute();
    }
}
