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
import android.support.v4.view.ViewPager;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.mimelor.xiaoyustory.activity.AudioPlayerActivity;
import com.mimelor.xiaoyustory.activity.BoughtActivity;
import com.mimelor.xiaoyustory.activity.CollectionActivity;
import com.mimelor.xiaoyustory.activity.CompilationHistoryActivity;
import com.mimelor.xiaoyustory.activity.HistoryActivity;
import com.mimelor.xiaoyustory.activity.PaySeriesActivity;
import com.mimelor.xiaoyustory.activity.SortActivity;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.activity.DownloadActivity;
import com.mimelor.xiaoyustory.activity.MainActivity;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.fragment.MyFragment;
import com.mimelor.xiaoyustory.fragment.ProgramDetailFragment;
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

    @Test
    public void playsAreRecordedShownOnTheMinePageAndReplayedFromHistory() {
        MainActivity main = loginWithPhone("13800000001", "story123");
        AudioPlayerActivity player = playTodaysPick(main, 0);
        next(player, "Little Bear Finds Honey");
        next(player, "The Brave Tin Soldier");
        playSeriesEpisode(main, "The Little Prince Adventures", 0, "The Rose");

        main.findViewById(R.id.btn_my).performClick();
        Host.waitUntil("recent plays", () -> main.findViewById(R.id.recently_gridView) != null
                && ((GridView) main.findViewById(R.id.recently_gridView)).getAdapter() != null
                && ((GridView) main.findViewById(R.id.recently_gridView)).getAdapter().getCount() == 4);
        GridView recent = main.findViewById(R.id.recently_gridView);
        System.out.println("RECENT " + ((ProgramInfoData) recent.getAdapter().getItem(0)).getVideoName());
        recent.performItemClick(null, 0, 0);
        CompilationHistoryActivity episodes = Host.follow(main, CompilationHistoryActivity.class);
        GridView episodeGrid = episodes.findViewById(R.id.gridview_history);
        System.out.println("EPISODES " + episodeGrid.getAdapter().getCount() + " " + ((ProgramInfoData) episodeGrid.getAdapter().getItem(0)).getVideoName());
        episodeGrid.performItemClick(null, 0, 0);
        AudioPlayerActivity replay = Host.follow(episodes, AudioPlayerActivity.class);
        Host.waitUntil("the episode to play again", () -> playing(replay));
        System.out.println("REPLAY " + ((TextView) replay.findViewById(R.id.title_textview)).getText());

        recent.performItemClick(null, 3, 0);
        HistoryActivity history = Host.follow(main, HistoryActivity.class);
        ViewPager pager = history.findViewById(R.id.pager);
        Host.waitUntil("the history page", () -> pager.getChildCount() > 0);
        PullToRefreshGridView page = (PullToRefreshGridView) pager.getChildAt(0);
        ListAdapter rows = page.getRefreshableView().getAdapter();
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < rows.getCount(); i++) b.append(((ProgramInfoData) rows.getItem(i)).getVideoName()).append(",");
        System.out.println("HISTORY " + b + " nores=" + history.findViewById(R.id.layout_noresult).getVisibility());
        page.getRefreshableView().performItemClick(null, 3, 0);
        AudioPlayerActivity again = Host.follow(history, AudioPlayerActivity.class);
        Host.waitUntil("the story to play again", () -> playing(again));
        System.out.println("AGAIN " + ((TextView) again.findViewById(R.id.title_textview)).getText());
    }

    @Test
    public void collectedAndBoughtListsOpenTheirItems() {
        MainActivity main = loginWithPhone("13800000001", "story123");
        AudioPlayerActivity player = playTodaysPick(main, 1);
        player.findViewById(R.id.iv_collection).performClick();
        assertEquals(app.getString(R.string.collection_success), ShadowToast.getTextOfLatestToast());

        CollectionActivity collection = openFromMine(main, 1, CollectionActivity.class);
        PullToRefreshGridView grid = collection.findViewById(R.id.grid_collection);
        System.out.println("COLL " + grid.getRefreshableView().getAdapter().getCount() + " " + ((ProgramInfoData) grid.getRefreshableView().getAdapter().getItem(0)).getVideoName() + " empty=" + collection.findViewById(R.id.tv_empty_collection).getVisibility());
        grid.getRefreshableView().performItemClick(null, 0, 0);
        AudioPlayerActivity again = Host.follow(collection, AudioPlayerActivity.class);
        Host.waitUntil("the collected story to play", () -> playing(again));
        System.out.println("CAGAIN " + ((TextView) again.findViewById(R.id.title_textview)).getText());

        BoughtActivity bought = openFromMine(main, 0, BoughtActivity.class);
        ListView list = bought.findViewById(R.id.list_bought);
        Host.waitUntil("the orders", () -> list.getAdapter() != null && list.getChildCount() > 0);
        View order = list.getChildAt(0);
        System.out.println("BOUGHT " + list.getAdapter().getCount() + " " + ((TextView) order.findViewById(R.id.goods_name)).getText() + " " + ((TextView) order.findViewById(R.id.goods_price)).getText() + " " + ((TextView) order.findViewById(R.id.order_number)).getText());
        list.performItemClick(order, 0, 0);
        PaySeriesActivity series = Host.follow(bought, PaySeriesActivity.class);
        Host.waitUntil("the series", () -> series.getSupportFragmentManager().findFragmentByTag(ProgramDetailFragment.TAG) != null);
        System.out.println("SERIES " + ((TextView) series.findViewById(R.id.tv_series_name)).getText() + " pay=" + series.findViewById(R.id.pay_layout).getVisibility());
    }

    /** Presses next in the player and waits for the next story to play. */
    private static void next(AudioPlayerActivity player, String name) {
        player.findViewById(R.id.iv_play_next).performClick();
        Host.waitUntil(name + " to play", () -> playing(player)
                && name.equals(((TextView) player.findViewById(R.id.title_textview)).getText().toString()));
    }

    /** From the home page: the first category, the series in it, and one of its episodes. */
    private AudioPlayerActivity playSeriesEpisode(MainActivity main, String series, int episode, String name) {
        AdapterView<?> sorts = main.findViewById(R.id.gridview_sort);
        Host.waitUntil("categories", () -> sorts.getAdapter() != null && sorts.getAdapter().getCount() > 0);
        sorts.performItemClick(null, 0, 0);
        SortActivity sort = Host.follow(main, SortActivity.class);
        PullToRefreshGridView grid = sort.findViewById(R.id.pull_refresh_sort_content);
        Host.waitUntil("the category's stories", () -> grid.getRefreshableView().getAdapter() != null
                && grid.getRefreshableView().getAdapter().getCount() > 0);
        int position = 0;
        while (!series.equals(((ProgramList) grid.getRefreshableView().getAdapter().getItem(position)).getName())) {
            position++;
        }
        grid.getRefreshableView().performItemClick(null, position, 0);
        PaySeriesActivity detail = Host.follow(sort, PaySeriesActivity.class);
        Host.waitUntil("the series", () -> detail.getSupportFragmentManager().findFragmentByTag(ProgramDetailFragment.TAG) != null);
        detail.findViewById(R.id.layout_content).performClick();
        Host.waitUntil("the episodes", () -> {
            GridView episodes = detail.findViewById(R.id.series_refresh_gridView);
            return episodes != null && episodes.getAdapter() != null && episodes.getAdapter().getCount() > episode;
        });
        ((GridView) detail.findViewById(R.id.series_refresh_gridView)).performItemClick(null, episode, 0);
        AudioPlayerActivity player = Host.follow(detail, AudioPlayerActivity.class);
        Host.waitUntil(name + " to play", () -> playing(player)
                && name.equals(((TextView) player.findViewById(R.id.title_textview)).getText().toString()));
        return player;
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
