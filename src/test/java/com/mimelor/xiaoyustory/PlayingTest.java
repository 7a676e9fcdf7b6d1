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
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mimelor.xiaoyustory.activity.AudioPlayerActivity;
import com.mimelor.xiaoyustory.activity.MainActivity;
import com.mimelor.xiaoyustory.activity.ManuscriptActivity;
import com.mimelor.xiaoyustory.activity.PaySeriesActivity;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.fragment.ProgramDetailFragment;
import com.mimelor.xiaoyustory.fragment.SeriesFragment;
import com.mimelor.xiaoyustory.fragment.StoryFragment;
import com.mimelor.xiaoyustory.fragment.PhoneLoginFragment;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshLayout;
import com.mimelor.xiaoyustory.service.AudioPlayerService;
import com.mimelor.xiaoyustory.service.DownloadService;
import com.mimelor.xiaoyustory.util.UsageLimitUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayingTest {

    private ServiceController<AudioPlayerService> service;
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /** The device is on Wi-Fi; screen frames come only as the host's clock moves (the poster spins for ever). */
    @Before
    public void device() {
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    private MainActivity home() {
        return home(null, null);
    }

    /**
     * Logs in as a guest, or with the phone and password given, unless the saved login goes on by
     * itself; up to the home screen. The player service is then there to be bound (the host's part).
     */
    private MainActivity home(String phone, String password) {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), WelcomeActivity.class);
        WelcomeActivity welcome = open(Robolectric.buildActivity(WelcomeActivity.class, launcher));
        View guest = welcome.findViewById(R.id.anonymous_login_tv);
        if (guest != null && guest.isShown() && phone == null) {
            guest.performClick();
        } else if (guest != null && guest.isShown()) {
            welcome.findViewById(R.id.phone_login_btn).performClick();
            Host.waitUntil("the phone login form", () -> welcome.currentFragment instanceof PhoneLoginFragment
                    && ((PhoneLoginFragment) welcome.currentFragment).userIdEdit != null);
            PhoneLoginFragment form = (PhoneLoginFragment) welcome.currentFragment;
            form.userIdEdit.setText(phone);
            form.passwordEdit.setText(password);
            form.getView().findViewById(R.id.login_button).performClick();
        }
        MainActivity main = follow(welcome, MainActivity.class);
        Application app = RuntimeEnvironment.getApplication();
        service = Robolectric.buildService(AudioPlayerService.class).create();
        ComponentName name = new ComponentName(app, AudioPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioPlayerService.class), name,
                service.get().onBind(new Intent()));
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = name;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setServices(Collections.singletonList(info));
        return main;
    }

    private <T extends Activity> T open(ActivityController<T> screen) {
        screens.add(0, screen);
        return screen.setup().get();
    }

    /** As Host.follow, keeping the screen to close it with the app. */
    private <T extends Activity> T follow(Activity from, Class<T> type) {
        final Intent[] next = new Intent[1];
        Host.waitUntil(type.getSimpleName() + " to be started", () -> {
            Intent intent = shadowOf(from).getNextStartedActivity();
            while (intent != null && !type.getName().equals(intent.getComponent().getClassName())) {
                intent = shadowOf(from).getNextStartedActivity();
            }
            next[0] = intent;
            return intent != null;
        });
        return open(Robolectric.buildActivity(type, next[0]));
    }

    /** The user leaves: every screen closes, and the player service, bound no more, ends. */
    private void closeApp() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        screens.clear();
        service.destroy();
        Host.waitUntil("the app closed", () -> true);
    }

    /** Taps a story of today's picks on the home page and opens the player it starts. */
    private AudioPlayerActivity playToday(MainActivity main, int position) {
        GridView grid = main.findViewById(R.id.today_recommend_gridview);
        Host.waitUntil("today's picks", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > position);
        tap(grid, position);
        AudioPlayerActivity player = follow(main, AudioPlayerActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the home screen asks for the state
        ImageView play = player.findViewById(R.id.iv_play);
        Host.waitUntil("playing", () -> play.getVisibility() == View.VISIBLE && icon(play) == R.mipmap.button_play);
        return player;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Turns to the series page's episode tab once its list is in. */
    private static SeriesFragment episodes(PaySeriesActivity series) {
        tap(series.findViewById(R.id.layout_content));
        FragmentManager fragments = series.getSupportFragmentManager();
        Host.waitUntil("the episodes", () -> fragments.findFragmentByTag(SeriesFragment.TAG) != null
                && ((SeriesFragment) fragments.findFragmentByTag(SeriesFragment.TAG)).seriesAdapter != null);
        return (SeriesFragment) fragments.findFragmentByTag(SeriesFragment.TAG);
    }

    /** Opens a series from the home page's "more stories", all of them loaded. */
    private PaySeriesActivity openSeries(MainActivity main, String name) {
        View home = main.getSupportFragmentManager().findFragmentByTag(StoryFragment.TAG).getView();
        GridView more = home.findViewById(R.id.more_story_gridview);
        Host.waitUntil("more stories", () -> more.getAdapter() != null && more.getAdapter().getCount() > 0);
        ((PullToRefreshLayout) home.findViewById(R.id.story_pulltorefresh)).autoLoad();
        Host.waitUntil("all the stories", () -> more.getAdapter().getCount() == 26);
        int position = 0;
        while (!name.equals(((ProgramList) more.getAdapter().getItem(position)).getName())) {
            position++;
        }
        tap(more, position);
        PaySeriesActivity series = follow(main, PaySeriesActivity.class);
        Host.waitUntil("the series detail", () -> name.equals(text(series, R.id.tv_series_name)));
        return series;
    }

    /** Taps a view as a user does: taps closer than 400 ms apart are dropped by some screens. */
    private static void tap(View view) {
        aMoment();
        assertTrue(view.performClick());
    }

    /** Taps an item of a list or grid. */
    private static void tap(AdapterView<?> list, int position) {
        aMoment();
        assertTrue(list.performItemClick(null, position, position));
    }

    private static void aMoment() {
        try {
            Thread.sleep(410);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    private static int icon(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Drags the seek bar's thumb to the given fraction of its width and lets go. */
    private static void drag(SeekBar bar, float fraction) {
        float y = bar.getHeight() / 2f;
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * fraction;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, bar.getPaddingLeft() + 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Touches a view at x and lets go. */
    private static void touch(View view, float x) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, view.getHeight() / 2f, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x, view.getHeight() / 2f, 0));
    }

    /** Moves the clock to the given time and sends the minute's tick, as the system does. */
    private static void minuteTick(Context context, long uptime) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptime - SystemClock.uptimeMillis()));
        context.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player's notification as the status bar shows it. */
    private static View notificationBar(NotificationManager notifications) {
        return shadowOf(notifications).getNotification(10001).contentView
                .apply(RuntimeEnvironment.getApplication(), null);
    }

    /** Pulls a list up from its end, as a user asks for more. */
    private static void pullUp(View list) {
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 300, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 10, 150, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 10, 50, 0));
    }

    @Test
    public void playAStoryShowsItsTitleAndProgress() {
        AudioPlayerActivity player = playToday(home(), 0);
        assertEquals("The Moon Rabbit", text(player, R.id.title_textview));
        Host.waitUntil("progress", () -> ((SeekBar) player.findViewById(R.id.sb_play_progress)).getProgress() > 0);
        assertEquals("00:30", text(player, R.id.tv_end_time));
    }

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

        Host.waitUntil("playing", () -> icon(play) == R.mipmap.button_play);
        drag(player.findViewById(R.id.sb_play_progress), 0.5f);
        Host.waitUntil("the middle of the story", () -> text(player, R.id.tv_start_time).compareTo("00:15") >= 0);

        ImageView mode = player.findViewById(R.id.iv_play_model);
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
        touch(timer, timer.getWidth() / 4f);
        long set = SystemClock.uptimeMillis();
        assertEquals(15 * 60 * 1000L, UsageLimitUtil.getAudioPlayTime(player));
        tap(popup.findViewById(R.id.close_btn));

        ImageView play = player.findViewById(R.id.iv_play);
        Host.waitUntil("some seconds into the story", () -> text(player, R.id.tv_start_time).compareTo("00:05") >= 0);
        minuteTick(main, set + 14 * 60 * 1000L);
        assertEquals(R.mipmap.button_play, icon(play));
        minuteTick(main, set + 15 * 60 * 1000L);
        Host.waitUntil("paused", () -> icon(play) == R.mipmap.button_pause);
        assertEquals("Sleep timer: playback stopped", ShadowToast.getTextOfLatestToast());
        assertEquals(0, UsageLimitUtil.getAudioPlayTime(player));
    }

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
        ImageView play = again.findViewById(R.id.iv_play);
        Host.waitUntil("playing", () -> play.getVisibility() == View.VISIBLE && icon(play) == R.mipmap.button_play);
        long started = SystemClock.uptimeMillis();
        Host.waitUntil("back at twenty seconds", () -> text(again, R.id.tv_start_time).compareTo("00:20") >= 0);
        assertTrue(SystemClock.uptimeMillis() - started < 10000);
        tap(again.findViewById(R.id.iv_play_list));
        View window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        assertEquals(4, ((PullToRefreshGridView) window.findViewById(R.id.audio_group_list_refresh_gridview))
                .getRefreshableView().getAdapter().getCount());
    }

    /**
     * Taps the notification's buttons. Closing removes it; the cover the service then loads anew
     * cannot be decoded here (Fresco's bitmap reuse under the host's BitmapFactory) and its late
     * failure puts the notification back, so it is looked at right as the close is handled.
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
        assertEquals(R.mipmap.music_notification_pause, icon(notificationBar(notifications).findViewById(R.id.img_play)));
        notificationBar(notifications).findViewById(R.id.img_play).performClick();
        Host.waitUntil("playing again", () -> icon(play) == R.mipmap.button_play);

        shadowOf(Looper.getMainLooper()).idle();
        notificationBar(notifications).findViewById(R.id.img_close).performClick();
        for (int task = 0; task < 20 && shadowOf(notifications).getNotification(10001) != null; task++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertNull(shadowOf(notifications).getNotification(10001));
        Host.waitUntil("paused", () -> icon(play) == R.mipmap.button_pause);
    }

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

        int likes = Integer.parseInt(text(player, R.id.tv_like).replace("Likes ", ""));
        tap(player.findViewById(R.id.tv_like));
        Host.waitUntil("the like counted", () -> ("Likes " + (likes + 1)).equals(text(player, R.id.tv_like)));
        assertEquals("Liked", ShadowToast.getTextOfLatestToast());
        tap(player.findViewById(R.id.tv_like));
        assertEquals("You already liked this", ShadowToast.getTextOfLatestToast());
    }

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

    @Test
    public void seriesPageShowsItsEpisodesPlaysTheFreeOnesAndRefusesTheLocked() {
        PaySeriesActivity series = openSeries(home("13800000001", "story123"), "Magic Forest");
        assertEquals("6 stories", text(series, R.id.tv_story_count));
        assertEquals("\u00a5 5.0", text(series, R.id.tv_paries));
        assertEquals("\u00a5 9.9", text(series, R.id.tv_series_originalprice));
        assertEquals(View.VISIBLE, series.findViewById(R.id.pay_layout).getVisibility());
        Host.waitUntil("the detail tab", () -> series.getSupportFragmentManager()
                .findFragmentByTag(ProgramDetailFragment.TAG) != null);

        SeriesFragment episodes = episodes(series);
        GridView grid = episodes.getView().findViewById(R.id.series_refresh_gridView);
        assertEquals(6, grid.getAdapter().getCount());
        assertEquals(View.GONE, episodes.compilationPlayLayout.getVisibility());
        tap(grid, 2);
        assertEquals("Buy this story to listen", ShadowToast.getTextOfLatestToast());
        tap(grid, 1);
        AudioPlayerActivity player = follow(series, AudioPlayerActivity.class);
        assertEquals("Mushroom Town", text(player, R.id.title_textview));
        ImageView play = player.findViewById(R.id.iv_play);
        Host.waitUntil("playing", () -> play.getVisibility() == View.VISIBLE && icon(play) == R.mipmap.button_play);
    }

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
        assertEquals(R.mipmap.icon_download_collect, icon(collect));

        tap(episodes.getView().findViewById(R.id.iv_download_all));
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        List<String> downloads = new ArrayList<>();
        for (Intent sent = shadowOf(app).getNextStartedService(); sent != null; sent = shadowOf(app).getNextStartedService()) {
            if (DownloadService.class.getName().equals(sent.getComponent().getClassName()) && sent.getFlags() == 150) {
                downloads.add(((ProgramInfoData) sent.getSerializableExtra("download_data")).getVideoName());
            }
        }
        assertEquals(java.util.Arrays.asList("Lift Off", "Mars Dust", "Saturn's Rings", "Back to Earth"), downloads);
    }
}
