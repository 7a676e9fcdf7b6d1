package com.mimelor.xiaoyustory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.mimelor.xiaoyustory.activity.AudioPlayerActivity;
import com.mimelor.xiaoyustory.activity.DownloadActivity;
import com.mimelor.xiaoyustory.activity.MainActivity;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.fragment.MyFragment;
import com.mimelor.xiaoyustory.localdb.DownloadDatabase;
import com.mimelor.xiaoyustory.service.AudioPlayerService;
import com.mimelor.xiaoyustory.service.DownloadService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class DownloadsAndListsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<DownloadService> downloadService;

    /** The device: storage mounted and writable, as on a phone with its storage permission granted. */
    @Before
    public void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        network(ConnectivityManager.TYPE_WIFI);
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void stopServices() {
        System.getProperties().remove("stubserver.mediaHold");
        if (downloadService != null) {
            downloadService.destroy();
        }
    }

    @Test
    public void downloadFromThePlayerPausesResumesAndPlaysOffline() {
        MainActivity main = loginWithPhone("13800000001", "story123");
        AudioPlayerActivity player = playTodaysPick(main, 0);
        CountDownLatch slowNetwork = new CountDownLatch(1);
        System.getProperties().put("stubserver.mediaHold", slowNetwork);
        player.findViewById(R.id.iv_download).performClick();
        assertEquals(app.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());

        DownloadActivity downloads = openFromMine(main, 2, DownloadActivity.class);
        DownloadDatabase db = new DownloadDatabase(app, "AudioDownloads");
        ProgramInfoData row = db.getAllPrograms().get(0);
        assertEquals("The Moon Rabbit", row.getVideoName());
        assertEquals("The Moon Rabbit", ((TextView) cell(downloads, 0).findViewById(R.id.name_textView)).getText().toString());

        runDownloadCommands();
        File file = new File(row.getFilePath());
        Host.waitUntil("half the file", () -> file.length() > 0 && db.getProgram(row.getVideoId()).getProgramSize() > 0);
        cell(downloads, 0).findViewById(R.id.roundProgressBar).performClick();
        runDownloadCommands();
        slowNetwork.countDown();
        Host.waitUntil("the pause", () -> db.getProgram(row.getVideoId()).getIsPause() == 1);
        int size = db.getProgram(row.getVideoId()).getProgramSize();
        assertTrue(file.length() < size);
        assertEquals(0, db.getProgram(row.getVideoId()).getIsFinish());

        cell(downloads, 0).findViewById(R.id.roundProgressBar).performClick();
        runDownloadCommands();
        Host.waitUntil("the whole file", () -> db.getProgram(row.getVideoId()).getIsFinish() == 1);
        assertEquals(size, file.length());
        Host.waitUntil("the finished row", () -> cell(downloads, 0).findViewById(R.id.roundProgressBar).getVisibility() == View.GONE);

        network(-1);
        ((GridView) downloads.findViewById(R.id.download_gridView)).performItemClick(cell(downloads, 0), 0, 0);
        AudioPlayerActivity offline = Host.follow(downloads, AudioPlayerActivity.class);
        Host.waitUntil("the download to play offline", () -> playing(offline));
        assertEquals("The Moon Rabbit", ((TextView) offline.findViewById(R.id.title_textview)).getText().toString());
    }

    /** The device's network: Wi-Fi, or none (-1). */
    private void network(int type) {
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static MainActivity loginWithPhone(String phone, String password) {
        WelcomeActivity welcome = Host.launch();
        welcome.findViewById(R.id.phone_login_btn).performClick();
        Host.waitUntil("phone login form", () -> welcome.findViewById(R.id.user_id_edittext) != null);
        ((EditText) welcome.findViewById(R.id.user_id_edittext)).setText(phone);
        ((EditText) welcome.findViewById(R.id.password_edittext)).setText(password);
        welcome.findViewById(R.id.login_button).performClick();
        return Host.follow(welcome, MainActivity.class);
    }

    /** Taps a story of today's picks on the home page and waits for the player to play it. */
    private AudioPlayerActivity playTodaysPick(MainActivity main, int position) {
        Host.waitUntil("today's picks", () -> {
            AdapterView<?> grid = main.findViewById(R.id.today_recommend_gridview);
            return grid.getAdapter() != null && grid.getAdapter().getCount() > position;
        });
        serveAudioPlayer();
        AdapterView<?> grid = main.findViewById(R.id.today_recommend_gridview);
        grid.performItemClick(null, position, 0);
        AudioPlayerActivity player = Host.follow(main, AudioPlayerActivity.class);
        Host.waitUntil("the story to play", () -> playing(player));
        return player;
    }

    /** The play button shows the playing state. */
    private static boolean playing(AudioPlayerActivity player) {
        Drawable button = ((ImageView) player.findViewById(R.id.iv_play)).getDrawable();
        return button != null && shadowOf(button).getCreatedFromResId() == R.mipmap.button_play;
    }

    /** Opens the mine page and taps its menu entry at position. */
    private static <T extends Activity> T openFromMine(MainActivity main, int position, Class<T> type) {
        main.findViewById(R.id.btn_my).performClick();
        Host.waitUntil("the mine page", () -> main.getSupportFragmentManager().findFragmentByTag(MyFragment.TAG) != null);
        GridView menu = main.findViewById(R.id.menu_gridView);
        menu.performItemClick(null, position, 0);
        return Host.follow(main, type);
    }

    private static View cell(DownloadActivity downloads, int position) {
        GridView grid = downloads.findViewById(R.id.download_gridView);
        Host.waitUntil("download row " + position, () -> grid.getChildCount() > position);
        return grid.getChildAt(position);
    }

    /** What the system does with startService: the download service gets each command in turn. */
    private void runDownloadCommands() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                if (downloadService == null) {
                    downloadService = Robolectric.buildService(DownloadService.class, intent).create();
                }
                downloadService.get().onStartCommand(intent, 0, 0);
            }
        }
    }

    /** What the system does on bindService: creates the player service and hands its binder over. */
    private void serveAudioPlayer() {
        Intent intent = new Intent(app, AudioPlayerService.class);
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class),
                service.onBind(intent));
    }
}
