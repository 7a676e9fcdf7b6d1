package com.mimelor.xiaoyustory;

import android.arch.lifecycle.ViewModelProvider;
import android.preference.PreferenceManager;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.listener.BaseRequestListener;
import com.facebook.imagepipeline.listener.ForwardingRequestListener;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.soloader.SoLoader;
import com.mimelor.retrofit.RetrofitClient;

import de.greenrobot.event.EventBus;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;

import stubserver.StubServer;

/**
 * The host's part under Robolectric: each test is a new process, so the statics a process would
 * lose (the event bus, the view model factory's application) start anew; Fresco gets no native
 * libraries, MediaPlayer gets media info, and the app is pointed at the stand-in server on this
 * machine (started once per test run, on a free port). As each test ends, its requests still
 * queued or running are cancelled and its image loads are let finish, so no reply reaches the next
 * test.
 */
public class TestProApplication extends ProApplication {
    /** Ids of the image requests that Fresco has started and not yet ended. */
    private final Set<String> imageLoads = ConcurrentHashMap.newKeySet();

    @Override
    public void onCreate() {
        ReflectionHelpers.setStaticField(EventBus.class, "defaultInstance", null);
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory.class, "sInstance", null);
        SoLoader.setInTestMode();
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        startServer();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("serverHost", "127.0.0.1")
                .putString("serverPort", System.getProperty("stubserver.port")).commit();
        super.onCreate();
        ((ForwardingRequestListener) Fresco.getImagePipeline().getRequestListenerForRequest(
                ImageRequest.fromUri("file:///"), null)).addRequestListener(new BaseRequestListener() {
            @Override
            public void onRequestStart(ImageRequest request, Object callerContext, String id, boolean isPrefetch) {
                imageLoads.add(id);
            }

            @Override
            public void onRequestSuccess(ImageRequest request, String id, boolean isPrefetch) {
                imageLoads.remove(id);
            }

            @Override
            public void onRequestFailure(ImageRequest request, String id, Throwable throwable, boolean isPrefetch) {
                imageLoads.remove(id);
            }

            @Override
            public void onRequestCancellation(String id) {
                imageLoads.remove(id);
            }
        });
    }

    /**
     * Robolectric calls this as each test ends. Fresco posts an image's result to the main thread
     * before it tells the listener that the request ended, so the results of the loads that end
     * here are handled in this test.
     */
    @Override
    public void onTerminate() {
        long end = System.currentTimeMillis() + 5000;
        while (!imageLoads.isEmpty() && System.currentTimeMillis() < end) {
            LockSupport.parkNanos(5_000_000L);
        }
        Shadows.shadowOf(getMainLooper()).idle();
        RetrofitClient.getInstance().cancelAll();
        super.onTerminate();
    }

    /** Each Robolectric sandbox loads this class anew, so a system property marks the running server. */
    static synchronized void startServer() {
        if (System.getProperty("stubserver.port") == null) {
            try {
                System.setProperty("stubserver.port", String.valueOf(StubServer.start(0).getPort()));
            } catch (java.io.IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
