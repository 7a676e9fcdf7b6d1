package com.mimelor.xiaoyustory;

import android.arch.lifecycle.ViewModelProvider;
import android.preference.PreferenceManager;

import com.facebook.soloader.SoLoader;
import com.mimelor.retrofit.RetrofitClient;

import de.greenrobot.event.EventBus;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * The host's part under Robolectric: each test is a new process, so the statics a process would
 * lose (the event bus, the view model factory's application) start anew; Fresco gets no native
 * libraries, MediaPlayer gets media info, and the app is pointed at the stand-in server on this
 * machine (started once per test run, on a free port). As each test ends, its requests still
 * queued or running are cancelled, so no reply reaches the next test.
 */
public class TestProApplication extends ProApplication {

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
    }

    /** Robolectric calls this as each test ends. */
    @Override
    public void onTerminate() {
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
