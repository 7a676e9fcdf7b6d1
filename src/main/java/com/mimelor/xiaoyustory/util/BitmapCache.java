/*
 * Loads bitmaps for ImageViews from a local file or a url string and caches them as soft
 * references keyed by that path. displayImage answers from the cache at once; otherwise it decodes
 * on a new thread and posts the result through handler. Worker threads write the map while callers
 * read it, so every access synchronizes on the map.
 */
package com.mimelor.xiaoyustory.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 处理图片缓存的类
 *
 */
public class BitmapCache extends Activity {
    public final String className = getClass().getSimpleName();
    /**
     * new Handler() binds to the Looper of the thread that constructs this object, so posted
     * results run on that thread.
     */
    public Handler handler = new Handler();

    // 声明一个bitmap的缓存
    HashMap<String, SoftReference<Bitmap>> bitmapCache;

    public BitmapCache() {
        super();
        bitmapCache = new HashMap<String, SoftReference<Bitmap>>();
    }

    public final void displayImage(final ImageView imageView, final String filePath, final String url,
                                   final OnBitmapLoadedListener listener) {
        if (TextUtils.isEmpty(filePath) && TextUtils.isEmpty(url)) {
            return;
        }
        String key = null;
        boolean loadFromFile = true;
        // filePath wins over url: when both are given, filePath is the cache key and is tried
        // first.
        if (!TextUtils.isEmpty(filePath)) {
            key = filePath;
            loadFromFile = true;
        } else if (!TextUtils.isEmpty(url)) {
            key = url;
            loadFromFile = false;
        } else {
            return;
        }
        SoftReference<Bitmap> cacheRef;
        synchronized (bitmapCache) {
            cacheRef = bitmapCache.get(key);
        }
        if (cacheRef != null) {
            final Bitmap cacheBitmap = cacheRef.get();
            // On a hit the listener is called and the bitmap is also set directly on the view,
            // unlike the miss path below.
            if (cacheBitmap != null) {
                if (listener != null) {
                    listener.onBitmapLoaded(imageView, cacheBitmap, url);
                }
                imageView.setImageBitmap(cacheBitmap);
                return;
            }
        }
        imageView.setImageBitmap(null);
        final boolean flag = loadFromFile;
        final String name = key;
        new Thread() {
            Bitmap bitmap = null;

            @Override
            public final void run() {
                try {
                    // A full-size file decode is tried first; if it yields null, url is decoded as
                    // a local file path with downsampling. Any exception leaves bitmap null.
                    if (flag) {
                        bitmap = BitmapFactory.decodeFile(filePath);
                        if (bitmap == null) {
                            bitmap = decodeSampledBitmap(url);
                        }
                    } else {
                        bitmap = decodeSampledBitmap(url);
                    }
                } catch (Exception e) {
                }
                if (bitmap == null) {
                    new StringBuilder("-------thumb------").append(bitmap);
                } else {
                    // 加载完成后缓存图片
                    if (name != null && !TextUtils.isEmpty(name) && bitmap != null) {
                        synchronized (bitmapCache) {
                            bitmapCache.put(name, new SoftReference<Bitmap>(bitmap));
                        }
                    }
                }
                // With a listener, only the listener receives the result, which may be null, and
                // it must set the view itself; without one, the view is set directly. The third
                // listener argument is always url, not the cache key.
                if (listener != null) {
                    // 在主线程回调加载结果
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            listener.onBitmapLoaded(imageView, bitmap, url);
                        }
                    });
                } else {
                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }.start();

    }

    public interface OnBitmapLoadedListener {
        /**
         * 显示已经加到bitmap
         *
         * @param imageView
         * @param bitmap
         */
        void onBitmapLoaded(ImageView imageView, Bitmap bitmap, Object... params);

    }

    /**
     * Example: a 1000x600 image gives scale 2 (1000>>1 is 500, still above 256; 1000>>2 is 250 and
     * 600>>2 is 150), so inSampleSize is 4.
     */
    public static Bitmap decodeSampledBitmap(String path) throws IOException {
        int thumbNailSize = 256;

        BufferedInputStream in = new BufferedInputStream(new FileInputStream(new File(path)));
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeStream(in, null, options);
        in.close();
        int scale = 0;
        while ((options.outWidth >> scale) > thumbNailSize || (options.outHeight >> scale) > thumbNailSize) {
            scale++;
        }

        in = new BufferedInputStream(new FileInputStream(new File(path)));
        options.inSampleSize = (int) Math.pow(2.0, scale);
        options.inJustDecodeBounds = false;
        try {
            return BitmapFactory.decodeStream(in, null, options);
        } finally {
            in.close();
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

}
