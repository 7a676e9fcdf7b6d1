/*
 * Drives the story app end to end under Robolectric: each test launches the welcome screen, logs
 * in through home(), then walks the player, playlist, notification, series, pay and VIP screens by
 * tapping views and asserting texts, icons and toasts. Activity controllers are kept in screens,
 * newest first, so closeApp can tear them down in order, and the player service is created by hand
 * in home() and registered as the answer to the app's bind intent. Asynchronous work is awaited
 * with Host.waitUntil conditions. The server's printed log is captured in SERVER_LOG once for the
 * class; device() records its current length so playRequests and orderRecorded read only what the
 * running test produced.
 */
package com.mimelor.xiaoyustory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshLayout;
import com.mimelor.xiaoyustory.activity.AudioPlayerActivity;
import com.mimelor.xiaoyustory.activity.MainActivity;
import com.mimelor.xiaoyustory.activity.ManuscriptActivity;
import com.mimelor.xiaoyustory.activity.PaySeriesActivity;
import com.mimelor.xiaoyustory.activity.SettingActivity;
import com.mimelor.xiaoyustory.activity.VipActivity;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.fragment.PhoneLoginFragment;
import com.mimelor.xiaoyustory.fragment.ProgramDetailFragment;
import com.mimelor.xiaoyustory.fragment.SeriesFragment;
import com.mimelor.xiaoyustory.fragment.StoryFragment;
import com.mimelor.xiaoyustory.service.AudioPlayerService;
import com.mimelor.xiaoyustory.service.DownloadService;
import com.mimelor.xiaoyustory.util.UsageLimitUtil;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayingTest {

    /**
     * Collects everything printed while the class runs and is never reset, so the per-test readers
     * start at the offsets saved in device().
     */
    private static final ByteArrayOutputStream SERVER_LOG = new ByteArrayOutputStream();
    /**
     * The stream handed back by Host.copyOut, set back as System.out once all tests are done.
     */
    private static PrintStream out;
    /** Where in the server's log this test looks for its next order. */
    private static int logMark;
    /** Where in the server's log this test began. */
    private static int testStart;

    /**
     * Set by home(): the created player service whose binder answers the app's bind, destroyed by
     * closeApp; it stays null until home() has run.
     */
    private ServiceController<AudioPlayerService> service;
    /**
     * Every activity opened through open(), newest at index 0, so closeApp destroys screens in the
     * reverse of their opening order.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** The server prints the orders it records: the tests look at them there. */
    @BeforeClass
    public static void readServerLog() {
        // Runs once for the class, so later output lands in SERVER_LOG, which device() and the log
        // readers index by character position.
        out = Host.copyOut(SERVER_LOG);
    }

    @AfterClass
    public static void restoreOut() {
        // Puts back the stream saved in readServerLog, so output after this class is no longer
        // captured.
        System.setOut(out);
    }

    /** The device is on Wi-Fi; screen frames come only as the host's clock moves (the poster spins for ever). */
    @Before
    public void device() {
        // Both marks start at the log's current end: playRequests counts from testStart for the
        // whole test, while orderRecorded moves logMark forward one order at a time.
        logMark = SERVER_LOG.toString().length();
        testStart = logMark;
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        // Every test begins on Wi-Fi; the mobile-data test and the offline test switch the network
        // later themselves.
        Host.network(ConnectivityManager.TYPE_WIFI);
        // Granted before any screen is built; storage permission is granted only in the download
        // test.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Guest login: with a null phone the welcome screen's guest link is tapped whenever it shows.
     */
    private MainActivity home() {
        return home(null, null);
    }

    /**
     * Logs in as a guest, or with the phone and password given, unless the saved login goes on by
     * itself; up to the home screen. The player service is then there to be bound (the host's part).
     */
    private MainActivity home(String phone, String password) {
        // Starts the welcome screen as the launcher would, with the MAIN action and LAUNCHER
        // category.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
        WelcomeActivity welcome = open(Robolectric.buildActivity(WelcomeActivity.class, launcher));
        // Three cases: the guest link shows and no phone is given, so it is tapped; it shows and a
        // phone is given, so the phone form is filled in; it is missing or hidden, so nothing is
        // tapped and the saved login must move on to the home screen by itself.
        View guest = welcome.findViewById(R.id.anonymous_login_tv);
        if (guest != null && guest.isShown() && phone == null) {
            guest.performClick();
        } else if (guest != null && guest.isShown()) {
            welcome.findViewById(R.id.phone_login_btn).performClick();
            // The fields are touched only once the fragment is current and its userIdEdit is set,
            // otherwise setText would hit a null field.
            Host.waitUntil("the phone login form", () -> welcome.currentFragment instanceof PhoneLoginFragment
                    && ((PhoneLoginFragment) welcome.currentFragment).userIdEdit != null);
            PhoneLoginFragment form = (PhoneLoginFragment) welcome.currentFragment;
            form.userIdEdit.setText(phone);
            form.passwordEdit.setText(password);
            form.getView().findViewById(R.id.login_button).performClick();
        }
        // Whichever case ran, the welcome screen has to start MainActivity; follow waits for that
        // start.
        MainActivity main = follow(welcome, MainActivity.class);
        Application app = RuntimeEnvironment.getApplication();
        // Created after the home screen opens; create() runs the service's onCreate only, not
        // onStartCommand.
        service = Robolectric.buildService(AudioPlayerService.class).create();
        ComponentName name = new ComponentName(app, AudioPlayerService.class);
        // A bind with this intent is answered with this component and the binder from onBind, so
        // the app talks to this very service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioPlayerService.class), name,
                service.get().onBind(new Intent()));
        // Lists the service as running, so a query of the ActivityManager's running services finds
        // it.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = name;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
        return main;
    }

    /**
     * Inserts at the front, then runs setup (create, start, postCreate, resume, visible) before
     * handing back the activity.
     */
    private <T extends Activity> T open(ActivityController<T> screen) {
        screens.add(0, screen);
        return screen.setup().get();
    }

    /** As Host.follow, keeping the screen to close it with the app. */
    private <T extends Activity> T follow(Activity from, Class<T> type) {
        // A one-element array lets the lambda hand the matching intent out.
        final Intent[] next = new Intent[1];
        Host.waitUntil(type.getSimpleName() + " to be started", () -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            // Drains started intents until one names the wanted class; intents for other classes
            // are consumed and lost, and when none matches the lambda answers false so the wait
            // tries again.
            while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
                intent = shadowOf(from).getNextStartedActivity();
            }
            next[0] = intent;
            return intent != null;
        });
        // The new screen is built from the very intent the app sent, so its extras reach it.
        return open(Robolectric.buildActivity(type, next[0]));
    }

    /** The user leaves: every screen closes, and the player service, bound no more, ends. */
    private void closeApp() {
        // Newest first, each screen goes through pause, stop and destroy, as when the user leaves.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
        // Destroyed after the screens, so their own teardown runs while the service still exists.
        service.destroy();
        // Runs what the teardown posted to the main thread, so it is done before a test starts the
        // app again, as the resume test does.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a story of today's picks on the home page and opens the player it starts. */
    private AudioPlayerActivity playToday(MainActivity main, int position) {
        GridView grid = main.findViewById(R.id.today_recommend_gridview);
        // The grid fills asynchronously; the wait needs more than position items, so position 1
        // needs at least two.
        Host.waitUntil("today's picks", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > position);
        tap(grid, position);
        // Returns only once playing() sees the story under way.
        return playing(follow(main, AudioPlayerActivity.class));
    }

    /** How often the server was asked for a play URL (a story's start) in this test. */
    private static int playRequests() {
        // Splits this test's part of the log on the request line: n matches give n + 1 pieces,
        // e.g. "x GET /epg/terminalState y" gives 2 pieces, so 1. The limit -1 keeps trailing
        // empty pieces, so a match at the very end still counts.
        return SERVER_LOG.toString().substring(testStart).split("GET /epg/terminalState", -1).length - 1;
    }

    /**
     * Waits for the player to show that it plays and that the story is under way (the service
     * reports the position once a second: only a started story resumes after a pause).
     */
    private static AudioPlayerActivity playing(AudioPlayerActivity player) {
        ImageView play = player.findViewById(R.id.iv_play);
        // The iv_play button shows button_play while playing and button_pause while paused;
        // playPosition is read from the activity by reflection and must be above zero.
        Host.waitUntil("playing", () -> play.getVisibility() == View.VISIBLE && icon(play) == R.mipmap.button_play
                && ReflectionHelpers.<Integer>getField(player, "playPosition") > 0);
        return player;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Confirms the series page's pay pop-up, having picked the pay method's box unless it is Alipay. */
    private static void pay(PaySeriesActivity series, int method) {
        // The pay button opens a popup window, taken here as the latest one the application
        // recorded.
        tap(series.findViewById(R.id.sure_pay));
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // The Alipay box is not tapped: the test relies on it being the popup's choice when no
        // other box is picked.
        if (method != R.id.alipay_checkbox) {
            tap(popup.findViewById(method));
        }
        tap(popup.findViewById(R.id.confirm_pay_btn));
    }

    /**
     * Waits for the server to record an order with this content, as its log shows: the next order
     * after the one looked at last in this test (the reply may come before the test looks).
     */
    private static void orderRecorded(String content) {
        // Searches from logMark, so an order printed before this test, or one already matched, is
        // not found again.
        Host.waitUntil("the order on the server", () -> SERVER_LOG.toString().indexOf("order recorded", logMark) >= 0);
        String order = SERVER_LOG.toString().substring(SERVER_LOG.toString().indexOf("order recorded", logMark));
        // Moves the mark one past this match's start, so the next call finds the following order
        // even if it is already logged; e.g. a match at 500 makes the next search start at 501.
        logMark = SERVER_LOG.toString().indexOf("order recorded", logMark) + 1;
        // Only the order's text up to its first closing brace is checked, and that same text is
        // the failure message, so content must appear inside this one record.
        assertTrue(order.substring(0, order.indexOf('}')), order.substring(0, order.indexOf('}')).contains(content));
    }

    /** A text of the dialog shown last, once it is up. */
    private static String dialogText(int id) {
        // The latest dialog must be showing and hold the id, since an earlier dialog without that
        // view may still be the latest one.
        Host.waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(id) != null);
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    /** Whether the screen has just sent the user to the login screen. */
    private static boolean sentToLogin(Activity screen) {
        // Consumes one started intent, so each tap that should redirect is checked right after it;
        // a second call looks at the next start.
        Intent next = shadowOf(screen).getNextStartedActivity();
        // The isExitToLogin extra has to be true; a plain start of WelcomeActivity does not count.
        return next != null && WelcomeActivity.class.getName().equals(next.getComponent().getClassName())
                && next.getBooleanExtra("isExitToLogin", false);
    }

    /** Turns to the series page's episode tab once its list is in. */
    private static SeriesFragment episodes(PaySeriesActivity series) {
        // Tapping layout_content switches to the episode tab; the fragment is found by its TAG,
        // and its seriesAdapter is non-null only once the list is in.
        tap(series.findViewById(R.id.layout_content));
        FragmentManager fragments = series.getSupportFragmentManager();
        Host.waitUntil("the episodes", () -> fragments.findFragmentByTag(SeriesFragment.TAG) != null
                && ((SeriesFragment) fragments.findFragmentByTag(SeriesFragment.TAG)).seriesAdapter != null);
        return (SeriesFragment) fragments.findFragmentByTag(SeriesFragment.TAG);
    }

    /** Opens a series from the home page's "more stories", all of them loaded. */
    private PaySeriesActivity openSeries(MainActivity main, String name) {
        tapSeries(main, name);
        PaySeriesActivity series = follow(main, PaySeriesActivity.class);
        // The name match shows this series' detail has loaded, not just the screen.
        Host.waitUntil("the series detail", () -> name.equals(text(series, R.id.tv_series_name)));
        return series;
    }

    private void tapSeries(MainActivity main, String name) {
        // The home page is the StoryFragment found by its TAG; its more-stories grid fills after
        // the first page loads.
        View home = main.getSupportFragmentManager().findFragmentByTag(StoryFragment.TAG).getView();
        GridView more = home.findViewById(R.id.more_story_gridview);
        Host.waitUntil("more stories", () -> more.getAdapter() != null && more.getAdapter().getCount() > 0);
        ((PullToRefreshLayout) home.findViewById(R.id.story_pulltorefresh)).autoLoad();
        // autoLoad asks for the remaining pages; the wait is for exactly 26 items, the full list
        // these tests use, so a series on a later page can be found.
        Host.waitUntil("all the stories", () -> more.getAdapter().getCount() == 26);
        // A linear search by name: the name has to be among the items, as the loop has no bound of
        // its own.
        int position = 0;
        while (!name.equals(((ProgramList) more.getAdapter().getItem(position)).getName())) {
            position++;
        }
        tap(more, position);
    }

    /** Taps a view as a user does: taps closer than 400 ms apart are dropped by some screens. */
    private static void tap(View view) {
        // Sleeps first so two taps are never closer than 400 ms; performClick must report that a
        // click listener ran, or the assertion fails.
        aMoment();
        assertTrue(view.performClick());
    }

    /** Taps an item of a list or grid. */
    private static void tap(AdapterView<?> list, int position) {
        // performItemClick is true only when an OnItemClickListener ran; the view passed is null
        // and the id equals the position.
        aMoment();
        assertTrue(list.performItemClick(null, position, position));
    }

    /**
     * 410 ms of real time, just over the 400 ms gap some screens need between taps; an interrupt
     * fails the test.
     */
    private static void aMoment() {
        try {
            Thread.sleep(410);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The resource id the drawable was created from, so icons compare with R.mipmap ids.
     */
    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Drags the seek bar's thumb to the given fraction of its width and lets go. */
    private static void drag(SeekBar bar, float fraction) {
        // The target x lies inside the padding: with width 200, padding 10 on each side and
        // fraction 0.5, x = 10 + 180 × 0.5 = 100. The press lands one pixel inside the left
        // padding, then moves to x and lifts, 10 ms apart, at the bar's vertical middle.
        float y = bar.getHeight() / 2f;
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft() + 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Touches a view at x and lets go. */
    private static void touch(View view, float x) {
        // Press and lift 20 ms apart at the same point with no move between, at half the view's
        // height.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
    }

    /** Moves the clock to the given time and sends the minute's tick, as the system does. */
    private static void minuteTick(Context context, long uptime) {
        // Idles the main looper by the gap between the target and the current uptime, so
        // everything due before the target runs first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptime - SystemClock.uptimeMillis()));
        // The sleep timer test relies on this tick to have the time checked; it is delivered on
        // the main looper, hence the idle after it.
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player's notification as the status bar shows it. */
    private static View notificationBar(NotificationManager notifications) {
        // Looks up the notification by the id 10001 and inflates its RemoteViews into a new View,
        // so each call shows the notification as it is now and its buttons can be clicked.
        return shadowOf(notifications).getNotification(10001).contentView
                .apply(RuntimeEnvironment.getApplication(), null);
    }

    /** Pulls a list up from its end, as a user asks for more. */
    private static void pullUp(View list) {
        long t = SystemClock.uptimeMillis();
        // Presses at y 300, moves to 150 and lifts at 50, all at x 10: a 250-pixel upward drag, 10
        // ms between events.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 150, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 50, 0));
    }

    /**
     * The first pick must set the service's player to media 101 on the local server, whose port
     * comes from the stubserver.port system property, and show a 30-second length.
     */
    @Test
    public void playAStoryShowsItsTitleAndProgress() {
        AudioPlayerActivity player = playToday(home(), 0);
        assertEquals("The Moon Rabbit", text(player, R.id.title_textview));
        MediaPlayer media = ReflectionHelpers.getField(service.get(), "mediaPlayer");
        assertEquals(DataSource.toDataSource("http://127.0.0.1:" + System.getProperty("stubserver.port") + "/media/101.mp3"),
                shadowOf(media).getDataSource());
        // A progress above zero shows the service's position reports reach the seek bar.
        Host.waitUntil("progress", () -> ((SeekBar) player.findViewById(R.id.sb_play_progress)).getProgress() > 0);
        assertEquals("00:30", text(player, R.id.tv_end_time));
        assertEquals(1, playRequests()); // one tap, one start
    }

    /**
     * Pause and resume, next and previous, a seek to half way, then three taps through the play
     * modes, each showing its toast and icon at once.
     */
    @Test
    public void controlsPauseResumeSkipSeekAndCycleThePlayMode() {
        AudioPlayerActivity player = playToday(home(), 0);
        ImageView play = player.findViewById(R.id.iv_play);
        tap(play);
        Host.waitUntil("paused", () -> icon(play) == R.mipmap.button_pause);
        tap(play);
        Host.waitUntil("playing again", () -> icon(play) == R.mipmap.button_play);

        tap(player.findViewById(R.id.iv_play_next));
        Host.waitUntil("the next story", () -> "Little Bear Finds Honey".equals(text(player, R.id.title_textview)));
        tap(player.findViewById(R.id.iv_play_previous));
        Host.waitUntil("the story before", () -> "The Moon Rabbit".equals(text(player, R.id.title_textview)));

        // Waits for playback again after switching back, before seeking.
        Host.waitUntil("playing", () -> icon(play) == R.mipmap.button_play);
        drag(player.findViewById(R.id.sb_play_progress), 0.5f);
        // Half of the 30-second story is 15 s; the "mm:ss" texts have a fixed width, so string
        // comparison orders them as times.
        Host.waitUntil("the middle of the story", () -> text(player, R.id.tv_start_time).compareTo("00:15") >= 0);

        ImageView mode = player.findViewById(R.id.iv_play_model);
        // From the starting mode the cycle runs loop the list, repeat one, play in order, which is
        // back where it began.
        tap(mode);
        assertEquals("Loop the list", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.icon_cycle, icon(mode));
        tap(mode);
        assertEquals("Repeat one", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.icon_repeatonce, icon(mode));
        tap(mode);
        assertEquals("Play in order", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.icon_shuffle, icon(mode));
    }

    /**
     * The playlist popup opens with four groups; pulling up loads a fifth, a compilation whose
     * episodes open in the same popup.
     */
    @Test
    public void playlistLoadsMoreAndShowsACompilationsEpisodes() {
        AudioPlayerActivity player = playToday(home(), 0);
        tap(player.findViewById(R.id.iv_play_list));
        View window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        PullToRefreshGridView groups = window.findViewById(R.id.audio_group_list_refresh_gridview);
        GridView groupGrid = groups.getRefreshableView();
        assertEquals(4, groupGrid.getAdapter().getCount());
        pullUp(groups);
        Host.waitUntil("the next page", () -> groupGrid.getAdapter().getCount() == 5);

        // Index 4 is the group just loaded; tapping it shows its child list, and the second
        // episode then plays in the player behind the popup.
        tap(groupGrid, 4);
        assertEquals("The Little Prince Adventures", ((TextView) window.findViewById(R.id.child_title)).getText().toString());
        GridView episodes = ((PullToRefreshGridView) window.findViewById(R.id.audio_child_list_refresh_gridview)).getRefreshableView();
        Host.waitUntil("its episodes", () -> episodes.getAdapter().getCount() == 5);
        tap(episodes, 1);
        Host.waitUntil("the episode playing", () -> "The King".equals(text(player, R.id.title_textview)));
    }

    /** The sleep timer reads the wall clock: here it is the host's clock, moved by the test. */
    @Test
    @Config(instrumentedPackages = {"com.mimelor.xiaoyustory.util", "com.mimelor.xiaoyustory.widget"})
    public void sleepTimerPausesPlaybackWhenItRunsOut() {
        MainActivity main = home();
        AudioPlayerActivity player = playToday(main, 0);
        ImageView mode = player.findViewById(R.id.iv_play_model);
        tap(mode);
        tap(mode); // repeat one: the story plays on and on
        tap(player.findViewById(R.id.iv_set_time));
        View popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        View timer = popup.findViewById(R.id.set_time_SeekBar);
        Host.waitUntil("the timer laid out", () -> timer.getWidth() > 0);
        // A touch at a quarter of the timer bar's width sets 15 minutes, as the assertion checks;
        // set keeps the uptime of that moment.
        touch(timer, timer.getWidth() / 4f);
        long set = SystemClock.uptimeMillis();
        assertEquals(15 * 60 * 1000L, UsageLimitUtil.getAudioPlayTime(player));
        tap(popup.findViewById(R.id.close_btn));

        ImageView play = player.findViewById(R.id.iv_play);
        // A few seconds of play first, so the pause at the end is a change from playing.
        Host.waitUntil("some seconds into the story", () -> text(player, R.id.tv_start_time).compareTo("00:05") >= 0);
        // Fourteen minutes after setting, one short of the timer, playback still runs.
        minuteTick(main, set + 14 * 60 * 1000L);
        assertEquals(R.mipmap.button_play, icon(play));
        // At fifteen minutes the tick pauses playback, shows the toast and resets the stored time
        // to 0.
        minuteTick(main, set + 15 * 60 * 1000L);
        Host.waitUntil("paused", () -> icon(play) == R.mipmap.button_pause);
        assertEquals("Sleep timer: playback stopped", ShadowToast.getTextOfLatestToast());
        assertEquals(0, UsageLimitUtil.getAudioPlayTime(player));
    }

    /**
     * Plays the second pick, leaves the app 20 s in and starts it again: the home screen's play
     * button must reopen that story at its place with the same list.
     */
    @Test
    public void theNextStartPlaysTheLastListFromWhereItStopped() {
        AudioPlayerActivity player = playToday(home(), 1);
        assertEquals("Little Bear Finds Honey", text(player, R.id.title_textview));
        Host.waitUntil("twenty seconds into the story", () -> text(player, R.id.tv_start_time).compareTo("00:20") >= 0);
        closeApp();

        MainActivity main = home();
        tap(main.findViewById(R.id.btn_play));
        AudioPlayerActivity again = follow(main, AudioPlayerActivity.class);
        assertEquals("Little Bear Finds Honey", text(again, R.id.title_textview));
        playing(again);
        long started = SystemClock.uptimeMillis();
        Host.waitUntil("back at twenty seconds", () -> text(again, R.id.tv_start_time).compareTo("00:20") >= 0);
        // Reaching 00:20 within 10 s of uptime means playback resumed near 20 s instead of
        // starting over from 0.
        assertTrue(SystemClock.uptimeMillis() - started < 10000);
        tap(again.findViewById(R.id.iv_play_list));
        View window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        // Four groups, as in the first session's playlist.
        assertEquals(4, ((PullToRefreshGridView) window.findViewById(R.id.audio_group_list_refresh_gridview))
                .getRefreshableView().getAdapter().getCount());
    }

    /**
     * Taps the notification's buttons. Closing removes it; the cover the service then loads anew
     * cannot be decoded here (Fresco's bitmap reuse under the host's BitmapFactory) and its late
     * failure puts the notification back, so the status bar is looked at as the close is handled.
     */
    @Test
    public void notificationPlaysPausesAndCloses() {
        AudioPlayerActivity player = playToday(home(), 0);
        ImageView play = player.findViewById(R.id.iv_play);
        NotificationManager notifications = (NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE);
        View bar = notificationBar(notifications);
        assertEquals("The Moon Rabbit", ((TextView) bar.findViewById(R.id.tv_song_name)).getText().toString());
        bar.findViewById(R.id.img_play).performClick();
        Host.waitUntil("paused", () -> icon(play) == R.mipmap.button_pause);
        // A freshly inflated bar shows the pause icon, so the notification itself was updated, not
        // just the player.
        assertEquals(R.mipmap.music_notification_pause, icon(notificationBar(notifications).findViewById(R.id.img_play)));
        notificationBar(notifications).findViewById(R.id.img_play).performClick();
        Host.waitUntil("playing again", () -> icon(play) == R.mipmap.button_play);

        // One-element arrays let the receiver report back; it records the notification the moment
        // the close broadcast arrives, before the late cover failure can post it again.
        final Notification[] atClose = new Notification[1];
        final boolean[] closed = new boolean[1];
        player.getApplicationContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                atClose[0] = shadowOf(notifications).getNotification(10001);
                closed[0] = true;
            }
        }, new IntentFilter("musicnotificaion.To.CLOSE"));
        notificationBar(notifications).findViewById(R.id.img_close).performClick();
        Host.waitUntil("closed", () -> closed[0]);
        // Null at that moment: closing removed the notification.
        assertNull(atClose[0]);
        // Closing from the notification also pauses playback.
        Host.waitUntil("paused", () -> icon(play) == R.mipmap.button_pause);
    }

    /**
     * Logged in by phone: the favourite toggles on and off with toasts and icons and is left on; a
     * like raises the count by one and a second like is refused.
     */
    @Test
    public void favouriteAndLikeAProgram() {
        AudioPlayerActivity player = playToday(home("13800000001", "story123"), 0);
        ImageView collect = player.findViewById(R.id.iv_collection);
        assertEquals(R.mipmap.play_icon_collection, icon(collect));
        tap(collect);
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.play_icon_collection_sel, icon(collect));
        tap(collect);
        assertEquals("Removed from favourites", ShadowToast.getTextOfLatestToast());
        assertEquals(R.mipmap.play_icon_collection, icon(collect));
        tap(collect);

        // The count is parsed out of "Likes N"; e.g. "Likes 7" gives 7, and the label must then
        // become "Likes 8".
        int likes = Integer.parseInt(text(player, R.id.tv_like).replace("Likes ", ""));
        tap(player.findViewById(R.id.tv_like));
        Host.waitUntil("the like counted", () -> ("Likes " + (likes + 1)).equals(text(player, R.id.tv_like)));
        assertEquals("Liked", ShadowToast.getTextOfLatestToast());
        tap(player.findViewById(R.id.tv_like));
        assertEquals("You already liked this", ShadowToast.getTextOfLatestToast());
    }

    /**
     * The poster leads to the manuscript screen, whose WebView is added to txt_web_layout at run
     * time, hence the wait for a child.
     */
    @Test
    public void posterOpensTheStorysManuscriptPage() {
        AudioPlayerActivity player = playToday(home(), 0);
        tap(player.findViewById(R.id.center_poster_view));
        ManuscriptActivity manuscript = follow(player, ManuscriptActivity.class);
        ViewGroup page = manuscript.findViewById(R.id.txt_web_layout);
        Host.waitUntil("the manuscript page", () -> page.getChildCount() > 0);
        assertTrue(shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl().endsWith("/page/manuscript/101.html"));
        assertEquals(View.GONE, manuscript.findViewById(R.id.result_layout).getVisibility());
    }

    /**
     * Magic Forest is unpaid for this user: the prices and pay bar show, index 2 is refused with a
     * toast and index 1 plays.
     */
    @Test
    public void seriesPageShowsItsEpisodesPlaysTheFreeOnesAndRefusesTheLocked() {
        PaySeriesActivity series = openSeries(home("13800000001", "story123"), "Magic Forest");
        assertEquals("6 stories", text(series, R.id.tv_story_count));
        assertEquals("\u00a5 5.0", text(series, R.id.tv_paries));
        assertEquals("\u00a5 9.9", text(series, R.id.tv_series_originalprice));
        assertEquals(View.VISIBLE, series.findViewById(R.id.pay_layout).getVisibility());
        // The detail tab has to exist before switching to the episode tab.
        Host.waitUntil("the detail tab", () -> series.getSupportFragmentManager()
                .findFragmentByTag(ProgramDetailFragment.TAG) != null);

        SeriesFragment episodes = episodes(series);
        GridView grid = episodes.getView().findViewById(R.id.series_refresh_gridView);
        assertEquals(6, grid.getAdapter().getCount());
        // compilationPlayLayout stays hidden while the series is unpaid; the bought series shows
        // it.
        assertEquals(View.GONE, episodes.compilationPlayLayout.getVisibility());
        tap(grid, 2);
        assertEquals("Buy this story to listen", ShadowToast.getTextOfLatestToast());
        tap(grid, 1);
        AudioPlayerActivity player = follow(series, AudioPlayerActivity.class);
        assertEquals("Mushroom Town", text(player, R.id.title_textview));
        playing(player);
    }

    /**
     * The network drops between the tap and the series screen's creation, so its first load runs
     * offline; runFor gives it a second to fail.
     */
    @Test
    public void aSeriesOpenedOfflineShowsTheErrorPageAndReloadsOnline() {
        MainActivity main = home();
        tapSeries(main, "Magic Forest");
        Host.network(-1);
        PaySeriesActivity series = follow(main, PaySeriesActivity.class);
        Host.runFor(1000);
        // The content and the other pages are siblings under one parent; the loop keeps the last
        // visible one.
        ViewGroup pages = (ViewGroup) series.findViewById(R.id.pay_series_content).getParent();
        View shown = null;
        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).getVisibility() == View.VISIBLE) {
                shown = pages.getChildAt(i);
            }
        }
        View message = ((ViewGroup) shown).getChildAt(0);
        assertTrue("the error page, not the loading one", message instanceof TextView);
        assertEquals(series.getString(R.string.load_fail), ((TextView) message).getText().toString());
        Host.network(ConnectivityManager.TYPE_WIFI);
        // Back on Wi-Fi, tapping the error page loads the series again.
        tap(shown);
        Host.waitUntil("the series detail", () -> "6 stories".equals(text(series, R.id.tv_story_count)));
    }

    /**
     * Space Cat is already bought for this user; storage permission is granted so downloading can
     * start.
     */
    @Test
    public void boughtSeriesIsCollectedAndDownloadedWhole() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PaySeriesActivity series = openSeries(home("13800000001", "story123"), "Space Cat");
        assertEquals("Bought", text(series, R.id.tv_paries));
        assertEquals(View.GONE, series.findViewById(R.id.pay_layout).getVisibility());
        SeriesFragment episodes = episodes(series);
        assertEquals(View.VISIBLE, episodes.compilationPlayLayout.getVisibility());
        ImageView collect = episodes.getView().findViewById(R.id.iv_collection_compilation);
        tap(collect);
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        // After favouriting, the compilation's icon is icon_download_collect.
        assertEquals(R.mipmap.icon_download_collect, icon(collect));

        tap(episodes.getView().findViewById(R.id.iv_download_all));
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        List<String> downloads = new ArrayList<>();
        // Drains every service start the app made, keeping DownloadService intents whose flags
        // equal 150 and reading each one's download_data title; all other starts are discarded.
        for (Intent sent = shadowOf(app).getNextStartedService(); sent != null; sent = shadowOf(app).getNextStartedService()) {
            if (DownloadService.class.getName().equals(sent.getComponent().getClassName()) && sent.getFlags() == 150) {
                downloads.add(((ProgramInfoData) sent.getSerializableExtra("download_data")).getVideoName());
            }
        }
        // Four episodes in series order, one intent each.
        assertEquals(Arrays.asList("Lift Off", "Mars Dust", "Saturn's Rings", "Back to Earth"), downloads);
    }

    /**
     * Both pay methods record an order for content 302 on the server, yet billing answers unpaid,
     * so the price, the pay bar and the locked episode all stay.
     */
    @Test
    public void buyingASeriesOrdersItButBillingAnswersUnpaidSoItStaysLocked() {
        PaySeriesActivity series = openSeries(home("13800000001", "story123"), "Magic Forest");
        pay(series, R.id.alipay_checkbox);
        orderRecorded("contentid=302");
        assertEquals("Payment failed", dialogText(R.id.tv_dialog_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_commit).performClick();

        pay(series, R.id.wechat_checkbox); // WeChat is not installed here: its request goes nowhere
        orderRecorded("contentid=302");
        // With no answer from the second method, the test only waits for the loading dialog to
        // close.
        Host.waitUntil("the pay loading hidden", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals("\u00a5 5.0", text(series, R.id.tv_paries));
        assertEquals(View.VISIBLE, series.findViewById(R.id.pay_layout).getVisibility());
        GridView grid = episodes(series).getView().findViewById(R.id.series_refresh_gridView);
        // Index 3, the fourth episode, is still locked.
        tap(grid, 3);
        assertEquals("Buy this story to listen", ShadowToast.getTextOfLatestToast());
    }

    /** The billing stand-in set to paid by the test: the code's paid path unlocks the series here. */
    @Test
    public void aPaidSeriesIsUnlocked() {
        // Changes the static answer PayTask gives for this test; the finally block sets it back so
        // later tests get the unpaid answer again, even when an assertion fails.
        ReflectionHelpers.setStaticField(PayTask.class, "resultStatus", "9000");
        try {
            PaySeriesActivity series = openSeries(home("13800000001", "story123"), "Magic Forest");
            pay(series, R.id.alipay_checkbox);
            assertEquals("Payment succeeded", dialogText(R.id.tv_dialog_message));
            // Paid: the price reads Bought and the pay bar hides while the result dialog is still
            // up.
            assertEquals("Bought", text(series, R.id.tv_paries));
            assertEquals(View.GONE, series.findViewById(R.id.pay_layout).getVisibility());
            ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_cancel).performClick();
            GridView grid = episodes(series).getView().findViewById(R.id.series_refresh_gridView);
            tap(grid, 3);
            // The fourth episode, locked before, now opens the player.
            assertEquals("Firefly Lanterns", text(follow(series, AudioPlayerActivity.class), R.id.title_textview));
        } finally {
            ReflectionHelpers.setStaticField(PayTask.class, "resultStatus", "6001");
        }
    }

    /** The VIP screen has no opener in the code: it is started by its Intent. */
    @Test
    public void buyingVipOrdersItButBillingAnswersUnpaid() {
        MainActivity main = home("13800000001", "story123");
        // Built straight from an Intent and kept in screens through open().
        VipActivity vip = open(Robolectric.buildActivity(VipActivity.class, new Intent(main, VipActivity.class)));
        RecyclerView products = vip.findViewById(R.id.product_recyclerView);
        // Waits for the adapter and two product rows laid out in the RecyclerView.
        Host.waitUntil("the VIP products", () -> products.getAdapter() != null && products.getChildCount() == 2);
        assertEquals("Become a VIP to listen to every story", text(vip, R.id.expire_date_textView));
        tap(products.getChildAt(0));
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.confirm_pay_btn));
        // The first product's order has to carry its product id, content 0 and the month price
        // code.
        orderRecorded("productid=6001, contentid=0, priceCode=month");
        assertEquals("Payment failed", dialogText(R.id.tv_dialog_message));
        // Unpaid, so the expiry line keeps its prompt.
        assertEquals("Become a VIP to listen to every story", text(vip, R.id.expire_date_textView));
    }

    /**
     * The last episode of a five-episode compilation, as a guest: next at the end only toasts in
     * play-in-order mode, one mode tap (loop the list) makes it wrap to the first episode, and
     * previous at the start toasts again once play in order is back.
     */
    @Test
    public void theListsEndsStopPlayUnlessTheListLoops() {
        PaySeriesActivity series = openSeries(home(), "The Little Prince Adventures");
        tap(episodes(series).getView().findViewById(R.id.series_refresh_gridView), 4);
        AudioPlayerActivity player = playing(follow(series, AudioPlayerActivity.class));
        assertEquals("Going Home", text(player, R.id.title_textview));
        tap(player.findViewById(R.id.iv_play_next));
        Host.waitUntil("the end of the list", () -> "No more stories".equals(ShadowToast.getTextOfLatestToast()));
        // The story stays the same at the end of the list.
        assertEquals("Going Home", text(player, R.id.title_textview));

        ImageView mode = player.findViewById(R.id.iv_play_model);
        tap(mode);
        tap(player.findViewById(R.id.iv_play_next));
        Host.waitUntil("the list again from its start", () -> "The Rose".equals(text(player, R.id.title_textview)));
        // Two more taps: repeat one, then play in order.
        tap(mode);
        tap(mode);
        assertEquals("Play in order", ShadowToast.getTextOfLatestToast());
        tap(player.findViewById(R.id.iv_play_previous));
        Host.waitUntil("the start of the list", () -> "No more stories".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("The Rose", text(player, R.id.title_textview));
    }

    /**
     * Mobile data comes on after the home screen loads; the player then prompts before starting
     * anything.
     */
    @Test
    public void onMobileDataThePlayerAsksFirst() {
        MainActivity main = home();
        Host.network(ConnectivityManager.TYPE_MOBILE);
        GridView grid = main.findViewById(R.id.today_recommend_gridview);
        Host.waitUntil("today's picks", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        tap(grid, 0);
        AudioPlayerActivity player = follow(main, AudioPlayerActivity.class);
        assertEquals("Mobile data", dialogText(R.id.tv_dialog_title));
        Host.runFor(600);
        ShadowDialog.getLatestDialog().dismiss(); // back: not allowed
        // Dismissing without a choice closes the player.
        Host.waitUntil("the player closed", player::isFinishing);

        tap(grid, 0);
        AudioPlayerActivity again = follow(main, AudioPlayerActivity.class);
        assertEquals("Mobile data", dialogText(R.id.tv_dialog_title));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_commit).performClick(); // settings
        // The settings choice opens SettingActivity for a result.
        Intent settings = shadowOf(again).getNextStartedActivityForResult().intent;
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        // A cancelled result brings the prompt back instead of playing.
        shadowOf(again).receiveResult(settings, Activity.RESULT_CANCELED, null); // back, mobile data still off
        assertEquals("Mobile data", dialogText(R.id.tv_dialog_title));
        assertEquals(0, playRequests()); // nothing has played behind the prompt
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_cancel).performClick(); // allow once
        playing(again);
        // Exactly one play URL request, made only after allowing.
        assertEquals(1, playRequests());
    }

    /**
     * As a guest, favouriting and liking on the player and buying on the series page each lead to
     * the welcome screen with isExitToLogin; buying asks first in a dialog.
     */
    @Test
    public void aGuestIsSentToLogInToCollectLikeOrBuy() {
        MainActivity main = home();
        AudioPlayerActivity player = playToday(main, 0);
        tap(player.findViewById(R.id.iv_collection));
        assertTrue(sentToLogin(player));
        tap(player.findViewById(R.id.tv_like));
        assertTrue(sentToLogin(player));
        assertEquals("Please log in to like", ShadowToast.getTextOfLatestToast());

        PaySeriesActivity series = openSeries(main, "Magic Forest");
        tap(series.findViewById(R.id.sure_pay));
        assertEquals("Please log in to buy", dialogText(R.id.tv_dialog_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_commit).performClick();
        assertTrue(sentToLogin(series));
    }

    /**
     * The first, free episode of the unpaid series plays; the playlist holds all six, a locked one
     * there offers the series, the order for content 302 is sent, payment fails and the story
     * playing stays.
     */
    @Test
    public void aLockedEpisodeInThePlaylistOffersToBuyTheSeries() {
        PaySeriesActivity series = openSeries(home("13800000001", "story123"), "Magic Forest");
        tap(episodes(series).getView().findViewById(R.id.series_refresh_gridView), 0);
        AudioPlayerActivity player = playing(follow(series, AudioPlayerActivity.class));
        tap(player.findViewById(R.id.iv_play_list));
        GridView list = ((PullToRefreshGridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
                .getContentView().findViewById(R.id.audio_group_list_refresh_gridview)).getRefreshableView();
        assertEquals(6, list.getAdapter().getCount());
        tap(list, 3);
        assertEquals("Buy this series to listen to every story", dialogText(R.id.tv_dialog_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_commit).performClick();
        // Confirming the dialog opens the pay popup, confirmed with its default method.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.confirm_pay_btn));
        orderRecorded("contentid=302");
        assertEquals("Payment failed", dialogText(R.id.tv_dialog_message));
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_commit).performClick();
        assertEquals("The Talking Oak", text(player, R.id.title_textview));
    }
}
