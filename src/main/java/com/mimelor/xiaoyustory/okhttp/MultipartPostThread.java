package com.mimelor.xiaoyustory.okhttp;

import android.os.Message;

import com.mimelor.xiaoyustory.core.SafeHandler;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.ab;
import okhttp3.e;
import okhttp3.f;
import okhttp3.u;
import okhttp3.v;
import okhttp3.w;
import okhttp3.x;
import okhttp3.y;
import okhttp3.z;

/**
 * Sends a multipart POST of params to url on this thread and posts the result to the callback.
 * Success and failure both use what = 2: obj holds the response text on success and is null on
 * failure.
 */
public final class MultipartPostThread extends Thread {
    public static final v mp3MediaType = v.a("audio/mp3");
    public x httpClient;
    private SafeHandler callback;
    private int messageWhat;
    private Map<String, Object> params;
    private String url;

    public MultipartPostThread(SafeHandler callback, Map<String, Object> map, String url) {
        this.params = null;
        this.url = null;
        this.callback = null;
        this.messageWhat = 0;
        this.httpClient = new x.a().a(new u() {
            @Override
            public final ab intercept(u.a chain) throws IOException {
                // Rebuilds the request unchanged and proceeds with it
                return chain.a(chain.a().a().a());
            }
        }).b(15L, TimeUnit.SECONDS).c(15L, TimeUnit.SECONDS).a(15L, TimeUnit.SECONDS).a();
        this.params = map;
        this.url = url;
        this.callback = callback;
        // Always 2, so receivers tell success from failure only by whether obj is null.
        this.messageWhat = 2;
    }

    @Override
    public final void run() {
        w.a builder = new w.a().a(w.e);
        if (this.params != null) {
            // Entries with null values are left out. File values become file parts typed audio/mp3
            // whatever their real type, and any other value is sent as its toString() text.
            for (Map.Entry entry : this.params.entrySet()) {
                if (entry.getValue() != null) {
                    if (entry.getValue() instanceof File) {
                        File file = (File) entry.getValue();
                        builder.a((String) entry.getKey(), file.getName(), w.a(mp3MediaType, file));
                        continue;
                    }
                    builder.a((String) entry.getKey(), entry.getValue().toString());
                }
            }
        }
        w body = builder.a();
        y.a(this.httpClient, new z.a().a(this.url).a("POST", body).a(), false).a(new f() {
            @Override
            public final void a(e call, ab response) throws IOException {
                String responseBody = response.g.e();
                // With no callback the result is dropped, but the call is still closed below.
                if (MultipartPostThread.this.callback != null) {
                    Message obtainMessage = MultipartPostThread.this.callback.handler.obtainMessage();
                    obtainMessage.what = MultipartPostThread.this.messageWhat;
                    obtainMessage.obj = responseBody;
                    MultipartPostThread.this.callback.sendMessage(obtainMessage);
                }
                call.c();
            }

            @Override
            public final void a(e call, IOException exception) {
                if (MultipartPostThread.this.callback != null) {
                    Message obtainMessage = MultipartPostThread.this.callback.handler.obtainMessage();
                    obtainMessage.what = MultipartPostThread.this.messageWhat;
                    // A null obj is the only failure signal the receiver gets.
                    obtainMessage.obj = null;
                    MultipartPostThread.this.callback.sendMessage(obtainMessage);
                }
                call.c();
            }
        });
    }
}
