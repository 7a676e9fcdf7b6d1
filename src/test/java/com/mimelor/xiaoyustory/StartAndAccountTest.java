/*
 * Drives the app's start, login, registration, password reset, phone binding, logout and re-login
 * flows end to end under Robolectric, against a server whose printed output is collected in
 * SERVER_LOG. Each test starts from a WelcomeActivity obtained from Host.launch, either directly
 * or through loginWithPhone. It clicks real views and moves to the next screen with Host.follow,
 * while Host.waitUntil polls for replies that arrive later, usually a toast text or a view
 * becoming visible. Results of screens started for a result are handed back by hand through
 * returnResult or receiveResult. Accounts are shared across tests by phone number, so tests depend
 * on the server's data, such as 13800000001 being Lily's account and 13900000002 being Tom's.
 */
package com.mimelor.xiaoyustory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DialogFragment;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.common.commontool.permisssion.PermissionActivity;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.mimelor.xiaoyustory.activity.AudioPlayerActivity;
import com.mimelor.xiaoyustory.activity.BindingActivity;
import com.mimelor.xiaoyustory.activity.ForgetPasswordActivity;
import com.mimelor.xiaoyustory.activity.GlobalRoamingActivity;
import com.mimelor.xiaoyustory.activity.MainActivity;
import com.mimelor.xiaoyustory.activity.RegisterActivity;
import com.mimelor.xiaoyustory.activity.SettingActivity;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.fragment.LoginFragment;
import com.mimelor.xiaoyustory.fragment.PhoneLoginFragment;
import com.mimelor.xiaoyustory.service.AudioPlayerService;
import com.mimelor.xiaoyustory.service.EPGHeartService;
import com.mimelor.xiaoyustory.widget.TipDialogFragment;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {

    /**
     * Collects everything printed to System.out while this class runs, including the server's SMS
     * lines. It is static and is not cleared between tests, so it grows over the run and smsCode
     * takes the last match.
     */
    private static final ByteArrayOutputStream SERVER_LOG = new ByteArrayOutputStream();
    /**
     * The stream Host.copyOut hands back; it is put back as System.out once the class ends.
     */
    private static PrintStream out;

    /** The server prints the SMS codes it sends: the tests read them as the user reads the phone. */
    @BeforeClass
    public static void readServerLog() {
        out = Host.copyOut(SERVER_LOG);
    }

    @AfterClass
    public static void restoreOut() {
        System.setOut(out);
    }

    @Test
    public void appStartShowsTheSplashProgressAndLoginChoice() {
        // Host.launch returns the welcome screen before any login is chosen. The checks cover the
        // splash image, the progress bar, the login choices, and that Fresco was set up during
        // start.
        WelcomeActivity welcome = Host.launch();
        assertTrue(welcome.getSupportFragmentManager().findFragmentByTag(LoginFragment.LOGIN_TAG) instanceof LoginFragment);
        assertNotNull(welcome.findViewById(R.id.welecom_progress));
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.anonymous_login_tv).getVisibility());
        assertNotNull(welcome.findViewById(R.id.welcome_img).getBackground());
        assertTrue(Fresco.hasBeenInitialized());
    }

    @Test
    public void phoneLoginOpensTheHomeScreen() {
        WelcomeActivity welcome = Host.launch();
        openPhoneLogin(welcome);
        type(welcome, "13800000001", "story123");
        // Checked right after the click: a valid form brings the splash layout back into view.
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.welecom_layout).getVisibility());
        MainActivity main = Host.follow(welcome, MainActivity.class);
        // The progress bar ends at its full value of 100, and the welcome screen finishes once the
        // home screen is started.
        assertEquals(100, ((ProgressBar) welcome.findViewById(R.id.welecom_progress)).getProgress());
        assertTrue(welcome.isFinishing());
        // The home screen receives its menu as a serializable list extra. loginWay 0 marks a phone
        // login, and the nickname comes from the server's data for this number.
        assertFalse(((List<?>) main.getIntent().getSerializableExtra("home_menu")).isEmpty());
        assertEquals(0, AppConfig.getInstance().loginWay);
        assertEquals("13800000001", AppConfig.getInstance().userId);
        assertEquals("Lily", AppConfig.getInstance().customerInfo.getNickname());
        assertNotNull(main);
    }

    @Test
    public void phoneLoginChecksThePhoneFormatAndPasswordLength() {
        WelcomeActivity welcome = Host.launch();
        PhoneLoginFragment form = openPhoneLogin(welcome);
        // Seven digits fail the phone check. The error toast is asserted right after the click
        // with no wait, and the phone field is emptied.
        type(welcome, "1380000", "story123");
        assertEquals(welcome.getString(R.string.user_id_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", form.userIdEdit.getText().toString());
        // A three-letter password fails the length check with its own toast.
        type(welcome, "13800000001", "abc");
        assertEquals(welcome.getString(R.string.password_length), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void wrongPasswordShowsTheServersAnswerAndStaysOnTheLoginScreen() {
        WelcomeActivity welcome = Host.launch();
        openPhoneLogin(welcome);
        type(welcome, "13800000001", "wrong123");
        // The toast text is the server's message, not a string resource, and it is waited for
        // because it comes with the reply.
        Host.waitUntil("the login to fail", () -> "Wrong account or password".equals(ShadowToast.getTextOfLatestToast()));
        // On failure the splash layout hides again, the progress goes back to 0, and the welcome
        // screen stays open.
        assertEquals(View.GONE, welcome.findViewById(R.id.welecom_layout).getVisibility());
        assertEquals(0, ((ProgressBar) welcome.findViewById(R.id.welecom_progress)).getProgress());
        assertFalse(welcome.isFinishing());
    }

    @Test
    public void guestLoginOpensTheHomeScreen() {
        // Granting the phone-state permission first keeps the guest login from opening the
        // permission screen.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        WelcomeActivity welcome = Host.launch();
        welcome.findViewById(R.id.anonymous_login_tv).performClick();
        MainActivity main = Host.follow(welcome, MainActivity.class);
        assertNotNull(AppConfig.getInstance().usertoken);
        // loginWay 1 marks a guest login, which still gets a user token.
        assertEquals(1, AppConfig.getInstance().loginWay);
        assertNotNull(main);
    }

    @Test
    public void guestLoginGoesOnWhenTheScreenTurnsWhileAskingForThePhoneState() {
        WelcomeActivity welcome = Host.launch();
        welcome.findViewById(R.id.anonymous_login_tv).performClick();
        // Without the permission, the click starts PermissionActivity. Building it from that
        // intent and recreating it mimics the screen turning while the question is open.
        PermissionActivity asking = Robolectric.buildActivity(PermissionActivity.class,
                shadowOf(welcome).getNextStartedActivity()).setup().recreate().get();
        shadowOf(asking).getNextStartedActivity(); // the system's question, asked once
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Request code 1 and a granted result are fed in by hand. The login then goes on to the
        // home screen.
        asking.onRequestPermissionsResult(1, new String[] {Manifest.permission.READ_PHONE_STATE},
                new int[] {PackageManager.PERMISSION_GRANTED});
        Host.follow(welcome, MainActivity.class);
        assertEquals(1, AppConfig.getInstance().loginWay);
    }

    @Test
    public void nextLaunchLogsInWithTheSavedAccount() {
        // Logs in once so that this account is the one the next launch uses.
        loginWithPhone("13900000002", "hello456");
        // A new process starts with an empty session.
        AppConfig.getInstance().userId = null;
        AppConfig.getInstance().password = null;
        AppConfig.getInstance().usertoken = null;
        // Only the in-memory session was cleared. The next launch logs in on its own, which shows
        // as the splash layout being visible without any click.
        WelcomeActivity welcome = Host.launch();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.welecom_layout).getVisibility());
        Host.follow(welcome, MainActivity.class);
        assertEquals("13900000002", AppConfig.getInstance().userId);
        assertEquals("Tom", AppConfig.getInstance().customerInfo.getNickname());
        assertNotNull(AppConfig.getInstance().usertoken);
    }

    @Test
    public void weChatAndQqLoginEndInTheFailurePathAndTheLoginScreenStaysUsable() {
        WelcomeActivity welcome = Host.launch();
        // Both third-party buttons get the same checks. Once the main looper has run, each click
        // ends in the authorize_login_fail toast with the latest dialog closed again.
        for (int button : new int[] {R.id.wx_login_btn, R.id.qq_login_btn}) {
            welcome.findViewById(button).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(welcome.getString(R.string.authorize_login_fail), ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        // Neither attempt started a screen, and the phone login still opens afterwards.
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertNotNull(openPhoneLogin(welcome));
    }

    @Test
    public void logoutFromSettingsGoesBackToTheLoginScreen() {
        MainActivity main = loginWithPhone("13800000001", "story123");
        // Switches to the "my" tab. The menu grid item at position 4 leads to settings, as the
        // follow below checks. The adapter makes a view for that item because performItemClick
        // takes one.
        main.findViewById(R.id.btn_my).performClick();
        ShadowLooper.idleMainLooper();
        GridView menu = main.findViewById(R.id.menu_gridView);
        menu.performItemClick(menu.getAdapter().getView(4, null, menu), 4, 4);
        SettingActivity settings = Host.follow(main, SettingActivity.class);
        // Exit asks for confirmation in a dialog; committing it logs out and returns to the
        // welcome screen.
        settings.findViewById(R.id.btn_exit).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_commit).performClick();
        WelcomeActivity welcome = Host.follow(settings, WelcomeActivity.class);
        Host.waitUntil("the logout toast", () -> settings.getString(R.string.success_logout).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(settings.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // After logout the saved state marks a first login with login_way 1, and the welcome
        // screen does not log in again: the splash layout is gone and the phone login button is
        // shown.
        assertTrue(prefs.getBoolean("isFirstLogin", false));
        assertEquals(1, prefs.getInt("login_way", 0));
        assertEquals(View.GONE, welcome.findViewById(R.id.welecom_layout).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.phone_login_btn).getVisibility());
    }

    @Test
    public void registerThenLoggedIn() {
        WelcomeActivity welcome = Host.launch();
        welcome.findViewById(R.id.register_btn).performClick();
        RegisterActivity register = Host.follow(welcome, RegisterActivity.class);
        find(register, R.id.phone_no_edittext).setText("13700000006");
        // The code button makes the server send an SMS, and smsCode reads the code back from the
        // log.
        register.findViewById(R.id.code_button).performClick();
        find(register, R.id.code_edittext).setText(smsCode(register, "13700000006"));
        register.findViewById(R.id.next_button).performClick();
        // Each step's reply is awaited through the next section becoming visible: the password
        // section, then personal info.
        waitVisible(register, R.id.password_layout);
        find(register, R.id.password_edittext).setText("newkid66");
        find(register, R.id.sure_password_edittext).setText("newkid66");
        register.findViewById(R.id.register_button).performClick();
        waitVisible(register, R.id.personal_info_layout);
        find(register, R.id.user_name_edit).setText("Kiki");
        register.findViewById(R.id.user_age_text).performClick();
        View picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((DatePicker) picker.findViewById(R.id.datepicker)).updateDate(2018, 4, 1);
        picker.findViewById(R.id.date_submit).performClick();
        assertEquals("2018-05-01", find(register, R.id.user_age_text).getText().toString());
        register.findViewById(R.id.user_boy).performClick();
        register.findViewById(R.id.listen_button).performClick();
        Host.waitUntil("the register screen to close", register::isFinishing);
        // The closed register screen's result, handed back to welcome, leads to the home screen as
        // the new phone account with loginWay 0.
        returnResult(welcome, register);
        Host.follow(welcome, MainActivity.class);
        assertEquals("13700000006", AppConfig.getInstance().userId);
        assertEquals(0, AppConfig.getInstance().loginWay);
        assertEquals("Kiki", AppConfig.getInstance().customerInfo.getNickname());
    }

    @Test
    public void registerRefusesARegisteredPhoneAndAMissingCode() {
        WelcomeActivity welcome = Host.launch();
        welcome.findViewById(R.id.register_btn).performClick();
        RegisterActivity register = Host.follow(welcome, RegisterActivity.class);
        // This number belongs to Tom's account, so asking for a code is refused with the
        // already-registered toast.
        find(register, R.id.phone_no_edittext).setText("13900000002");
        register.findViewById(R.id.code_button).performClick();
        Host.waitUntil("the registered toast", () -> register.getString(R.string.account_registerd).equals(ShadowToast.getTextOfLatestToast()));
        // Next without a code is refused at once, with no wait, and the first step stays on
        // screen.
        register.findViewById(R.id.next_button).performClick();
        assertEquals(register.getString(R.string.input_verification_code), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, register.findViewById(R.id.register_layout).getVisibility());
    }

    @Test
    public void resetForgottenPasswordThenLogInWithTheNewOne() {
        WelcomeActivity welcome = Host.launch();
        PhoneLoginFragment form = openPhoneLogin(welcome);
        // The forgotten-password link is inside the phone login fragment's own view.
        form.getView().findViewById(R.id.forget_password_tv).performClick();
        ForgetPasswordActivity forget = Host.follow(welcome, ForgetPasswordActivity.class);
        find(forget, R.id.forget_phone_no_edittext).setText("13700000007");
        forget.findViewById(R.id.forget_code_button).performClick();
        find(forget, R.id.forget_code_edittext).setText(smsCode(forget, "13700000007"));
        find(forget, R.id.forget_password_edittext).setText("again789");
        find(forget, R.id.forget_sure_password_edittext).setText("again789");
        forget.findViewById(R.id.reset_password_button).performClick();
        Host.waitUntil("the reset screen to close", forget::isFinishing);
        assertEquals(forget.getString(R.string.set_password_success), ShadowToast.getTextOfLatestToast());
        // Once the result reaches welcome, the form is filled with the phone and new password, and
        // the login goes on to the home screen with no further click.
        returnResult(welcome, forget);
        assertEquals("13700000007", form.userIdEdit.getText().toString());
        assertEquals("again789", form.passwordEdit.getText().toString());
        Host.follow(welcome, MainActivity.class);
        assertEquals("Amy", AppConfig.getInstance().customerInfo.getNickname());
    }

    @Test
    public void bindAPhoneWithACountryCodePicked() {
        loginWithPhone("13900000002", "hello456");
        BindingActivity binding = openBinding();
        // Tom's account starts with no bound phone.
        assertEquals("", find(binding, R.id.tv_phone_binding).getText().toString());
        binding.findViewById(R.id.rl_phone_binding).performClick();
        ShadowLooper.idleMainLooper();
        // The phone form is opened first; the country code picker is then started for a result.
        binding.findViewById(R.id.tv_country_code).performClick();
        GlobalRoamingActivity roaming = Host.follow(binding, GlobalRoamingActivity.class);
        RecyclerView countries = roaming.findViewById(R.id.recycler_view);
        // Row 1 of the list holds +852. Clicking it closes the picker with that code as its
        // result, which is handed back to the binding screen by hand.
        assertEquals("+852", ((TextView) countries.getChildAt(1).findViewById(R.id.tv_member_code)).getText().toString());
        countries.getChildAt(1).findViewById(R.id.ll_member).performClick();
        assertTrue(roaming.isFinishing());
        shadowOf(binding).receiveResult(shadowOf(binding).getNextStartedActivityForResult().intent,
                shadowOf(roaming).getResultCode(), shadowOf(roaming).getResultIntent());
        assertEquals("+852", find(binding, R.id.tv_country_code).getText().toString());
        bindPhone(binding, "13600000005");
        Host.waitUntil("the bound phone", () -> "13600000005".equals(find(binding, R.id.tv_phone_binding).getText().toString()));
        assertEquals(binding.getString(R.string.binding_success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPhoneBoundToAnotherAccountIsToldAndTheTipStaysWhenTheScreenTurns() {
        loginWithPhone("13900000002", "hello456");
        // The controller is kept so that the same screen can be recreated later.
        ActivityController<BindingActivity> screen = Robolectric.buildActivity(BindingActivity.class).setup();
        BindingActivity binding = screen.get();
        binding.findViewById(R.id.rl_phone_binding).performClick();
        ShadowLooper.idleMainLooper();
        // 13800000001 is Lily's login phone, so binding it to Tom's account is refused with a tip
        // dialog under the tag BindingActivity.
        bindPhone(binding, "13800000001");
        Host.waitUntil("the tip", () -> binding.getFragmentManager().findFragmentByTag("BindingActivity") instanceof TipDialogFragment);
        // After recreate, the tip is found through the new activity's platform fragment manager
        // and still shows the same message.
        DialogFragment turned = (DialogFragment) screen.recreate().get().getFragmentManager().findFragmentByTag("BindingActivity");
        assertEquals(binding.getString(R.string.already_binding_dialog_tip),
                ((TextView) turned.getView().findViewById(R.id.tv_dialog_message)).getText().toString());
    }

    @Test
    public void changeThePhoneChecksThePasswordAndCodeThenLogsOut() {
        // This account's login phone is also its bound phone, so changing it first asks for the
        // password.
        loginWithPhone("13700000008", "change789");
        BindingActivity binding = openBinding();
        assertEquals("13700000008", find(binding, R.id.tv_phone_binding).getText().toString());
        binding.findViewById(R.id.rl_phone_binding).performClick();
        ShadowLooper.idleMainLooper();
        find(binding, R.id.et_binding_password).setText("change000");
        // A wrong password is reported right after the click with no wait. The right one opens the
        // new-phone step once the looper runs.
        binding.findViewById(R.id.btn_check_password).performClick();
        assertEquals(binding.getString(R.string.password_error), ShadowToast.getTextOfLatestToast());
        find(binding, R.id.et_binding_password).setText("change789");
        binding.findViewById(R.id.btn_check_password).performClick();
        ShadowLooper.idleMainLooper();
        find(binding, R.id.et_binding_phone).setText("13600000008");
        // Code 000000 is not the one sent, so the server answers with the wrong-code toast before
        // the real code is used.
        find(binding, R.id.et_binding_code).setText("000000");
        binding.findViewById(R.id.btn_binding_phone).performClick();
        Host.waitUntil("the wrong code toast", () -> binding.getString(R.string.verification_code_error).equals(ShadowToast.getTextOfLatestToast()));
        bindPhone(binding, "13600000008");
        // A successful change ends the session: the binding screen finishes, and the welcome
        // screen comes up with the login choices and isFirstLogin set.
        WelcomeActivity welcome = Host.follow(binding, WelcomeActivity.class);
        assertEquals(binding.getString(R.string.change_success), ShadowToast.getTextOfLatestToast());
        assertTrue(binding.isFinishing());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.phone_login_btn).getVisibility());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(welcome).getBoolean("isFirstLogin", false));
    }

    @Test
    public void keepAliveLogsInAgainWhenTheNetworkChanges() {
        MainActivity main = loginWithPhone("13800000001", "story123");
        // MainActivity may start several services, so the queue is read until the heart service's
        // intent comes up.
        Intent started = shadowOf(main).getNextStartedService();
        while (!EPGHeartService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(main).getNextStartedService();
        }
        // The service is built from that intent and started with flags 0 and start id 1.
        EPGHeartService heart = Robolectric.buildService(EPGHeartService.class, started).create().startCommand(0, 1).get();
        // The token before the network change; a new login must replace it.
        String token = AppConfig.getInstance().usertoken;
        // The first broadcast is the one the system delivers on registering; the second is a change.
        for (int i = 0; i < 2; i++) {
            heart.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();
        }
        Host.waitUntil("a new token", () -> !token.equals(AppConfig.getInstance().usertoken));
    }

    @Test
    public void playerLogsInAgainWhenTheServerAnswers202() {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = loginWithPhone("13800000001", "story123");
        // Registering the built service's binder for AudioPlayerService lets the player's bind to
        // it succeed in the test.
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioPlayerService.class),
                service.onBind(new Intent()));
        Host.network(ConnectivityManager.TYPE_WIFI); // on Wi-Fi the player asks nothing first
        GridView today = main.findViewById(R.id.today_recommend_gridview);
        Host.waitUntil("today's picks", () -> today.getAdapter() != null && today.getAdapter().getCount() > 0);
        AppConfig.getInstance().usertoken = "expired"; // a token the server no longer knows
        // Clicking the first pick opens the player with the stale token, so its request gets the
        // 202 answer and a new login follows.
        today.performItemClick(null, 0, 0);
        AudioPlayerActivity player = Host.follow(main, AudioPlayerActivity.class);
        Host.waitUntil("a new token", () -> !"expired".equals(AppConfig.getInstance().usertoken));
        // The same story request, id 101, must reach the server again with the new token, as the
        // server's log shows.
        String retry = "terminalState?id=101&usertoken=" + AppConfig.getInstance().usertoken;
        Host.waitUntil("the story asked for again", () -> SERVER_LOG.toString().contains(retry));
        assertEquals("The Moon Rabbit", find(player, R.id.title_textview).getText().toString());
    }

    /**
     * Opens the binding screen on its own, for the account logged in before.
     */
    private static BindingActivity openBinding() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BindingActivity.class);
        return Robolectric.buildActivity(BindingActivity.class, intent).setup().get();
    }

    /** Asks for a code for the phone, types it from the SMS and binds. */
    private static void bindPhone(BindingActivity binding, String phone) {
        find(binding, R.id.et_binding_phone).setText(phone);
        binding.findViewById(R.id.btn_binding_code).performClick();
        find(binding, R.id.et_binding_code).setText(smsCode(binding, phone));
        binding.findViewById(R.id.btn_binding_phone).performClick();
    }

    /**
     * Runs the main looper so that the fragment switch is done before currentFragment is read.
     */
    private static PhoneLoginFragment openPhoneLogin(WelcomeActivity welcome) {
        welcome.findViewById(R.id.phone_login_btn).performClick();
        ShadowLooper.idleMainLooper();
        return (PhoneLoginFragment) welcome.currentFragment;
    }

    /** Types the phone and password into the phone login form and presses the login button. */
    private static void type(WelcomeActivity welcome, String phone, String password) {
        // Expects the phone login form to be the current fragment, as openPhoneLogin leaves it.
        PhoneLoginFragment form = (PhoneLoginFragment) welcome.currentFragment;
        form.userIdEdit.setText(phone);
        form.passwordEdit.setText(password);
        form.getView().findViewById(R.id.login_button).performClick();
    }

    /** Hands the closed screen's result back to the welcome screen that started it for a result. */
    private static void returnResult(WelcomeActivity welcome, Activity closed) {
        // After the result is paired with the intent welcome started for a result, the looper is
        // run so the work it triggers is done before returning.
        shadowOf(welcome).receiveResult(shadowOf(welcome).getNextStartedActivityForResult().intent,
                shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    private static TextView find(Activity activity, int id) {
        return activity.findViewById(id);
    }

    /**
     * The failure message carries the view's resource entry name, so a stuck step is named.
     */
    private static void waitVisible(Activity activity, int id) {
        Host.waitUntil("step " + activity.getResources().getResourceEntryName(id),
                () -> activity.findViewById(id).getVisibility() == View.VISIBLE);
    }

    /** Once the screen says the code is sent: the last SMS code the server sent to the phone, read from its log. */
    private static String smsCode(Activity screen, String phone) {
        Host.waitUntil("the code sent toast", () -> screen.getString(R.string.send_messages_success).equals(ShadowToast.getTextOfLatestToast()));
        Pattern sms = Pattern.compile("SMS to " + phone + ": your verification code is (\\d+)");
        // A one-slot array lets the lambda store the match it found.
        String[] code = new String[1];
        Host.waitUntil("the SMS to " + phone, () -> {
            Matcher m = sms.matcher(SERVER_LOG.toString());
            // All matches are walked and the last one is kept, because the log holds every SMS of
            // the run and the same phone can be sent a newer code later.
            while (m.find()) {
                code[0] = m.group(1);
            }
            return code[0] != null;
        });
        return code[0];
    }

    /**
     * Logs in by phone from a fresh welcome screen and returns the home screen it leads to.
     */
    private static MainActivity loginWithPhone(String phone, String password) {
        WelcomeActivity welcome = Host.launch();
        openPhoneLogin(welcome);
        type(welcome, phone, password);
        return Host.follow(welcome, MainActivity.class);
    }
}
