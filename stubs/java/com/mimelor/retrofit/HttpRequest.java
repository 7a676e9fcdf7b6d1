/*
 * Stand-in for com.mimelor.retrofit (not served): small working replacement written from the
 * app's calls. Real HTTP over OkHttp: GET with the params as query, form POST, multipart upload.
 * String.class hands over the body text, another class is parsed from the body with Gson. A
 * non-2xx answer, an I/O failure or a bad body reaches onError; a request cancelled by tag
 * reaches nothing. Results arrive on the main thread.
 */
package com.mimelor.retrofit;

import com.google.gson.Gson;
import com.mimelor.retrofit.interfaces.Listener;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HttpRequest {
    private final Object tag;
    private final String url;
    private final Map<String, String> params;

    HttpRequest(Builder builder) {
        this.tag = builder.tag;
        this.url = builder.url;
        this.params = builder.params;
    }

    public <T> void get(Class<T> type, Listener<T> listener) {
        send(null, type, listener);
    }

    public <T> void get(Class<T> type, HttpCallback<T> callback) {
        get(type, toListener(callback));
    }

    /** POSTs the params as a form body; the URL keeps its own query. */
    public <T> void postForm(Class<T> type, Listener<T> listener) {
        FormBody.Builder form = new FormBody.Builder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.add(param.getKey(), param.getValue());
        }
        send(form.build(), type, listener);
    }

    public <T> void postForm(Class<T> type, HttpCallback<T> callback) {
        postForm(type, toListener(callback));
    }

    /** POSTs the params and the file (as part fieldName) as a multipart form. */
    public <T> void uploadFile(String fieldName, File file, Class<T> type, Listener<T> listener) {
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, String> param : params.entrySet()) {
            form.addFormDataPart(param.getKey(), param.getValue());
        }
        form.addFormDataPart(fieldName, file.getName(),
                RequestBody.create(MediaType.parse("application/octet-stream"), file));
        send(form.build(), type, listener);
    }

    private static <T> Listener<T> toListener(final HttpCallback<T> callback) {
        return new Listener<T>() {
            @Override
            public void onSuccess(T data) {
                callback.success(data);
            }

            @Override
            public void onError(Throwable e) {
                callback.failure(e);
            }
        };
    }

    /** GET when body is null, else POST of the body. */
    private <T> void send(RequestBody body, final Class<T> type, final Listener<T> listener) {
        final RetrofitClient client = RetrofitClient.getInstance();
        Request request;
        try {
            HttpUrl.Builder urlBuilder = client.baseUrl.newBuilder(url);
            if (body == null) {
                for (Map.Entry<String, String> param : params.entrySet()) {
                    urlBuilder.addQueryParameter(param.getKey(), param.getValue());
                }
            }
            request = new Request.Builder().url(urlBuilder.build()).method(body == null ? "GET" : "POST", body)
                    .tag(tag).build();
        } catch (RuntimeException e) { // no URL, or not one
            deliver(null, listener, null, e);
            return;
        }
        client.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(call, listener, null, e);
            }

            @Override
            @SuppressWarnings("unchecked")
            public void onResponse(Call call, Response response) {
                try {
                    String text = response.body().string();
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code() + " " + call.request().url());
                    }
                    deliver(call, listener, type == String.class ? (T) text : new Gson().fromJson(text, type), null);
                } catch (IOException | RuntimeException e) {
                    deliver(call, listener, null, e);
                }
            }
        });
    }

    private static <T> void deliver(final Call call, final Listener<T> listener, final T result, final Throwable error) {
        RetrofitClient.getInstance().mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (call != null && call.isCanceled()) {
                    return;
                }
                if (error == null) {
                    listener.onSuccess(result);
                } else {
                    listener.onError(error);
                }
            }
        });
    }

    public static class Builder {
        private Object tag;
        private String url;
        private final Map<String, String> params = new LinkedHashMap<>();

        public Builder tag(Object tag) {
            this.tag = tag;
            return this;
        }

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /** A null value leaves the parameter out. */
        public Builder param(String key, String value) {
            if (value != null) {
                params.put(key, value);
            }
            return this;
        }

        public Builder params(Map<String, String> params) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                param(param.getKey(), param.getValue());
            }
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
