/*
 * Stand-in for com.lzy.okgo (not served): small working replacement written from the app's
 * calls. The callback is OkHttp's own: it hears the answer on OkHttp's thread.
 */
package com.lzy.okgo.request;

import com.lzy.okgo.OkGo;

import java.util.Map;

import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Request;

public class GetRequest {
    private final String url;
    private Object tag;
    private Map<String, String> params;

    public GetRequest(String url) {
        this.url = url;
    }

    public GetRequest tag(Object tag) {
        this.tag = tag;
        return this;
    }

    /** Query parameters added to the URL; null adds none. */
    public GetRequest params(Map<String, String> params) {
        this.params = params;
        return this;
    }

    public void execute(Callback callback) {
        HttpUrl.Builder urlBuilder = HttpUrl.get(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> param : params.entrySet()) {
                urlBuilder.addQueryParameter(param.getKey(), param.getValue());
            }
        }
        OkGo.client.newCall(new Request.Builder().url(urlBuilder.build()).tag(tag).build()).enqueue(callback);
    }
}
