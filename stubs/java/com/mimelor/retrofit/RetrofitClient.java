/*
 * Stand-in for com.mimelor.retrofit (not served): small working replacement written from the
 * app's calls. Holds the one OkHttp client that every HttpRequest goes through.
 */
package com.mimelor.retrofit;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public class RetrofitClient {
    private static RetrofitClient instance;

    final OkHttpClient client;
    final HttpUrl baseUrl;
    final Handler mainHandler = new Handler(Looper.getMainLooper());

    RetrofitClient(OkHttpClient client, HttpUrl baseUrl) {
        this.client = client;
        this.baseUrl = baseUrl;
    }

    public static RetrofitClient getInstance() {
        return instance;
    }

    /** Cancels the queued and running requests built with this tag; their listeners hear nothing. */
    public void cancel(Object tag) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
    }

    public void cancelAll() {
        client.dispatcher().cancelAll();
    }

    public static class Builder {
        private final OkHttpClient.Builder builder = new OkHttpClient.Builder();
        private String baseUrl;

        public Builder(Context context) {
        }

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            builder.connectTimeout(timeout, unit);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            builder.readTimeout(timeout, unit);
            return this;
        }

        /** With true, logs each request and its response code. */
        public Builder addLog(boolean log) {
            if (log) {
                builder.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        Response response = chain.proceed(chain.request());
                        Log.d("RetrofitClient", chain.request().method() + " " + chain.request().url() + " -> " + response.code());
                        return response;
                    }
                });
            }
            return this;
        }

        /** Relative request URLs are resolved against it. */
        public Builder baseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        /** Builds the client and makes it the one getInstance returns. */
        public RetrofitClient build() {
            instance = new RetrofitClient(builder.build(), HttpUrl.get(baseUrl));
            return instance;
        }
    }
}
