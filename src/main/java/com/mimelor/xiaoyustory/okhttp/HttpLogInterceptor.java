package com.mimelor.xiaoyustory.okhttp;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Logs each request and its answer. At BODY a text answer is logged too; a binary one (an image)
 * only by its size.
 */
public class HttpLogInterceptor implements Interceptor {
    private static final String TAG = "HttpLog";

    public enum Level {
        NONE, BODY
    }

    public Level level = Level.NONE;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        if (level == Level.NONE) {
            return chain.proceed(request);
        }
        Log.d(TAG, "--> " + request.method() + " " + request.url());
        Response response = chain.proceed(request);
        MediaType type = response.body().contentType();
        boolean text = type != null && ("text".equals(type.type()) || type.subtype().contains("json"));
        Log.d(TAG, "<-- " + response.code() + " " + request.url() + " " + response.body().contentLength() + " bytes");
        if (text) {
            Log.d(TAG, response.peekBody(Long.MAX_VALUE).string());
        }
        return response;
    }
}
