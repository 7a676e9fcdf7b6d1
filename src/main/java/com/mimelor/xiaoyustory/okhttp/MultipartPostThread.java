/*
 * Builds a multipart form POST from a map of fields and sends it asynchronously with OkHttp, then
 * reports the outcome to a SafeHandler as a Message. The constructor stores the arguments and sets
 * up a client with 15-second read, write and connect timeouts. run() assembles the body and
 * enqueues the call, so the result is delivered on OkHttp's callback thread rather than on this
 * thread. Success and failure both post a message with the same what code; only obj differs.
 */
package com.mimelor.xiaoyustory.okhttp;

import android.os.Message;

import com.mimelor.xiaoyustory.core.SafeHandler;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Request;

public final class MultipartPostThread extends Thread {
    /**
     * Every File value in the params map is sent with this media type, whatever the file actually
     * contains.
     */
    public static final MediaType mp3MediaType = MediaType.parse("audio/mp3");
    public OkHttpClient httpClient;
    private SafeHandler callback;
    private int messageWhat;
    private Map<String, Object> params;
    private String url;

    public MultipartPostThread(SafeHandler callback, Map<String, Object> map, String url) {
        this.params = null;
        this.url = null;
        this.callback = null;
        this.messageWhat = 0;
        this.httpClient = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public final Response intercept(Interceptor.Chain chain) throws IOException {
                // Rebuilds the request unchanged and proceeds with it
                return chain.proceed(chain.request().newBuilder().build());
            }
        }).readTimeout(15L, TimeUnit.SECONDS).writeTimeout(15L, TimeUnit.SECONDS).connectTimeout(15L, TimeUnit.SECONDS).build();
        this.params = map;
        this.url = url;
        this.callback = callback;
        // Fixed code used as Message.what for both success and failure, so a null obj is the
        // receiver's only sign that the request or body read failed.
        this.messageWhat = 2;
    }

    @Override
    public final void run() {
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (this.params != null) {
            // Null values are skipped. A File becomes a file part named by its file name, and any
            // other value is sent as text via toString(); for example {"id": 5} adds the field
            // id=5.
            for (Map.Entry entry : this.params.entrySet()) {
                if (entry.getValue() != null) {
                    if (entry.getValue() instanceof File) {
                        File file = (File) entry.getValue();
                        builder.addFormDataPart((String) entry.getKey(), file.getName(), RequestBody.create(mp3MediaType, file));
                        continue;
                    }
                    builder.addFormDataPart((String) entry.getKey(), entry.getValue().toString());
                }
            }
        }
        MultipartBody body = builder.build();
        this.httpClient.newCall(new Request.Builder().url(this.url).method("POST", body).build()).enqueue(new Callback() {
            @Override
            public final void onResponse(Call call, Response response) throws IOException {
                String responseBody;
                try {
                    // The body can be read only once; a read error is reported like a failure,
                    // with a null obj.
                    responseBody = response.body().string();
                } catch (IOException e) {
                    responseBody = null;
                }
                // Without a handler the response text is simply dropped.
                if (MultipartPostThread.this.callback != null) {
                    Message obtainMessage = MultipartPostThread.this.callback.handler.obtainMessage();
                    obtainMessage.what = MultipartPostThread.this.messageWhat;
                    obtainMessage.obj = responseBody;
                    MultipartPostThread.this.callback.sendMessage(obtainMessage);
                }
                call.cancel();
            }

            @Override
            public final void onFailure(Call call, IOException exception) {
                if (MultipartPostThread.this.callback != null) {
                    Message obtainMessage = MultipartPostThread.this.callback.handler.obtainMessage();
                    obtainMessage.what = MultipartPostThread.this.messageWhat;
                    // Failures reuse the success code, with obj left null.
                    obtainMessage.obj = null;
                    MultipartPostThread.this.callback.sendMessage(obtainMessage);
                }
                call.cancel();
            }
        });
    }
}
