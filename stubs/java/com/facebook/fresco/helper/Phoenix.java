/*
 * Stand-in for the Fresco helper com.facebook.fresco.helper (not served): small working
 * replacement written from the app's calls. Loads a URL (or a local file path) into a
 * SimpleDraweeView, or fetches it as a Bitmap, through Fresco's image pipeline.
 */
package com.facebook.fresco.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.fresco.helper.listener.IResult;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.datasource.BaseBitmapDataSubscriber;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;

public class Phoenix {
    public static void init(Context context, ImagePipelineConfig config) {
        Fresco.initialize(context, config);
    }

    public static Loader with(SimpleDraweeView view) {
        return new Loader(view, view.getContext());
    }

    public static Loader with(Context context) {
        return new Loader(null, context);
    }

    public static void evictFromCache(String url) {
        Fresco.getImagePipeline().evictFromCache(toUri(url));
    }

    public static void clearCaches() {
        Fresco.getImagePipeline().clearCaches();
    }

    /** Bytes in the main disk cache (Fresco answers -1 until it has counted them: none). */
    public static long getMainDiskStorageCacheSize() {
        return Math.max(0, ImagePipelineFactory.getInstance().getMainFileCache().getSize());
    }

    /** A path starting with "/" is a local file. */
    static Uri toUri(String url) {
        return url.startsWith("/") ? Uri.fromFile(new File(url)) : Uri.parse(url);
    }

    public static class Loader {
        private final SimpleDraweeView view;
        private final Context context;
        private String url;
        private int width;
        private int height;
        private IResult<Bitmap> result;

        Loader(SimpleDraweeView view, Context context) {
            this.view = view;
            this.context = context;
        }

        public Loader setUrl(String url) {
            this.url = url;
            return this;
        }

        /** With a height, decodes the image down to about this size. */
        public Loader setWidth(int width) {
            this.width = width;
            return this;
        }

        public Loader setHeight(int height) {
            this.height = height;
            return this;
        }

        /** Without a view, load() hands the decoded Bitmap (null on failure) here, on the main thread. */
        public Loader setResult(IResult<Bitmap> result) {
            this.result = result;
            return this;
        }

        public void load(String url) {
            setUrl(url).load();
        }

        public void load() {
            ImageRequestBuilder builder = ImageRequestBuilder.newBuilderWithSource(toUri(url));
            if (width > 0 && height > 0) {
                builder.setResizeOptions(new ResizeOptions(width, height));
            }
            ImageRequest request = builder.build();
            if (view != null) {
                view.setController(Fresco.newDraweeControllerBuilder().setImageRequest(request)
                        .setOldController(view.getController()).build());
                return;
            }
            Fresco.getImagePipeline().fetchDecodedImage(request, context).subscribe(new BaseBitmapDataSubscriber() {
                @Override
                protected void onNewResultImpl(Bitmap bitmap) {
                    // the pipeline keeps its bitmap; the caller gets a copy it may hold on to
                    result.onResult(bitmap == null ? null : bitmap.copy(bitmap.getConfig(), false));
                }

                @Override
                protected void onFailureImpl(DataSource<CloseableReference<CloseableImage>> dataSource) {
                    result.onResult(null);
                }
            }, UiThreadImmediateExecutorService.getInstance());
        }
    }
}
