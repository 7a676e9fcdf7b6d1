/*
 * Drives the account page, the settings screen and the screens they lead to under Robolectric,
 * logging in through the launcher screen and then clicking views and asserting on views, toasts,
 * preferences and server replies. Screens are not started by the framework here: each step takes
 * the intent the previous screen recorded as started and builds the next activity from it, so
 * helpers that read started intents must be called in the order the app starts screens. Tests that
 * change server data start a StubServer of their own and write its port into the default shared
 * preferences. Each player service made for binding, and any server of the test's own, is kept in
 * a field and ended after the test.
 */
package com.mimelor.xiaoyustory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.arch.lifecycle.ViewModelProviders;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.google.common.io.ByteStreams;
import com.handmark.pulltorefresh.library.PullToRefreshLayout;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.mimelor.xiaoyustory.achievement.AchievementActivity;
import com.mimelor.xiaoyustory.achievement.AchievementSecondActivity;
import com.mimelor.xiaoyustory.achievement.widget.ExchangeConfirmDialog;
import com.mimelor.xiaoyustory.achievement.widget.IntegralNotEnoughDialog;
import com.mimelor.xiaoyustory.activity.AboutActivity;
import com.mimelor.xiaoyustory.activity.AdviseActivity;
import com.mimelor.xiaoyustory.activity.AudioPlayerActivity;
import com.mimelor.xiaoyustory.activity.BoughtActivity;
import com.mimelor.xiaoyustory.activity.CollectionActivity;
import com.mimelor.xiaoyustory.activity.CopyrightActivity;
import com.mimelor.xiaoyustory.activity.DownloadActivity;
import com.mimelor.xiaoyustory.activity.GalleryActivity;
import com.mimelor.xiaoyustory.activity.MainActivity;
import com.mimelor.xiaoyustory.activity.MyListenActivity;
import com.mimelor.xiaoyustory.activity.PaySeriesActivity;
import com.mimelor.xiaoyustory.activity.PhotoEditActivity;
import com.mimelor.xiaoyustory.activity.RegisterActivity;
import com.mimelor.xiaoyustory.activity.RestDialogActivity;
import com.mimelor.xiaoyustory.activity.SettingActivity;
import com.mimelor.xiaoyustory.activity.SweepCodeActivity;
import com.mimelor.xiaoyustory.activity.UnlockDialogActivity;
import com.mimelor.xiaoyustory.activity.UserInfoEditActivity;
import com.mimelor.xiaoyustory.adapter.ConvertedAdapter;
import com.mimelor.xiaoyustory.core.ApkConfig;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.fragment.ConvertFragment;
import com.mimelor.xiaoyustory.fragment.ConvertedFragment;
import com.mimelor.xiaoyustory.fragment.MyFragment;
import com.mimelor.xiaoyustory.fragment.StoryFragment;
import com.mimelor.xiaoyustory.localdb.DownloadDatabase;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.model.CardPackageModel;
import com.mimelor.xiaoyustory.service.AudioPlayerService;
import com.mimelor.xiaoyustory.util.UsageLimitUtil;
import com.mimelor.xiaoyustory.viewmodel.fragment.CardPackageViewModel;
import com.mimelor.xiaoyustory.widget.CacheClearPopup;
import com.mimelor.xiaoyustory.widget.CodeView;
import com.mimelor.xiaoyustory.widget.DialogNetSetActivity;
import com.mimelor.xiaoyustory.widget.ImagePickerView;
import com.mimelor.xiaoyustory.widget.UpdateDialog;


import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

/**
 * JUnit makes a new instance for each test method, so both fields below start empty in every test,
 * and Robolectric gives each test a fresh application with its own preferences and files.
 */
@RunWith(RobolectricTestRunner.class)
public class MineAndSettingsTest {

    /**
     * Set only by ownServer; stays null in tests that use the shared server, which is why
     * endProcess checks it before stopping.
     */
    private StubServer server;
    /**
     * Every controller made by bindPlayer is added here so that endProcess can destroy each
     * service, even when the test fails halfway.
     */
    private final List<ServiceController<AudioPlayerService>> players = new ArrayList<>();

    /**
     * Points the app at a server of its own (started from the data file, with one text replaced),
     * for tests that change the server's data.
     */
    private void ownServer(String from, String to) throws Exception {
        // Copies the data file into a temp file with every occurrence of from replaced by to; if
        // from does not occur, the copy is unchanged and the test silently runs on the normal
        // data.
        Path data = Files.createTempFile("data", ".json");
        Files.write(data, new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)
                .replace(from, to).getBytes(StandardCharsets.UTF_8));
        // The property is present only while start runs and is cleared right after, so any server
        // started later in the same process is not handed this temp file.
        System.setProperty("stubserver.data", data.toString());
        // Starts on port 0; the port the server actually got is read back with getPort.
        server = StubServer.start(0);
        System.clearProperty("stubserver.data");
        // commit writes synchronously, unlike apply, so the port is stored before the login that
        // follows reads the preferences; this must run before any screen is launched.
        prefs().edit().putString("serverPort", String.valueOf(server.getPort())).commit();
    }

    /**
     * Replacing the empty text with the empty text leaves the data as it is, so this gives the
     * test an unchanged server of its own whose data changes the shared server never sees.
     */
    private void ownServer() throws Exception {
        ownServer("", "");
    }

    /** What ends with the process on a device: the player, the server of the test's own. */
    @After
    public void endProcess() {
        // Destroys each bound player so its media player and threads do not carry over into the
        // next test.
        for (ServiceController<AudioPlayerService> player : players) {
            player.destroy();
        }
        // Only tests that called ownServer have a server to stop.
        if (server != null) {
            server.stop();
        }
    }

    /** Reads a server reply directly (checks only). */
    private static String get(String url) throws Exception {
        // try-with-resources closes the stream; a reply with an error status makes openStream
        // throw, which fails the test with that exception.
        try (InputStream in = new URL(url).openStream()) {
            // The whole body is read and decoded as UTF-8, so the JSON checks in the tests can
            // match text directly.
            return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        }
    }

    /** A small PNG picture in the app's files, as a gallery would hand it over. */
    private static File picture(String name) throws Exception {
        // Written under getFilesDir, which Robolectric gives each test fresh, so same-named files
        // from earlier tests do not clash.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        // A new BufferedImage has all pixels zero, so this is a plain black 40 by 40 PNG; only its
        // being a readable image matters.
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    /** A tap on a view at the given share of its width. */
    private static void touch(View view, float share) {
        // The x coordinate is the view width times the share: with a width of 300 and share 1f, x
        // is 300, the right edge. A view not yet laid out has width 0, so every share then taps at
        // x 0.
        float x = view.getWidth() * share;
        // Down at time 0 and up at time 10 ms at the same point, with y fixed at 10, so the view
        // sees a short tap, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, 10, 0));
    }

    /**
     * The same default preferences the app reads, so values written here are seen by the app's own
     * code.
     */
    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /** The player service, there to be bound as the system would (the host's part). */
    private AudioPlayerService bindPlayer() {
        // Created but not started: the service exists only to hand its binder to whoever binds.
        Application app = RuntimeEnvironment.getApplication();
        ServiceController<AudioPlayerService> player = Robolectric.buildService(AudioPlayerService.class).create();
        players.add(player);
        // Registers the service's binder with the shadow application, so a bindService call for
        // this component gets it; bindPlayer therefore has to run before the screen that binds to
        // the player is opened.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class),
                player.get().onBind(new Intent()));
        return player.get();
    }

    private static boolean playing(AudioPlayerService player) {
        // Reads the service's private mediaPlayer field by reflection; before any playback it is
        // null, which counts as not playing.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(player, "mediaPlayer");
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /** A quarter hour of use later, the minute tick brings up the rest screen. */
    private static ActivityController<RestDialogActivity> restAQuarterHourLater(MainActivity main) {
        // Marks the app as opened 16 minutes ago, that is now minus 960000 ms, one minute past the
        // 15-minute use limit, so the next check finds the limit passed.
        prefs().edit().putLong("openApkTime", System.currentTimeMillis() - 16 * 60000L).commit();
        // Robolectric's clock does not send the minute tick by itself, so it is broadcast here to
        // make the app check the use time at once.
        main.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        // peek leaves the intent in the queue so it can be taken and checked on the next lines.
        Host.waitUntil("rest screen", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RestDialogActivity.class.getName(), intent.getComponent().getClassName());
        // setup takes the rest screen through create, start and resume; the controller is returned
        // so callers can destroy it or use its activity.
        return Robolectric.buildActivity(RestDialogActivity.class, intent).setup();
    }

    /** Taps the first of today's picks on the story page, which opens the player. */
    private static AudioPlayerActivity playFirstStory(MainActivity main) throws InterruptedException {
        // The story page is the fragment tagged StoryFragment.TAG; its grid fills only after the
        // server's reply arrives, hence the wait.
        View story = main.getSupportFragmentManager().findFragmentByTag(StoryFragment.TAG).getView();
        AdapterView<?> grid = story.findViewById(R.id.today_recommend_gridview);
        Host.waitUntil("today's picks", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        Thread.sleep(1100); // the screens drop taps closer than a second
        // Taps position 0 with a null view and id 0: the grid's item listener still gets position
        // 0.
        grid.performItemClick(null, 0, 0);
        return Host.follow(main, AudioPlayerActivity.class);
    }

    /** The statement's paragraphs: headings (in the button colour) by their text, body paragraphs as "body". */
    private static String paragraphs(CopyrightActivity screen) {
        // Every child of the content layout is cast to TextView; any other kind of child would
        // make this throw.
        LinearLayout content = screen.findViewById(R.id.ll_context);
        List<String> list = new ArrayList<>();
        for (int i = 0; i < content.getChildCount(); i++) {
            TextView text = (TextView) content.getChildAt(i);
            // A paragraph counts as a heading only when its text colour equals the button colour
            // resource; every other paragraph is reported as "body", so the result reads like
            // "[body, Ownership, body]".
            list.add(text.getCurrentTextColor() == screen.getResources().getColor(R.color.button_color)
                    ? text.getText().toString() : "body");
        }
        return list.toString();
    }

    /** Taps the picker's camera cell; the camera writes its photo where it was asked to. */
    private static void takePhoto(ActivityController<AdviseActivity> screen, ImagePickerView picker) throws Exception {
        // The camera cell is the picker adapter's last position, after any photos already chosen.
        picker.performItemClick(null, picker.getAdapter().getCount() - 1, 0);
        Intent camera = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The screen is paused and stopped as if the camera app covered it, then restarted and
        // resumed after the result, matching the lifecycle on a device.
        screen.pause().stop();
        // Writes a 60 by 40 JPEG to the external storage file named by the picker's photoName, the
        // place the capture request asked the camera to use.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "jpg",
                new File(Environment.getExternalStorageDirectory(), picker.photoName));
        // The result carries no data intent, since the camera is expected to have written the file
        // itself rather than return it.
        shadowOf(screen.get()).receiveResult(camera, Activity.RESULT_OK, null);
        screen.restart().resume();
    }

    /**
     * Opens the scanner from the convert page and picks a picture of a QR code holding the text;
     * the scanner's result goes back to the page. Returns the result (its code under "resultCode").
     */
    private static Intent scanQrPicture(MyListenActivity listen, View convert, String text) throws Exception {
        // Tapping the sweep area records a start of the scanner, which is built here from that
        // intent because Robolectric does not start it.
        convert.findViewById(R.id.rl_sweep_code).performClick();
        Intent open = shadowOf(listen).getNextStartedActivity();
        SweepCodeActivity sweep = Robolectric.buildActivity(SweepCodeActivity.class, open).setup().get();
        sweep.findViewById(R.id.iv_sweep_photo_code).performClick();
        Intent pick = shadowOf(sweep).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Encodes the text as a 240 by 240 QR matrix and paints each module black (0) where the
        // matrix bit is set and white (0xFFFFFF) elsewhere, so the scanner reads a clean
        // two-colour image.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(240, 240, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "card.png");
        ImageIO.write(image, "png", file);
        // Hands the PNG back as the picked picture, by a file URI in the result data.
        shadowOf(sweep).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The scanner finishes once it has decoded the picture and checked the code.
        Host.waitUntil("scan checked", sweep::isFinishing);
        // Forwards the scanner's result code and intent to the listen screen by hand, as the
        // system would when the scanner closes.
        shadowOf(listen).receiveResult(open, shadowOf(sweep).getResultCode(), shadowOf(sweep).getResultIntent());
        // The copy keeps the scanner's extras, for example check_result, and adds the result code
        // under "resultCode" so a caller can check both in one intent.
        return new Intent(shadowOf(sweep).getResultIntent()).putExtra("resultCode", shadowOf(sweep).getResultCode());
    }

    /** The achievements page (no opener in the code) with the function category's program list. */
    private static AchievementActivity openAchievements(MainActivity main) {
        // The program list URL is read from the local IndexDB under functionProgramListUrl, so a
        // login that has filled that store must have run first.
        CategoryDatas functions = new CategoryDatas();
        functions.setProgramListUrl(new IndexDB(main).getValue("functionProgramListUrl"));
        // The category goes to the achievements page as the "htmlData" extra.
        Intent open = new Intent(main, AchievementActivity.class).putExtra("htmlData", functions);
        return Robolectric.buildActivity(AchievementActivity.class, open).setup().get();
    }

    /** Taps the card section once the achievements are in; returns the card screen's intent. */
    private static Intent openCards(AchievementActivity achievement) {
        // The points label ends with ": 0" until the achievements reply is in; for example "Energy
        // points: 120" ends the wait.
        Host.waitUntil("achievements", () -> !((TextView) achievement.findViewById(R.id.energy_num_tv)).getText()
                .toString().endsWith(": 0"));
        achievement.findViewById(R.id.sdv_first_type).performClick();
        // Returns the recorded intent unbuilt, so each caller can build the card screen itself or
        // through a controller.
        return shadowOf(achievement).getNextStartedActivity();
    }

    private static MainActivity loginWithPhone(String phone, String password) {
        // All permissions the phone-login paths ask for are granted up front, so no permission
        // request stops the flow.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        WelcomeActivity welcome = Host.launch();
        welcome.findViewById(R.id.phone_login_btn).performClick();
        // The login button appears only once the phone login form is in place, so the fields are
        // not filled before it exists.
        Host.waitUntil("phone login", () -> welcome.findViewById(R.id.login_button) != null);
        ((TextView) welcome.findViewById(R.id.user_id_edittext)).setText(phone);
        ((TextView) welcome.findViewById(R.id.password_edittext)).setText(password);
        welcome.findViewById(R.id.login_button).performClick();
        // Waits for the welcome screen to start the home screen and builds it from that intent.
        return Host.follow(welcome, MainActivity.class);
    }

    private static MainActivity loginAsGuest() {
        // A guest login needs only the phone-state permission here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        WelcomeActivity welcome = Host.launch();
        // The anonymous login text starts the home screen without a phone number or password.
        welcome.findViewById(R.id.anonymous_login_tv).performClick();
        return Host.follow(welcome, MainActivity.class);
    }

    private static MyFragment openMine(MainActivity main) {
        main.findViewById(R.id.btn_my).performClick();
        // A fragment can be found by tag before its view is created, so both are checked before
        // the page is used.
        Host.waitUntil("mine page", () -> main.getSupportFragmentManager().findFragmentByTag(MyFragment.TAG) != null
                && main.getSupportFragmentManager().findFragmentByTag(MyFragment.TAG).getView() != null);
        return (MyFragment) main.getSupportFragmentManager().findFragmentByTag(MyFragment.TAG);
    }

    private static Intent clickMenu(MainActivity main, MyFragment mine, int position) {
        // The menu grid is the mine page's menu_gridView.
        GridView menu = mine.getView().findViewById(R.id.menu_gridView);
        // The position is also passed as the item id.
        menu.performItemClick(null, position, position);
        // Returns null when the tap started no screen; callers then fail on getComponent.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void minePageShowsTheUserRecentPlaysAndOpensEachMenuEntry() throws Exception {
        // The tests that play or redeem use this phone account, and the profile tests use the
        // second one.
        MainActivity main = loginWithPhone("13800000001", "story123");
        // Wi-Fi is set before playing, so the mobile-data prompt does not appear.
        Host.network(ConnectivityManager.TYPE_WIFI);
        // Bound before the story is played, so the player screen's bind finds the service.
        AudioPlayerService player = bindPlayer();
        playFirstStory(main);
        Host.waitUntil("story playing", () -> playing(player));
        MyFragment mine = openMine(main);
        View page = mine.getView();
        GridView recent = page.findViewById(R.id.recently_gridView);
        // Exactly one item, the story just played, is expected among the recent plays.
        Host.waitUntil("recent plays", () -> recent.getAdapter() != null && recent.getAdapter().getCount() == 1);
        assertEquals("The Moon Rabbit", ((ProgramInfoData) recent.getAdapter().getItem(0)).getVideoName());
        // Tapping a recent play must start the player and also set the application's selected
        // program, checked through ProApplication's program list at selectedIndex.
        recent.performItemClick(null, 0, 0);
        Intent replay = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), replay.getComponent().getClassName());
        ProApplication app = ProApplication.getInstance();
        assertEquals("The Moon Rabbit", app.getProgramList().get(app.selectedIndex).getVideoName());
        assertEquals("Lily", ((TextView) page.findViewById(R.id.tv_user_info_name)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.request_login).getVisibility());
        // Menu positions 0 to 4 map in order to these screens; each click in the loop takes one
        // started intent, so a click that starts nothing fails at once.
        Class<?>[] screens = {BoughtActivity.class, CollectionActivity.class, DownloadActivity.class,
                MyListenActivity.class, SettingActivity.class};
        for (int i = 0; i < screens.length; i++) {
            assertEquals(screens[i].getName(), clickMenu(main, mine, i).getComponent().getClassName());
        }
    }

    @Test
    public void guestIsSentToLogIn() {
        // A guest sees the login request instead of a name.
        MainActivity main = loginAsGuest();
        MyFragment mine = openMine(main);
        assertEquals(View.VISIBLE, mine.getView().findViewById(R.id.request_login).getVisibility());
        // Position 0, the first menu entry, sends a guest back to the welcome screen with
        // isExitToLogin set.
        Intent login = clickMenu(main, mine, 0);
        assertEquals(WelcomeActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("isExitToLogin", false));
        // Settings, at position 4, opens for a guest as for a logged-in user.
        assertEquals(SettingActivity.class.getName(), clickMenu(main, mine, 4).getComponent().getClassName());
    }

    @Test
    public void editProfileSavesOnServerAndShowsOnMinePage() throws Exception {
        // Own server, because saving the profile changes the account's record on the server.
        ownServer();
        MainActivity main = loginWithPhone("13900000002", "hello456");
        MyFragment mine = openMine(main);
        mine.getView().findViewById(R.id.tv_user_info_name).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        // The edit screen is built from the intent the name tap recorded.
        UserInfoEditActivity edit = Robolectric.buildActivity(UserInfoEditActivity.class, open).setup().get();
        assertEquals("Tom", ((TextView) edit.findViewById(R.id.user_name_edit)).getText().toString());
        ((TextView) edit.findViewById(R.id.user_name_edit)).setText("Tommy");
        // Choosing girl is what makes the record's "sex" value 1 below.
        edit.findViewById(R.id.user_girl).performClick();
        edit.findViewById(R.id.user_age_text).performClick();
        // The date picker is a popup window, found as the latest one Robolectric has seen.
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((DatePicker) picker.getContentView().findViewById(R.id.datepicker)).updateDate(2017, 4, 2);
        picker.getContentView().findViewById(R.id.date_submit).performClick();
        // Finish saves, and the screen finishes only after the save has succeeded.
        edit.findViewById(R.id.btn_finish).performClick();
        Host.waitUntil("profile saved", edit::isFinishing);
        // The edit screen's result is handed back to the home screen by hand; the mine page's name
        // is checked only after that.
        shadowOf(main).receiveResult(open, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Tommy", ((TextView) mine.getView().findViewById(R.id.tv_user_info_name)).getText().toString());
        // DatePicker months start at 0, so updateDate(2017, 4, 2) is 2 May 2017, which the record
        // shows as "2017-05-02".
        String update = AppConfig.getInstance().customerInfo.getUpdateCustomerAccountInfoUrl();
        // The read URL is made from the update URL by swapping the path part "updateCustomer" for
        // "customerInfo", so both must share that layout on the server.
        String info = get(update.replace("updateCustomer", "customerInfo"));
        // The reply itself is the failure message, so a mismatch shows what the server holds.
        assertTrue(info, info.contains("\"nickname\":\"Tommy\"") && info.contains("\"birthday\":\"2017-05-02\"")
                && info.contains("\"sex\":1"));
    }

    @Test
    public void newAvatarIsSavedAndUploaded() throws Exception {
        // Own server, since the upload changes the account's avatar on the server.
        ownServer();
        // External storage is mounted for the saved photo file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = loginWithPhone("13900000002", "hello456");
        MyFragment mine = openMine(main);
        mine.getView().findViewById(R.id.user_imageView).performClick();
        PhotoEditActivity photoEdit = Host.follow(main, PhotoEditActivity.class);
        photoEdit.findViewById(R.id.btn_pick_photo).performClick();
        Intent pick = shadowOf(photoEdit).getNextStartedActivity();
        // The pick must ask for content, GET_CONTENT, not open the camera.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A 40 by 40 PNG from the app's files comes back as the chosen picture.
        shadowOf(photoEdit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("face.png"))));
        photoEdit.findViewById(R.id.btn_save_photo).performClick();
        // String.valueOf turns a not-yet-set avatarUrl into "null" instead of throwing, so the
        // wait keeps polling until the upload reply sets a URL ending in the picture path.
        Host.waitUntil("avatar uploaded", () -> String.valueOf(AppConfig.getInstance().avatarUrl)
                .endsWith("/XiaoyuStoryApp/Picture/13900000002.jpg"));
        // The record's avatar is checked through the same URL swap as in the profile test.
        String info = get(AppConfig.getInstance().customerInfo.getUpdateCustomerAccountInfoUrl().replace("updateCustomer", "customerInfo"));
        assertTrue(info, info.contains("\"avatar\":\"http"));
    }

    @Test
    public void settingsSwitchesLevelsAndClearCache() {
        // No own server: these settings are kept on the device.
        MainActivity main = loginWithPhone("13800000001", "story123");
        MyFragment mine = openMine(main);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, clickMenu(main, mine, 4)).setup().get();
        settings.findViewById(R.id.switch_net_setting).performClick();
        // The mobile-data switch is stored at once.
        assertTrue(UsageLimitUtil.isMobileNetSwitchOn(settings));
        // The rest switch stays disabled while the use-time switch is off.
        assertFalse(settings.findViewById(R.id.switch_rest_time).isEnabled());
        settings.findViewById(R.id.switch_use_time).performClick();
        assertTrue(UsageLimitUtil.isUseTimeSwitchOn(settings));
        assertTrue(settings.findViewById(R.id.switch_rest_time).isEnabled());
        settings.findViewById(R.id.switch_rest_time).performClick();
        assertTrue(UsageLimitUtil.isRestTimeSwitchOn(settings));
        // A tap at the right edge of each bar, share 1f, sets both to the top of their range: 90
        // minutes, that is 5400000 ms, as checked below.
        touch(settings.findViewById(R.id.seek_bar_user_time), 1f);
        touch(settings.findViewById(R.id.seek_bar_rest_time), 1f);
        assertEquals(90 * 60000L, UsageLimitUtil.getUseTime(settings));
        assertEquals(90 * 60000L, UsageLimitUtil.getRestTime(settings));
        // With nothing in the cache, the first tap only shows the nothing-to-clear toast and no
        // dialog.
        settings.findViewById(R.id.rl_clean).performClick();
        assertEquals(settings.getString(R.string.no_clear_content), ShadowToast.getTextOfLatestToast());
        // Images seen before lie in Fresco's disk cache (drawees fetch nothing under Robolectric,
        // their window counts as hidden), so put a few there through the image pipeline.
        for (int i = 0; i < 12; i++) {
            // Each request is built from the shared server's port, read from the stubserver.port
            // system property, and fetches one of twelve images.
            Fresco.getImagePipeline().prefetchToDiskCache(ImageRequest.fromUri(
                    "http://127.0.0.1:" + System.getProperty("stubserver.port") + "/img/p10" + i + "-0.png"), null);
        }
        // Waits until the main disk cache holds more than 8000 bytes, so the clear has something
        // to remove.
        Host.waitUntil("images cached", () -> ImagePipelineFactory.getInstance().getMainFileCache().getSize() > 8000);
        settings.findViewById(R.id.rl_clean).performClick();
        // The confirm dialog is a framework DialogFragment tagged "SettingActivity", so it is
        // looked up in the framework fragment manager, not the support one.
        Host.waitUntil("confirm dialog", () -> settings.getFragmentManager().findFragmentByTag("SettingActivity") != null);
        DialogFragment confirm = (DialogFragment) settings.getFragmentManager().findFragmentByTag("SettingActivity");
        confirm.getDialog().findViewById(R.id.btn_dialog_commit).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The cache clear shows a CacheClearPopup while it works; the wait below ends when it is
        // hidden.
        assertTrue(popup instanceof CacheClearPopup && popup.isShowing());
        Host.waitUntil("cache cleared", () -> !popup.isShowing());
        assertEquals(settings.getString(R.string.clear_toast), ShadowToast.getTextOfLatestToast());
        // After the clear the size label reads "0.0M".
        assertEquals("0.0M", ((TextView) settings.findViewById(R.id.tv_clean_size)).getText().toString());
    }

    @Test
    public void overTheUseLimitTheMinuteTickPausesAndRestsUntilAParentUnlocks() throws Exception {
        // A guest login, so the limit is tested without an account.
        MainActivity main = loginAsGuest();
        Host.network(ConnectivityManager.TYPE_WIFI);
        AudioPlayerService player = bindPlayer();
        playFirstStory(main);
        // Playback must have moved past position 0, read by reflection from the private
        // playPosition field, so a pause below is seen on real progress.
        Host.waitUntil("story under way", () -> playing(player) && ReflectionHelpers.<Integer>getField(player, "playPosition") > 0);
        MyFragment mine = openMine(main);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, clickMenu(main, mine, 4)).setup().get();
        settings.findViewById(R.id.switch_use_time).performClick(); // the 15-minute limit
        // Settings is finished so the home screen is the one that gets the minute tick.
        settings.finish();
        ActivityController<RestDialogActivity> rest = restAQuarterHourLater(main);
        // The rest screen must come with playback paused.
        Host.waitUntil("playback paused", () -> !playing(player));

        rest.get().findViewById(R.id.btn_unlock).performClick();
        // The rest screen is destroyed as it would be when the unlock screen covers it; its
        // recorded started intents stay readable.
        rest.destroy();
        UnlockDialogActivity unlock = Host.follow(rest.get(), UnlockDialogActivity.class);
        // The codes the CodeView shows are read from its codes field and typed into the two boxes.
        List<String> codes = ((CodeView) unlock.findViewById(R.id.cv_hz)).codes;
        ((EditText) unlock.findViewById(R.id.pass1)).setText(codes.get(0));
        ((EditText) unlock.findViewById(R.id.pass2)).setText(codes.get(1));
        // Typing both right codes finishes the unlock screen with no further tap.
        assertTrue(unlock.isFinishing());
        assertEquals(unlock.getString(R.string.code_finish_content), ShadowToast.getTextOfLatestToast());
        // Usage state 1 after a right unlock; the wrong-unlock test expects 2 while still resting.
        assertEquals(1, UsageLimitUtil.getUsageState(main));
        // A second quarter hour later, a new rest screen must come again.
        restAQuarterHourLater(main).destroy(); // the limit holds again after the unlock
    }

    @Test
    public void aboutShowsTheNewerVersionAndTheUpdateDialogDownloadsIt() throws Exception {
        // The shared server's upgrade list holds this build's version 1: here it holds version 2.
        ownServer("\"versionCode\": 1, \"versionName\": \"1.0\", \"updateMode\": 0, \"description\": \"First release.\"",
                "\"versionCode\": 2, \"versionName\": \"2.0\", \"updateMode\": 0, \"description\": \"Faster start.|New cards.\"");
        // Mounted storage and write permission are needed to save the downloaded package.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = loginAsGuest();
        // The newer version must bring up the upgrade dialog on the home screen at start.
        Host.waitUntil("upgrade dialog on start", () -> main.getSupportFragmentManager().findFragmentByTag(UpdateDialog.TAG) != null);
        MyFragment mine = openMine(main);
        GridView menu = mine.getView().findViewById(R.id.menu_gridView);
        // Reads badges from grid children 3 and 4, which match menu positions 3 and 4 only while
        // the grid shows from its first item.
        assertEquals(View.GONE, menu.getChildAt(3).findViewById(R.id.iv_new_ver).getVisibility());
        assertEquals(View.VISIBLE, menu.getChildAt(4).findViewById(R.id.iv_new_ver).getVisibility()); // on Settings
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, clickMenu(main, mine, 4)).setup().get();
        assertEquals(View.VISIBLE, settings.findViewById(R.id.iv_update_notice).getVisibility());
        settings.findViewById(R.id.rl_version).performClick();
        AboutActivity about = Host.follow(settings, AboutActivity.class);
        // The About screen shows the newer versionName from the server's list.
        assertEquals("2.0", ((TextView) about.findViewById(R.id.tv_new_version)).getText().toString());
        // The description splits on "|" and each part ends with a newline: "Faster start.|New
        // cards." becomes "Faster start.\nNew cards.\n".
        assertEquals("Faster start.\nNew cards.\n", ((TextView) about.findViewById(R.id.tv_update_description)).getText().toString());

        // ApkConfig.apkDirectory and FileProvider's roots are read once a process, while under
        // Robolectric each test has an external storage of its own: let them agree again.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(ApkConfig.apkDirectory).getParent().getParent());
        // Clears FileProvider's static cache of path roots, read by reflection, so it reads them
        // again from the new storage root.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        // Registers an installer activity that takes a VIEW of the package archive type on the
        // content scheme, so the install intent has an activity to resolve to.
        ComponentName installer = new ComponentName("com.android.packageinstaller", "InstallStart");
        IntentFilter apk = new IntentFilter(Intent.ACTION_VIEW, "application/vnd.android.package-archive");
        apk.addDataScheme("content");
        shadowOf(about.getPackageManager()).addActivityIfNotPresent(installer);
        shadowOf(about.getPackageManager()).addIntentFilterForActivity(installer, apk);
        about.findViewById(R.id.ll_new_version).performClick();
        // The update dialog is looked up under AboutActivity.logTag in the support fragment
        // manager.
        Host.waitUntil("update dialog", () -> about.getSupportFragmentManager().findFragmentByTag(AboutActivity.logTag) != null);
        UpdateDialog dialog = (UpdateDialog) about.getSupportFragmentManager().findFragmentByTag(AboutActivity.logTag);
        dialog.getView().findViewById(R.id.tv_ok).performClick();
        // Waits until the download ends and an install screen is started.
        Host.waitUntil("installer started", () -> shadowOf(about).peekNextStartedActivity() != null);
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The package is handed over as a content URI under the app's fileProvider authority, not
        // as a file path.
        assertTrue(install.getData().toString().startsWith("content://com.mimelor.xiaoyustory.fileProvider/"));
        // The downloaded package is saved in the apk directory as xiaoyustory-1.apk.
        assertTrue(new File(ApkConfig.apkDirectory, "xiaoyustory-1.apk").exists());
    }

    @Test
    public void copyrightAndAgreementTextsShowFromAssets() {
        MainActivity main = loginAsGuest();
        // Settings is built from the intent that menu position 4 recorded.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, clickMenu(main, openMine(main), 4)).setup().get();
        settings.findViewById(R.id.rl_copyright).performClick();
        CopyrightActivity copyright = Host.follow(settings, CopyrightActivity.class);
        assertEquals(settings.getString(R.string.copyright), ((TextView) copyright.findViewById(R.id.tv_title)).getText().toString());
        // Headings and body paragraphs alternate, as the texts in the assets lay them out.
        assertEquals("[body, Ownership, body, Use, body, Contact, body]", paragraphs(copyright));

        // A fresh welcome screen is launched to reach the user agreement from registration.
        WelcomeActivity welcome = Host.launch();
        welcome.findViewById(R.id.register_btn).performClick();
        RegisterActivity register = Host.follow(welcome, RegisterActivity.class);
        register.findViewById(R.id.user_agreemnet_text).performClick();
        CopyrightActivity agreement = Host.follow(register, CopyrightActivity.class);
        assertEquals(settings.getString(R.string.user_agreement), ((TextView) agreement.findViewById(R.id.tv_title)).getText().toString());
        // Only the start of the agreement is checked, so it may hold more paragraphs after these.
        assertTrue(paragraphs(agreement).startsWith("[body, Account, body, Children, body"));
    }

    @Test
    public void feedbackWithPicturesIsUploadedAndPosted() throws Exception {
        // Photos are written under external storage, so it is mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = loginWithPhone("13800000001", "story123");
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, clickMenu(main, openMine(main), 4)).setup().get();
        settings.findViewById(R.id.rl_advise).performClick();
        ActivityController<AdviseActivity> screen = Robolectric.buildActivity(AdviseActivity.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        AdviseActivity advise = screen.get();
        // The contact field is filled with the logged-in account's phone number.
        assertEquals("13800000001", ((TextView) advise.findViewById(R.id.et_user_id)).getText().toString());
        advise.findViewById(R.id.btn_submit).performClick();
        // Submitting with no content shows the empty-content tip and posts nothing.
        assertEquals(advise.getString(R.string.content_null_tips), ShadowToast.getTextOfLatestToast());
        ((EditText) advise.findViewById(R.id.et_advise_content)).setText("More bedtime stories please");
        ImagePickerView picker = advise.findViewById(R.id.ImagePickerView);
        takePhoto(screen, picker);
        takePhoto(screen, picker);
        // Two photos taken, shown as a count over the maximum of five: "2/5".
        assertEquals("2/5", ((TextView) advise.findViewById(R.id.tv_image_count)).getText().toString());

        Object first = picker.getSelectImages().get(0);
        // Taps position 1, the second photo, which opens the gallery on it.
        picker.performItemClick(null, 1, 0);
        ActivityController<GalleryActivity> gallery = Robolectric.buildActivity(GalleryActivity.class,
                shadowOf(advise).getNextStartedActivity()).setup();
        // The feedback screen is paused and stopped while the gallery covers it, and resumed after
        // the gallery closes.
        screen.pause().stop();
        gallery.get().findViewById(R.id.gallery_del).performClick();
        gallery.get().findViewById(R.id.gallery_back).performClick();
        screen.restart().resume();
        assertEquals("1/5", ((TextView) advise.findViewById(R.id.tv_image_count)).getText().toString());
        // The same first photo object stays, so the deletion removed the second photo.
        assertEquals(first, picker.getSelectImages().get(0));

        advise.findViewById(R.id.btn_submit).performClick();
        // The screen finishes once the upload and post have succeeded.
        Host.waitUntil("feedback posted", advise::isFinishing);
        assertEquals(advise.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void listenCardIsScannedFromAPictureRedeemedAndListed() throws Exception {
        // Own server, since redeeming marks the card as used on the server.
        ownServer();
        MainActivity main = loginWithPhone("13800000001", "story123");
        // Position 3 is the listen screen; its convert page is the fragment tagged
        // ConvertFragment.TAG.
        MyListenActivity listen = Robolectric.buildActivity(MyListenActivity.class, clickMenu(main, openMine(main), 3)).setup().get();
        View convert = listen.getSupportFragmentManager().findFragmentByTag(ConvertFragment.TAG).getView();
        Intent scan = scanQrPicture(listen, convert, "XYCARD000000000002");
        // A card code that checks out gives the scanner result code 111.
        assertEquals(111, scan.getIntExtra("resultCode", 0));
        assertEquals(listen.getString(R.string.sweep_success), ((TextView) convert.findViewById(R.id.tv_check_result)).getText().toString());
        // After a good scan, this text redeems the card; it must run after the scan result has
        // been handed back.
        convert.findViewById(R.id.tv_convert_sweep_code).performClick();
        // resultVisible is the listen screen's own field, set once the redeem reply is shown.
        Host.waitUntil("card redeemed", () -> listen.resultVisible);
        assertEquals(listen.getString(R.string.convert_success), ((TextView) convert.findViewById(R.id.tv_check_result)).getText().toString());

        // Opens the redeemed tab, whose list is the fragment tagged ConvertedFragment.TAG.
        listen.findViewById(R.id.iv_see_result).performClick();
        Host.waitUntil("redeemed tab", () -> listen.getSupportFragmentManager().findFragmentByTag(ConvertedFragment.TAG) != null);
        RecyclerView list = listen.getSupportFragmentManager().findFragmentByTag(ConvertedFragment.TAG).getView()
                .findViewById(R.id.recycle_view);
        // Three programs are expected on the redeemed tab, this card's and those already on the
        // account.
        Host.waitUntil("redeemed programs", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        List<String> names = new ArrayList<>();
        for (ProgramList program : ((ConvertedAdapter) list.getAdapter()).items) {
            // Each entry is name and card status joined by "/", so the list reads like "[Dragon
            // Island/0, ...]".
            names.add(program.getName() + "/" + program.getListenCard().getStatus());
        }
        assertEquals("[Dragon Island/0, Forest pack/0, Rain on the Roof/1]", names.toString());

        // The card package (its screen is not in the code): the view model a screen would observe.
        CardPackageViewModel cards = ViewModelProviders.of(listen).get(CardPackageViewModel.class);
        // Each value the view model's LiveData emits is kept in order.
        List<List<ProgramList>> packages = new ArrayList<>();
        cards.getProgramList().observe(listen, packages::add);
        // Waits for the second emitted value, which must hold three programs.
        Host.waitUntil("card package", () -> packages.size() == 2 && packages.get(1).size() == 3);
        // The view model's private model is read by reflection to watch the delete result.
        CardPackageModel model = ReflectionHelpers.getField(cards, "model");
        // Deletes the third program's card, index 2 in the second value, the one with status 1
        // above.
        cards.deleteListenCard(2, packages.get(1).get(2).getListenCard());
        // The delete result must come back as 2, the index passed.
        Host.waitUntil("expired card deleted", () -> Integer.valueOf(2).equals(model.deleteResult.getValue()));
        cards.refreshPackages();
        // A refresh emits a third value, now with two programs.
        Host.waitUntil("card package without it", () -> packages.size() == 3 && packages.get(2).size() == 2);
    }

    @Test
    public void achievementsShowPointsAndExchangeACardThatIsThenSpoken() throws Exception {
        // Own server, since the exchange spends points on the server.
        ownServer();
        MainActivity main = loginWithPhone("13800000001", "story123");
        AchievementActivity achievement = openAchievements(main);
        TextView energy = achievement.findViewById(R.id.energy_num_tv);
        // The points label fills once the achievements reply is in.
        Host.waitUntil("points", () -> energy.getText().toString().equals("Energy points: 120"));
        assertEquals("Days of use: 13", ((TextView) achievement.findViewById(R.id.time_tv)).getText().toString());
        Intent cardsIntent = openCards(achievement);
        AchievementSecondActivity cards = Robolectric.buildActivity(AchievementSecondActivity.class, cardsIntent).setup().get();
        RecyclerView grid = cards.findViewById(R.id.ns_achievement_card);
        // Waits for all six cards and for at least two laid-out children, since child 1 is tapped
        // next.
        Host.waitUntil("cards", () -> grid.getAdapter().getItemCount() == 6 && grid.getChildCount() > 1);
        grid.getChildAt(1).performClick(); // Honey Bear, 40 points
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The exchange button is in a popup window, found as the latest one.
        popup.getContentView().findViewById(R.id.btn_card_exchange).performClick();
        // The card screen sets result code 11 once the exchange has succeeded.
        Host.waitUntil("card exchanged", () -> shadowOf(cards).getResultCode() == 11);
        assertEquals(cards.getString(R.string.convert_success), ShadowToast.getTextOfLatestToast());
        // The exchanged card's text is spoken; under Robolectric this shows as the first log under
        // the SpeechSynthesizer tag.
        assertEquals("Sweet as honey!", ShadowLog.getLogsForTag("SpeechSynthesizer").get(0).msg);
        // The result is handed back by hand with code 11, so the achievements page updates its
        // points.
        shadowOf(achievement).receiveResult(cardsIntent, 11, shadowOf(cards).getResultIntent());
        // 120 points minus the 40 the card cost leaves 80.
        assertEquals("Energy points: 80", energy.getText().toString());
    }

    @Test
    public void onMobileDataPlayingAsksFirstAllowOnceOrGoToSettings() throws Exception {
        MainActivity main = loginAsGuest();
        // Bound before the network is set to mobile data, so the prompt, not a missing service, is
        // what holds playback.
        AudioPlayerService player = bindPlayer();
        Host.network(ConnectivityManager.TYPE_MOBILE);
        AudioPlayerActivity screen = playFirstStory(main);
        // The prompt is a DialogNetSetActivity dialog, found as the latest dialog.
        Host.waitUntil("mobile data prompt", () -> ShadowDialog.getLatestDialog() instanceof DialogNetSetActivity);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // Nothing plays while the prompt is open.
        assertFalse(playing(player));
        prompt.findViewById(R.id.btn_dialog_cancel).performClick(); // allow once
        Host.waitUntil("story playing", () -> playing(player));

        // Clears the latest dialog, so the wait below sees only the second prompt.
        ShadowDialog.reset();
        // Clearing the mobileNetSwitchOnece preference makes the one-time allowance count as a new
        // app start.
        prefs().edit().putBoolean("mobileNetSwitchOnece", false).commit(); // the next start of the app
        // A second player screen is built from the first one's intent.
        AudioPlayerActivity again = Robolectric.buildActivity(AudioPlayerActivity.class, screen.getIntent()).setup().get();
        Host.waitUntil("the prompt again", () -> ShadowDialog.getLatestDialog() instanceof DialogNetSetActivity);
        Dialog second = ShadowDialog.getLatestDialog();
        // Counts bound connections before leaving, to check below that coming back from settings
        // binds once more.
        int bound = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size();
        second.findViewById(R.id.btn_dialog_commit).performClick(); // go to settings
        Intent toSettings = shadowOf(again).getNextStartedActivity();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, toSettings).setup().get();
        // The mobile-data switch is turned on in the settings screen that was started.
        settings.findViewById(R.id.switch_net_setting).performClick();
        settings.finish();
        // The settings result comes back as canceled; the player screen must still read the switch
        // as on.
        shadowOf(again).receiveResult(toSettings, Activity.RESULT_CANCELED, null);
        assertTrue(UsageLimitUtil.isMobileNetSwitchOn(again));
        // Coming back binds the player one more time.
        assertEquals(bound + 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void wrongUnlockKeepsTheRestAndLeavingStartsARestThatHoldsAtTheNextStart() {
        // Guest login; the rest rules here hold without an account.
        MainActivity main = loginAsGuest();
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, clickMenu(main, openMine(main), 4)).setup().get();
        settings.findViewById(R.id.switch_use_time).performClick();
        settings.findViewById(R.id.switch_rest_time).performClick();
        // Turning use time off also turns rest off and disables its switch.
        settings.findViewById(R.id.switch_use_time).performClick(); // off again: rest goes off with it
        assertFalse(UsageLimitUtil.isRestTimeSwitchOn(settings));
        assertFalse(settings.findViewById(R.id.switch_rest_time).isEnabled());
        // Both switches are turned on again before the rest starts.
        settings.findViewById(R.id.switch_use_time).performClick();
        settings.findViewById(R.id.switch_rest_time).performClick();

        // The unlock screen is built from the intent the rest screen recorded.
        ActivityController<RestDialogActivity> rest = restAQuarterHourLater(main);
        rest.get().findViewById(R.id.btn_unlock).performClick();
        rest.destroy();
        ActivityController<UnlockDialogActivity> unlock = Robolectric.buildActivity(UnlockDialogActivity.class,
                shadowOf(rest.get()).getNextStartedActivity()).setup();
        // The first box gets one of two fixed characters, whichever differs from the first shown
        // code, so the answer is surely wrong.
        List<String> codes = ((CodeView) unlock.get().findViewById(R.id.cv_hz)).codes;
        ((EditText) unlock.get().findViewById(R.id.pass1)).setText(codes.get(0).equals("\u4e00") ? "\u4e8c" : "\u4e00");
        ((EditText) unlock.get().findViewById(R.id.pass2)).setText(codes.get(1));
        // A wrong answer leaves the screen open and usage state 2.
        assertFalse(unlock.get().isFinishing()); // a wrong answer: the code says nothing and stays
        assertEquals(2, UsageLimitUtil.getUsageState(main));
        // Back on the unlock screen starts the rest screen again.
        unlock.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        unlock.destroy();
        ActivityController<RestDialogActivity> back = Robolectric.buildActivity(RestDialogActivity.class,
                shadowOf(unlock.get()).getNextStartedActivity()).setup();
        // Leaving from the rest screen starts the home screen with exitRest set.
        back.get().findViewById(R.id.btn_exit).performClick();
        back.destroy();
        Intent exit = shadowOf(back.get()).getNextStartedActivity();
        assertTrue(exit.getBooleanExtra("exitRest", false));
        // The intent is delivered to the existing home screen as a new intent, since the app keeps
        // one home screen.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(main, exit); // the single home screen gets it
        // After that the app must count as resting.
        assertTrue(UsageLimitUtil.isResting(main));

        // A new guest start during the rest must bring the rest screen at once, with no minute
        // tick sent.
        MainActivity next = loginAsGuest(); // the app started again during the rest
        Host.waitUntil("rest screen at once", () -> shadowOf(next).peekNextStartedActivity() != null);
        assertEquals(RestDialogActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongExpiredOrUsedCardsShowTheCodesMessages() throws Exception {
        // No own server: no card is redeemed here.
        MainActivity main = loginWithPhone("13800000001", "story123");
        MyListenActivity listen = Robolectric.buildActivity(MyListenActivity.class, clickMenu(main, openMine(main), 3)).setup().get();
        View convert = listen.getSupportFragmentManager().findFragmentByTag(ConvertFragment.TAG).getView();
        TextView result = convert.findViewById(R.id.tv_check_result);
        // An unreadable code comes back with check_result 2 and the invalid-card text.
        assertEquals(2, scanQrPicture(listen, convert, "HELLO").getIntExtra("check_result", 0)); // not 18 letters or digits
        assertEquals(listen.getString(R.string.listen_card_invalid), result.getText().toString());
        convert.findViewById(R.id.tv_convert_sweep_code).performClick(); // "scan again"
        // The scan-again start is taken here, so the next scan's helper reads its own started
        // intent.
        assertEquals(SweepCodeActivity.class.getName(), shadowOf(listen).getNextStartedActivity().getComponent().getClassName());
        // An expired card shows the same invalid-card text.
        scanQrPicture(listen, convert, "XYCARD000000000003"); // expired
        assertEquals(listen.getString(R.string.listen_card_invalid), result.getText().toString());
        // A card already redeemed shows the already-converted text.
        scanQrPicture(listen, convert, "XYCARD000000000001"); // already redeemed
        assertEquals(listen.getString(R.string.listen_card_converted), result.getText().toString());

        // The redeemed tab shows two programs, the second from the expired card.
        listen.findViewById(R.id.tv_converted).performClick();
        Host.waitUntil("redeemed tab", () -> listen.getSupportFragmentManager().findFragmentByTag(ConvertedFragment.TAG) != null);
        RecyclerView list = listen.getSupportFragmentManager().findFragmentByTag(ConvertedFragment.TAG).getView()
                .findViewById(R.id.recycle_view);
        Host.waitUntil("redeemed programs", () -> list.getChildCount() == 2);
        // Tapping the expired card's story shows the invalid-card toast instead of playing.
        list.getChildAt(1).findViewById(R.id.rl_converted_item).performClick(); // the expired card's story
        assertEquals(listen.getString(R.string.invalid_listen_card), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void profileAndFeedbackFormsShowTheCodesMessages() {
        // No own server: every form here is refused before anything is sent.
        MainActivity main = loginWithPhone("13800000001", "story123");
        MyFragment mine = openMine(main);
        mine.getView().findViewById(R.id.iv_edit_user).performClick();
        UserInfoEditActivity edit = Robolectric.buildActivity(UserInfoEditActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((TextView) edit.findViewById(R.id.user_name_edit)).setText("  ");
        edit.findViewById(R.id.btn_finish).performClick();
        assertEquals(edit.getString(R.string.name_null_tips), ShadowToast.getTextOfLatestToast());
        ((TextView) edit.findViewById(R.id.user_name_edit)).setText("Lily");
        edit.findViewById(R.id.user_age_text).performClick();
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((DatePicker) picker.getContentView().findViewById(R.id.datepicker)).updateDate(2099, 0, 1);
        picker.getContentView().findViewById(R.id.date_submit).performClick();
        edit.findViewById(R.id.btn_finish).performClick();
        assertEquals(edit.getString(R.string.age_illegal_tips), ShadowToast.getTextOfLatestToast());
        // Refused forms keep the screen open.
        assertFalse(edit.isFinishing());

        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, clickMenu(main, mine, 4)).setup().get();
        settings.findViewById(R.id.rl_advise).performClick();
        AdviseActivity advise = Robolectric.buildActivity(AdviseActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        ((EditText) advise.findViewById(R.id.et_advise_content)).setText("Hello");
        ((EditText) advise.findViewById(R.id.et_user_id)).setText("");
        advise.findViewById(R.id.btn_submit).performClick();
        assertEquals(advise.getString(R.string.contract_null_tips), ShadowToast.getTextOfLatestToast());
        ((EditText) advise.findViewById(R.id.et_user_id)).setText("12345");
        advise.findViewById(R.id.btn_submit).performClick();
        assertEquals(advise.getString(R.string.contract_error), ShadowToast.getTextOfLatestToast());
        assertFalse(advise.isFinishing());
    }

    @Test
    public void anOwnedCardIsSpokenAndTooFewPointsOfferStoriesToEarnMore() throws Exception {
        MainActivity main = loginWithPhone("13800000001", "story123");
        // A program is played first, so the tap on the too-few-points dialog has stories to offer.
        bindPlayer();
        playFirstStory(main);
        ActivityController<AchievementSecondActivity> screen = Robolectric.buildActivity(AchievementSecondActivity.class,
                openCards(openAchievements(main))).setup();
        AchievementSecondActivity cards = screen.get();
        RecyclerView grid = cards.findViewById(R.id.ns_achievement_card);
        // Waits for all six cards and a laid-out first child.
        Host.waitUntil("cards", () -> grid.getAdapter().getItemCount() == 6 && grid.getChildCount() > 0);
        grid.getChildAt(0).performClick(); // Moon Rabbit, owned
        // Tapping an owned card shows it in an ExchangeConfirmDialog, tagged "AchievementActivity"
        // in the framework fragment manager.
        Host.waitUntil("card shown", () -> cards.getFragmentManager().findFragmentByTag("AchievementActivity") instanceof ExchangeConfirmDialog);
        // The owned card's text is spoken, logged under the SpeechSynthesizer tag.
        assertEquals("You met the moon rabbit!", ShadowLog.getLogsForTag("SpeechSynthesizer").get(0).msg);
        ((DialogFragment) cards.getFragmentManager().findFragmentByTag("AchievementActivity")).dismiss();

        // The last card may not be laid out, so the grid scrolls to it and waits for its holder.
        grid.scrollToPosition(5);
        Host.waitUntil("last card", () -> grid.findViewHolderForAdapterPosition(5) != null);
        grid.findViewHolderForAdapterPosition(5).itemView.performClick(); // Little Dragon, 300 points
        // A card that costs more than the points held brings up an IntegralNotEnoughDialog
        // instead.
        Host.waitUntil("too few points", () -> cards.getFragmentManager().findFragmentByTag("AchievementActivity") instanceof IntegralNotEnoughDialog);
        DialogFragment tooFew = (DialogFragment) cards.getFragmentManager().findFragmentByTag("AchievementActivity");
        // Its commit button starts the player, to earn more points by listening.
        tooFew.getView().findViewById(R.id.btn_dialog_commit).performClick();
        Intent player = shadowOf(cards).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());

        grid.scrollToPosition(0);
        // Scrolls back and waits until the first card is laid out again.
        Host.waitUntil("first card", () -> grid.findViewHolderForAdapterPosition(0) != null);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        Host.waitUntil("card shown again", () -> cards.getFragmentManager().findFragmentByTag("AchievementActivity") instanceof ExchangeConfirmDialog);
        // The screen turns while the card is shown: the card stays.
        DialogFragment turned = (DialogFragment) screen.recreate().get().getFragmentManager().findFragmentByTag("AchievementActivity");
        // After the recreate, the dialog is found again in the new activity's fragment manager and
        // still shows the same card.
        assertEquals("Moon Rabbit", ((TextView) turned.getView().findViewById(R.id.tv_card_name)).getText().toString());
    }

    @Test
    public void onMobileDataDownloadingAsksFirstToo() throws Exception {
        // Phone login; downloads are tested for an account.
        MainActivity main = loginWithPhone("13800000001", "story123");
        bindPlayer();
        // Mobile data is set before anything is downloaded, so the prompt must come.
        Host.network(ConnectivityManager.TYPE_MOBILE);
        View story = main.getSupportFragmentManager().findFragmentByTag(StoryFragment.TAG).getView();
        AdapterView<?> more = story.findViewById(R.id.more_story_gridview);
        // The more-stories grid fills from the first page reply.
        Host.waitUntil("more stories", () -> more.getAdapter() != null && more.getAdapter().getCount() > 0);
        ((PullToRefreshLayout) story.findViewById(R.id.story_pulltorefresh)).autoLoad(); // scrolled to the end
        // The second page must load past 22 items, so position 22 exists.
        Host.waitUntil("more stories' next page", () -> more.getAdapter().getCount() > 22);
        Thread.sleep(1100); // the screens drop taps closer than a second
        more.performItemClick(null, 22, 22); // The Little Prince Adventures, a free series
        // The series page is followed from the home screen.
        PaySeriesActivity series = Host.follow(main, PaySeriesActivity.class);
        // The series page's tab fragments come after its reply.
        Host.waitUntil("series page", () -> series.getSupportFragmentManager().getFragments().size() > 0);
        series.findViewById(R.id.layout_content).performClick(); // the episodes tab
        Host.waitUntil("episodes", () -> series.findViewById(R.id.iv_download_all) != null
                && series.findViewById(R.id.iv_download_all).isShown());
        series.findViewById(R.id.iv_download_all).performClick();
        // The prompt comes at once on the tap, so no wait is needed.
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof DialogNetSetActivity && prompt.isShowing());
        prompt.findViewById(R.id.btn_dialog_cancel).performClick(); // allow once
        // The second tap, after allowing once, starts the download.
        series.findViewById(R.id.iv_download_all).performClick();
        assertEquals(series.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());
        // The download is listed in the AudioDownloads database under id 3011.
        assertTrue(new DownloadDatabase(series, "AudioDownloads").hasVideo(3011));
    }
}
