/*
 * Robolectric end-to-end tests that start the app at its welcome screen, log in, and drive the
 * player, the download screen, play history, and the collection and bought lists through real
 * taps. Navigation helpers hand back each new screen, reached with Host.follow after a tap.
 * Download work never runs on its own: each tap that starts the download service only queues an
 * intent, and a test must call runDownloadCommands afterwards to deliver it. The test reads
 * results back through its own DownloadDatabase and through EventBus states. The download and
 * player service controllers are kept in fields so stopServices can destroy them after each test.
 */
package com.mimelor.xiaoyustory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.mimelor.xiaoyustory.activity.AudioPlayerActivity;
import com.mimelor.xiaoyustory.activity.BoughtActivity;
import com.mimelor.xiaoyustory.activity.CollectionActivity;
import com.mimelor.xiaoyustory.activity.CompilationHistoryActivity;
import com.mimelor.xiaoyustory.activity.DownloadActivity;
import com.mimelor.xiaoyustory.activity.HistoryActivity;
import com.mimelor.xiaoyustory.activity.MainActivity;
import com.mimelor.xiaoyustory.activity.PaySeriesActivity;
import com.mimelor.xiaoyustory.activity.SearchActivity;
import com.mimelor.xiaoyustory.activity.SearchSecondActivity;
import com.mimelor.xiaoyustory.activity.SortActivity;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.download.DownloadEvent;
import com.mimelor.xiaoyustory.fragment.MyFragment;
import com.mimelor.xiaoyustory.fragment.ProgramDetailFragment;
import com.mimelor.xiaoyustory.localdb.DownloadDatabase;
import com.mimelor.xiaoyustory.service.AudioPlayerService;
import com.mimelor.xiaoyustory.service.DownloadService;

import de.greenrobot.event.EventBus;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Downloads, history, and the collection and bought lists, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsAndListsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Opened under the same database name the download rows are read from. Every assertion on
     * isPause, isFinish, size and file path goes through this handle rather than through the
     * screen.
     */
    private final DownloadDatabase downloadDb = new DownloadDatabase(app, "AudioDownloads");
    /**
     * Stays null until runDownloadCommands meets the first DownloadService intent, and is then
     * reused for every later command in the same test. Null in stopServices means no download
     * command ever ran.
     */
    private ServiceController<DownloadService> downloadService;
    /**
     * Set only by serveAudioPlayer, which loginWithPhone calls. The guest test never sets it, so
     * stopServices has to check for null.
     */
    private ServiceController<AudioPlayerService> audioPlayer;
    /** The download states the download screen was told of (EventBus). */
    private final List<Integer> downloadStates = new ArrayList<>();

    /**
     * The device: storage mounted and granted, on Wi-Fi; the display draws a frame only when the
     * clock moves (else the spinning player poster would run the clock on by itself).
     */
    @Before
    public void device() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.network(ConnectivityManager.TYPE_WIFI);
        ShadowChoreographer.setPaused(true);
    }

    /**
     * Found by greenrobot EventBus through its method name, so it runs on the main thread once the
     * test registers itself. Registration happens only in the pause and resume test, after the
     * download row is shown, so only the states of that run are collected.
     */
    public void onEventMainThread(DownloadEvent event) {
        downloadStates.add(event.state);
    }

    /**
     * The default EventBus is shared by the whole process, so the test unregisters itself before
     * the next test can post to it.
     */
    @After
    public void stopServices() {
        EventBus.getDefault().unregister(this);
        // The latch from the pause test lives in a process-wide system property. Removing it keeps
        // it from reaching later tests.
        System.getProperties().remove("stubserver.mediaHold");
        // Destroying the services ends whatever they still run, so one test's downloads or
        // playback do not carry into the next.
        if (downloadService != null) {
            downloadService.destroy();
        }
        if (audioPlayer != null) {
            audioPlayer.destroy();
        }
    }

    @Test
    public void downloadFromThePlayerPausesResumesAndPlaysOffline() {
        // Each test logs in afresh. The phone and password pick which account's server data the
        // lists show.
        MainActivity main = loginWithPhone("13800000001", "story123");
        AudioPlayerActivity player = playTodaysPick(main, 0);
        // The latch stays closed until the pause has been asked for. That keeps the first transfer
        // from completing before the test can tap the progress button.
        CountDownLatch slowNetwork = new CountDownLatch(1);
        System.getProperties().put("stubserver.mediaHold", slowNetwork);
        player.findViewById(R.id.iv_download).performClick();
        // The success toast comes at the tap, before any download command has been run, so it only
        // confirms the request was taken.
        assertEquals(app.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());

        DownloadActivity downloads = openFromMine(main, 2, DownloadActivity.class);
        assertEquals("The Moon Rabbit", ((TextView) cell(downloads, 0).findViewById(R.id.name_textView)).getText().toString());
        // Only one download exists at this point, so the first row is The Moon Rabbit. Its id is
        // used for every later database lookup.
        int id = downloadDb.getAllPrograms().get(0).getVideoId();
        File file = new File(downloadDb.getProgram(id).getFilePath());
        assertEquals("The Moon Rabbit.mp3", file.getName());
        // Registered only now, so downloadStates holds states from this download run and not from
        // earlier screens.
        EventBus.getDefault().register(this);
        runDownloadCommands();
        // A non-empty file together with a known total size means the transfer has begun but, with
        // the latch still closed, has not finished.
        Host.waitUntil("half the file", () -> file.length() > 0 && downloadDb.getProgram(id).getProgramSize() > 0);

        // Tapping the progress ring of a running row is the pause request. It only queues a
        // service command, which the next line delivers.
        cell(downloads, 0).findViewById(R.id.roundProgressBar).performClick();
        runDownloadCommands();
        // The held transfer is released only after the pause command was handed over, so the
        // service meets the pause while the transfer is still under way.
        slowNetwork.countDown();
        // State 3 is the event this test waits for as the pause. After it, the row must be marked
        // paused, unfinished, and shorter than its recorded size.
        Host.waitUntil("the pause", () -> downloadStates.contains(3));
        assertEquals(1, downloadDb.getProgram(id).getIsPause());
        int size = downloadDb.getProgram(id).getProgramSize();
        assertTrue(file.length() < size);
        assertEquals(0, downloadDb.getProgram(id).getIsFinish());

        // The same ring tapped on a paused row resumes it. Completion is then judged by isFinish
        // being 1 and the file length matching the size stored earlier.
        cell(downloads, 0).findViewById(R.id.roundProgressBar).performClick();
        runDownloadCommands();
        Host.waitUntil("the whole file", () -> downloadDb.getProgram(id).getIsFinish() == 1);
        assertEquals(size, file.length());
        // The ring is hidden once the screen shows the row as finished. The test waits for this
        // because the view updates after the database does.
        Host.waitUntil("the finished row", () -> cell(downloads, 0).findViewById(R.id.roundProgressBar).getVisibility() == View.GONE);

        // Network type -1 matches no ConnectivityManager type, so the device is offline. A story
        // that still plays can only come from the downloaded file.
        Host.network(-1);
        ((GridView) downloads.findViewById(R.id.download_gridView)).performItemClick(cell(downloads, 0), 0, 0);
        AudioPlayerActivity offline = Host.follow(downloads, AudioPlayerActivity.class);
        Host.waitUntil("the download to play offline", () -> playing(offline, "The Moon Rabbit"));
    }

    @Test
    public void downloadFromSearchResultsAndAWholeSeriesThenDeleteOneAndAll() {
        MainActivity main = loginWithPhone("13800000001", "story123");
        main.findViewById(R.id.iv_search_icon).performClick();
        SearchActivity search = Host.follow(main, SearchActivity.class);
        ((EditText) search.findViewById(R.id.etSearch)).setText("Moon");
        // Tapping the search text runs the query typed into etSearch and opens the results screen.
        search.findViewById(R.id.tv_search).performClick();
        SearchSecondActivity results = Host.follow(search, SearchSecondActivity.class);
        GridView found = ((PullToRefreshGridView) results.findViewById(R.id.search_refresh_gridView)).getRefreshableView();
        Host.waitUntil("the search results", () -> found.getChildCount() > 0);
        assertEquals("The Moon Rabbit", ((TextView) found.getChildAt(0).findViewById(R.id.name_textView)).getText().toString());
        // Downloading from a result row gives the same success toast as the player's download
        // button.
        found.getChildAt(0).findViewById(R.id.icon_download).performClick();
        assertEquals(app.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());
        // Downloading all of a series queues each of its episodes. Together with The Moon Rabbit
        // this makes the six rows checked below.
        openSeries(main, 0, "The Little Prince Adventures").findViewById(R.id.iv_download_all).performClick();

        DownloadActivity downloads = openFromMine(main, 2, DownloadActivity.class);
        runDownloadCommands();
        // Sums isFinish instead of counting rows. For example, six rows at 1 give 6, while a row
        // still at 0, or one at -1 after a failure, keeps the sum below 6.
        Host.waitUntil("six downloads", () -> {
            int finished = 0;
            for (ProgramInfoData row : downloadDb.getAllPrograms()) {
                finished += row.getIsFinish();
            }
            return finished == 6;
        });
        GridView grid = downloads.findViewById(R.id.download_gridView);
        // The series episodes are listed before The Moon Rabbit, even though that story was queued
        // first.
        assertEquals(Arrays.asList("Going Home", "The Fox", "The Lamplighter", "The King", "The Rose", "The Moon Rabbit"),
                names(grid.getAdapter()));
        // All downloads share one folder, taken from the first row's file path. The six names
        // there match the six rows.
        File folder = new File(downloadDb.getAllPrograms().get(0).getFilePath()).getParentFile();
        assertEquals(6, folder.list().length);

        // The edit button puts the grid into delete mode. Then img_edit on the first cell removes
        // Going Home from the list, the folder and the database together.
        downloads.findViewById(R.id.edit_imageView).performClick();
        cell(downloads, 0).findViewById(R.id.img_edit).performClick();
        runDownloadCommands();
        assertEquals(Arrays.asList("The Fox", "The Lamplighter", "The King", "The Rose", "The Moon Rabbit"), names(grid.getAdapter()));
        assertFalse(new File(folder, "Going Home.mp3").exists());
        assertEquals(5, downloadDb.getAllPrograms().size());

        // Delete all asks first. The question is a framework dialog fragment tagged
        // "DownloadActivity", so the test waits for it before reading its message.
        downloads.findViewById(R.id.btn_delete).performClick();
        Host.waitUntil("the question", () -> downloads.getFragmentManager().findFragmentByTag("DownloadActivity") != null);
        View question = downloads.getFragmentManager().findFragmentByTag("DownloadActivity").getView();
        assertEquals(app.getString(R.string.delete_all), ((TextView) question.findViewById(R.id.tv_dialog_message)).getText().toString());
        question.findViewById(R.id.btn_dialog_commit).performClick();
        runDownloadCommands();
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(0, folder.list().length);
        assertEquals(0, downloadDb.getAllPrograms().size());
        assertEquals(View.VISIBLE, downloads.findViewById(R.id.layout_noresult).getVisibility());
        // With nothing left, the edit button gives the empty-resource toast instead of entering
        // delete mode.
        downloads.findViewById(R.id.edit_imageView).performClick();
        assertEquals(app.getString(R.string.download_empty_resource), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadsThatAreRefusedOrFail() throws Exception {
        MainActivity main = loginWithPhone("13800000001", "story123");
        AudioPlayerActivity player = playTodaysPick(main, 0);
        player.findViewById(R.id.iv_download).performClick();
        // The player ignores a second tap that comes too soon, so the test waits before tapping
        // download again to reach the already-downloaded check.
        aMomentLater();
        player.findViewById(R.id.iv_download).performClick();
        assertEquals(app.getString(R.string.download_exist), ShadowToast.getTextOfLatestToast());

        // Magic Forest sits in the second category and has to be paid for first. Download-all on
        // it is refused with the pay_download toast.
        openSeries(main, 1, "Magic Forest").findViewById(R.id.iv_download_all).performClick();
        assertEquals(app.getString(R.string.pay_download), ShadowToast.getTextOfLatestToast());

        GridView cardEpisodes = openSeries(main, 0, "Dragon Island").findViewById(R.id.series_refresh_gridView);
        Host.waitUntil("the first episode", () -> cardEpisodes.getChildCount() > 0);
        // A Dragon Island episode can be played with a listen card but not downloaded, hence the
        // listen_card_not_download toast.
        cardEpisodes.getChildAt(0).findViewById(R.id.layout_download).performClick();
        assertEquals(app.getString(R.string.listen_card_not_download), ShadowToast.getTextOfLatestToast());
        // None of the refused requests added a row, so only The Moon Rabbit's queued download
        // remains.
        assertEquals(1, downloadDb.getAllPrograms().size());

        // The storage can't take the file: a plain file stands where the download folder goes.
        File folder = new File(downloadDb.getAllPrograms().get(0).getFilePath()).getParentFile();
        folder.getParentFile().mkdirs();
        // createNewFile returns false if something already exists there, so the assertion also
        // proves the path was free before the test took it.
        assertTrue(folder.createNewFile());
        DownloadActivity downloads = openFromMine(main, 2, DownloadActivity.class);
        // Only now does the queued Moon Rabbit command reach the service, which has to write into
        // the blocked folder.
        runDownloadCommands();
        // isFinish -1 is how the failure shows in the row. The row stays in the list, with the
        // download_fail toast.
        Host.waitUntil("the failure", () -> downloadDb.getAllPrograms().get(0).getIsFinish() == -1);
        assertEquals(app.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast());
        assertEquals("The Moon Rabbit", ((TextView) cell(downloads, 0).findViewById(R.id.name_textView)).getText().toString());
    }

    @Test
    public void playsAreRecordedShownOnTheMinePageAndReplayedFromHistory() {
        MainActivity main = loginWithPhone("13800000001", "story123");
        AudioPlayerActivity player = playTodaysPick(main, 0);
        // Two presses of next play the following stories in order, which gives three single
        // stories in the history.
        next(player, "Little Bear Finds Honey");
        next(player, "The Brave Tin Soldier");
        PaySeriesActivity series = openSeries(main, 0, "The Little Prince Adventures");
        ((GridView) series.findViewById(R.id.series_refresh_gridView)).performItemClick(null, 0, 0);
        AudioPlayerActivity episode = Host.follow(series, AudioPlayerActivity.class);
        Host.waitUntil("the first episode to play", () -> playing(episode, "The Rose"));

        GridView recent = mine(main).findViewById(R.id.recently_gridView);
        // Recent plays list the newest first: the series, then the three stories in reverse order
        // of play.
        Host.waitUntil("recent plays", () -> recent.getAdapter() != null && recent.getAdapter().getCount() == 4);
        assertEquals(Arrays.asList("The Little Prince Adventures", "The Brave Tin Soldier", "Little Bear Finds Honey", "The Moon Rabbit"),
                names(recent.getAdapter()));
        // In this test, tapping position 3 of recent plays opens the history screen rather than
        // the player.
        recent.performItemClick(null, 3, 0);
        HistoryActivity history = Host.follow(main, HistoryActivity.class);
        ViewPager pager = history.findViewById(R.id.pager);
        Host.waitUntil("the history page", () -> pager.getChildCount() > 0);
        // The first pager page holds the same four entries as recent plays, in the same order.
        GridView page = ((PullToRefreshGridView) pager.getChildAt(0)).getRefreshableView();
        assertEquals(Arrays.asList("The Little Prince Adventures", "The Brave Tin Soldier", "Little Bear Finds Honey", "The Moon Rabbit"),
                names(page.getAdapter()));
        page.performItemClick(null, 3, 0);
        AudioPlayerActivity again = Host.follow(history, AudioPlayerActivity.class);
        Host.waitUntil("the story to play again", () -> playing(again, "The Moon Rabbit"));

        // Switching to the story tab first means the next call to mine re-shows the page. Its
        // recent list then reflects the replay.
        main.findViewById(R.id.btn_Story).performClick();
        GridView recentNow = mine(main).findViewById(R.id.recently_gridView);
        // The replayed story moves to the front, so the series entry is now at position 1.
        Host.waitUntil("the story first in recent plays", () -> "The Moon Rabbit".equals(names(recentNow.getAdapter()).get(0)));
        // A series entry in recent plays opens its own episode history. It lists only The Rose,
        // the one episode played.
        recentNow.performItemClick(null, 1, 0);
        CompilationHistoryActivity episodes = Host.follow(main, CompilationHistoryActivity.class);
        GridView episodeGrid = episodes.findViewById(R.id.gridview_history);
        assertEquals(Arrays.asList("The Rose"), names(episodeGrid.getAdapter()));
        episodeGrid.performItemClick(null, 0, 0);
        AudioPlayerActivity replay = Host.follow(episodes, AudioPlayerActivity.class);
        Host.waitUntil("the episode to play again", () -> playing(replay, "The Rose"));
    }

    @Test
    public void collectedAndBoughtListsOpenTheirItems() {
        MainActivity main = loginWithPhone("13800000001", "story123");
        // Position 1 of today's picks is Little Bear Finds Honey, the one name the collection list
        // then holds.
        AudioPlayerActivity player = playTodaysPick(main, 1);
        player.findViewById(R.id.iv_collection).performClick();
        assertEquals(app.getString(R.string.collection_success), ShadowToast.getTextOfLatestToast());

        // Mine menu positions, as these tests use them: 0 opens bought, 1 opens collection, and 2
        // opens downloads.
        CollectionActivity collection = openFromMine(main, 1, CollectionActivity.class);
        GridView grid = ((PullToRefreshGridView) collection.findViewById(R.id.grid_collection)).getRefreshableView();
        assertEquals(Arrays.asList("Little Bear Finds Honey"), names(grid.getAdapter()));
        grid.performItemClick(null, 0, 0);
        AudioPlayerActivity again = Host.follow(collection, AudioPlayerActivity.class);
        Host.waitUntil("the collected story to play", () -> playing(again, "Little Bear Finds Honey"));

        BoughtActivity bought = openFromMine(main, 0, BoughtActivity.class);
        ListView orders = bought.findViewById(R.id.list_bought);
        Host.waitUntil("the orders", () -> orders.getChildCount() > 0);
        assertEquals(1, orders.getAdapter().getCount());
        View order = orders.getChildAt(0);
        assertEquals("Space Cat", ((TextView) order.findViewById(R.id.goods_name)).getText().toString());
        assertEquals("¥ 12.9", ((TextView) order.findViewById(R.id.goods_price)).getText().toString());
        orders.performItemClick(order, 0, 0);
        PaySeriesActivity series = Host.follow(bought, PaySeriesActivity.class);
        // A series is ready once ProgramDetailFragment is attached, so the name and pay bar are
        // read only after that.
        Host.waitUntil("the series", () -> series.getSupportFragmentManager().findFragmentByTag(ProgramDetailFragment.TAG) != null);
        assertEquals("Space Cat", ((TextView) series.findViewById(R.id.tv_series_name)).getText().toString());
        // The pay bar is hidden for a series this account has bought.
        assertEquals(View.GONE, series.findViewById(R.id.pay_layout).getVisibility());
    }

    @Test
    public void aNewUserHasNoRecentPlaysAndEmptyLists() {
        // A second account with no plays, collections or orders.
        MainActivity main = loginWithPhone("13900000002", "hello456");
        View mine = mine(main);
        Host.waitUntil("the empty history picture", () -> mine.findViewById(R.id.history_img).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, mine.findViewById(R.id.recently_gridView).getVisibility());
        BoughtActivity bought = openFromMine(main, 0, BoughtActivity.class);
        // The test waits for the orders adapter, so the empty text is checked after loading and
        // not before it.
        Host.waitUntil("the orders", () -> ((ListView) bought.findViewById(R.id.list_bought)).getAdapter() != null);
        assertEquals(View.VISIBLE, bought.findViewById(R.id.tv_empty_bought).getVisibility());
        CollectionActivity collection = openFromMine(main, 1, CollectionActivity.class);
        assertEquals(View.VISIBLE, collection.findViewById(R.id.tv_empty_collection).getVisibility());
    }

    @Test
    public void aGuestIsAskedToLogInBeforeTheLists() {
        // Granted before launch, for the anonymous login path only. Phone login in the other tests
        // does not grant it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        WelcomeActivity welcome = Host.launch();
        welcome.findViewById(R.id.anonymous_login_tv).performClick();
        MainActivity main = Host.follow(welcome, MainActivity.class);
        GridView menu = mine(main).findViewById(R.id.menu_gridView);
        // Positions 0 to 2 are bought, collection and downloads. getNextStartedActivity removes
        // each intent it returns, so every pass checks the redirect from its own tap.
        for (int position = 0; position < 3; position++) {
            menu.performItemClick(null, position, 0);
            Intent next = shadowOf(main).getNextStartedActivity();
            assertEquals(WelcomeActivity.class.getName(), next.getComponent().getClassName());
            assertTrue(next.getBooleanExtra("isExitToLogin", false));
        }
    }

    /** The user taps again a moment later (screens ignore taps closer than 300 or 400 ms). */
    private static void aMomentLater() {
        try {
            // Sleeping moves real time on, while idleFor moves the main looper's clock on. Either
            // way a screen's tap interval check sees the gap.
            Thread.sleep(400);
        } catch (InterruptedException e) {
            // An interrupt fails the test here instead of letting the tap land too soon.
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    /** Presses next in the player and waits for the next story to play. */
    private static void next(AudioPlayerActivity player, String name) {
        aMomentLater();
        player.findViewById(R.id.iv_play_next).performClick();
        // The title and the play-state icon must both match. A title shown while the story is
        // still loading is not enough.
        Host.waitUntil(name + " to play", () -> playing(player, name));
    }

    /** From the home page: a category (by position), and the series in it, showing its episodes. */
    private static PaySeriesActivity openSeries(MainActivity main, int category, String series) {
        // The wait comes first because openSeries often follows a tap on the home page, which
        // screens may ignore as too soon.
        aMomentLater();
        AdapterView<?> sorts = main.findViewById(R.id.gridview_sort);
        Host.waitUntil("categories", () -> sorts.getAdapter() != null && sorts.getAdapter().getCount() > category);
        sorts.performItemClick(null, category, 0);
        SortActivity sort = Host.follow(main, SortActivity.class);
        GridView grid = ((PullToRefreshGridView) sort.findViewById(R.id.pull_refresh_sort_content)).getRefreshableView();
        Host.waitUntil("the category's stories", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        int position = 0;
        // The loop has no bound of its own. The series name must be among the items already
        // loaded.
        while (!series.equals(((ProgramList) grid.getAdapter().getItem(position)).getName())) {
            position++;
        }
        grid.performItemClick(null, position, 0);
        PaySeriesActivity detail = Host.follow(sort, PaySeriesActivity.class);
        Host.waitUntil("the series", () -> detail.getSupportFragmentManager().findFragmentByTag(ProgramDetailFragment.TAG) != null);
        // The detail screen shows its episode grid only after layout_content is tapped. Before
        // that, findViewById can return null, which the wait allows for.
        detail.findViewById(R.id.layout_content).performClick();
        Host.waitUntil("the episodes", () -> {
            GridView episodes = detail.findViewById(R.id.series_refresh_gridView);
            return episodes != null && episodes.getAdapter() != null && episodes.getAdapter().getCount() > 0;
        });
        return detail;
    }

    /**
     * Not static, because serveAudioPlayer stores its controller in a field that stopServices
     * later destroys.
     */
    private MainActivity loginWithPhone(String phone, String password) {
        WelcomeActivity welcome = Host.launch();
        welcome.findViewById(R.id.phone_login_btn).performClick();
        // The phone form only appears after the phone login button is tapped, so its fields are
        // looked up after the wait.
        Host.waitUntil("phone login form", () -> welcome.findViewById(R.id.user_id_edittext) != null);
        ((EditText) welcome.findViewById(R.id.user_id_edittext)).setText(phone);
        ((EditText) welcome.findViewById(R.id.password_edittext)).setText(password);
        welcome.findViewById(R.id.login_button).performClick();
        MainActivity main = Host.follow(welcome, MainActivity.class);
        // The player binding is set up right after login, before any test taps a story that needs
        // the player service.
        serveAudioPlayer();
        return main;
    }

    /** Taps a story of today's picks on the home page and waits for the player to play it. */
    private static AudioPlayerActivity playTodaysPick(MainActivity main, int position) {
        AdapterView<?> grid = main.findViewById(R.id.today_recommend_gridview);
        Host.waitUntil("today's picks", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > position);
        // The name is read from the adapter before the tap, so the wait checks that the player
        // plays exactly the item that was tapped.
        String name = ((ProgramList) grid.getAdapter().getItem(position)).getName();
        grid.performItemClick(null, position, 0);
        AudioPlayerActivity player = Host.follow(main, AudioPlayerActivity.class);
        Host.waitUntil(name + " to play", () -> playing(player, name));
        return player;
    }

    /** The player shows this title and its play button shows the playing state. */
    private static boolean playing(AudioPlayerActivity player, String name) {
        Drawable button = ((ImageView) player.findViewById(R.id.iv_play)).getDrawable();
        // The shadow keeps the resource a drawable was loaded from. The icon counts as playing
        // only when that resource is R.mipmap.button_play. A null drawable means not yet playing.
        return button != null && shadowOf(button).getCreatedFromResId() == R.mipmap.button_play
                && name.equals(((TextView) player.findViewById(R.id.title_textview)).getText().toString());
    }

    /** The names of the programs an adapter shows. */
    private static List<String> names(Adapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item must be a ProgramInfoData. Any other item type throws ClassCastException
            // and fails the test. The list keeps adapter order and is empty for an empty adapter.
            names.add(((ProgramInfoData) adapter.getItem(i)).getVideoName());
        }
        return names;
    }

    /** Shows the mine page and hands back its view. */
    private static View mine(MainActivity main) {
        // Every call taps the mine tab again and returns the fragment's current view, so a list
        // read after a tab switch is fresh.
        main.findViewById(R.id.btn_my).performClick();
        Host.waitUntil("the mine page", () -> main.findViewById(R.id.menu_gridView) != null);
        return main.getSupportFragmentManager().findFragmentByTag(MyFragment.TAG).getView();
    }

    /** Opens the mine page and taps its menu entry at position. */
    private static <T extends Activity> T openFromMine(MainActivity main, int position, Class<T> type) {
        ((GridView) mine(main).findViewById(R.id.menu_gridView)).performItemClick(null, position, 0);
        return Host.follow(main, type);
    }

    /**
     * Waits until at least position + 1 rows are laid out. Child indexes match adapter positions
     * only while the grid is scrolled to its top, which holds for these short lists.
     */
    private static View cell(DownloadActivity downloads, int position) {
        GridView grid = downloads.findViewById(R.id.download_gridView);
        Host.waitUntil("download row " + position, () -> grid.getChildCount() > position);
        return grid.getChildAt(position);
    }

    /** What the system does with startService: the download service gets each command in turn. */
    private void runDownloadCommands() {
        // Under Robolectric, startService only records its intent, so this loop drains the queue
        // and delivers the intents in the order they were started.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            // Intents for any other service are taken off the queue and dropped.
            if (DownloadService.class.getName().equals(intent.getComponent().getClassName())) {
                if (downloadService == null) {
                    // Created once per test from the first intent. Later commands go to the same
                    // service instance, which keeps the state of downloads already in progress.
                    downloadService = Robolectric.buildService(DownloadService.class, intent).create();
                }
                // Flags and startId are passed as 0, since the test only needs the command intent
                // itself.
                downloadService.get().onStartCommand(intent, 0, 0);
            }
        }
    }

    /** What the system does on bindService: creates the player service and hands its binder over. */
    private void serveAudioPlayer() {
        Intent intent = new Intent(app, AudioPlayerService.class);
        // The service is created here, before any bind, so the binder handed over below comes from
        // a live instance.
        audioPlayer = Robolectric.buildService(AudioPlayerService.class, intent).create();
        // After this call, a bindService for an intent matching this one connects straight to the
        // service's binder under its component name.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, AudioPlayerService.class), audioPlayer.get().onBind(intent));
    }
}
