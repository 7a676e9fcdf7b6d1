/*
 * Stand-in for the Fresco helper com.facebook.fresco.helper (not served): small working
 * replacement written from the app's calls. Builds Fresco's own pipeline config, with encoded
 * images held in Java buffers (no native memory library needed).
 */
package com.facebook.fresco.helper.config;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.imagepipeline.listener.RequestListener;
import com.facebook.imagepipeline.producers.NetworkFetcher;

import java.util.Set;

public class PhoenixConfig {
    public static class Builder {
        private final ImagePipelineConfig.Builder builder;

        public Builder(Context context) {
            builder = ImagePipelineConfig.newBuilder(context).setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY);
        }

        public Builder setNetworkFetcher(NetworkFetcher fetcher) {
            builder.setNetworkFetcher(fetcher);
            return this;
        }

        public Builder setRequestListeners(Set<RequestListener> listeners) {
            builder.setRequestListeners(listeners);
            return this;
        }

        public ImagePipelineConfig build() {
            return builder.build();
        }
    }
}
