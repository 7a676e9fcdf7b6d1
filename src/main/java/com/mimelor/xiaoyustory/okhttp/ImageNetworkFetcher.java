/*
 * Plugs an OkHttp client into Fresco's image pipeline. Fresco creates a plain FetchState for each
 * request and calls fetch, which enqueues an asynchronous GET for the image URI. Fresco receives
 * the body stream on a successful status; any other status and any I/O error go to
 * callback.onFailure.
 */
package com.mimelor.xiaoyustory.okhttp;

import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.producers.BaseNetworkFetcher;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.NetworkFetcher;
import com.facebook.imagepipeline.producers.ProducerContext;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Fresco's network fetcher over the given OkHttp client: image downloads go through its
 * interceptors.
 */
public class ImageNetworkFetcher extends BaseNetworkFetcher<FetchState> {
    private final OkHttpClient client;

    public ImageNetworkFetcher(OkHttpClient client) {
        this.client = client;
    }

    @Override
    public FetchState createFetchState(Consumer<EncodedImage> consumer, ProducerContext context) {
        return new FetchState(consumer, context);
    }

    @Override
    public void fetch(FetchState fetchState, final NetworkFetcher.Callback callback) {
        // enqueue runs the call on OkHttp's dispatcher threads, so fetch returns at once and the
        // callbacks below run on those threads.
        client.newCall(new Request.Builder().url(fetchState.getUri().toString()).build()).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful()) {
                        // A non-2xx status is thrown as an IOException, so it takes the same
                        // onFailure path as a network error, with the status code and URL in the
                        // message.
                        throw new IOException("HTTP " + response.code() + " " + call.request().url());
                    }
                    // contentLength is -1 when the server sends no length, and Fresco then gets
                    // -1; the int cast holds only for bodies under 2 GiB.
                    callback.onResponse(response.body().byteStream(), (int) response.body().contentLength());
                } catch (IOException e) {
                    callback.onFailure(e);
                } finally {
                    // finally closes the response on both the success and the failure path,
                    // freeing its connection once the callback has returned.
                    response.close();
                }
            }
        });
    }
}
