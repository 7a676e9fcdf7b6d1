package com.mimelor.xiaoyustory;

import android.preference.PreferenceManager;

import com.facebook.soloader.SoLoader;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubServer;

/**
 * The host's part under Robolectric: Fresco gets no native libraries, MediaPlayer gets media info,
 * and the app is pointed at the stand-in server on this machine (started once per test run, on a
 * free port).
 */
public class TestProApplication extends ProApplication {

    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        ShadowMediaPlayer.setMediaInfoProvider(
                (DataSource source) -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        startServer();
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("serverHost", "127.0.0.1")
                .putString("serverPort", System.getProperty("stubserver.port")).commit();
        super.onCreate();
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
