package com.mimelor.xiaoyustory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;

import com.mimelor.xiaoyustory.activity.MainActivity;
import com.mimelor.xiaoyustory.activity.SettingActivity;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.fragment.LoginFragment;
import com.mimelor.xiaoyustory.fragment.PhoneLoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartAndAccountTest {

    @Test
    public void appStartShowsTheSplashProgressAndLoginChoice() {
        WelcomeActivity welcome = Host.launch();
        assertTrue(welcome.getSupportFragmentManager().findFragmentByTag(LoginFragment.LOGIN_TAG) instanceof LoginFragment);
        assertNotNull(welcome.findViewById(R.id.welecom_progress));
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.anonymous_login_tv).getVisibility());
    }

    @Test
    public void phoneLoginOpensTheHomeScreen() {
        MainActivity main = loginWithPhone("13800000001", "story123");
        assertEquals(0, AppConfig.getInstance().loginWay);
        assertEquals("13800000001", AppConfig.getInstance().userId);
        assertEquals("Lily", AppConfig.getInstance().customerInfo.getNickname());
        assertNotNull(main);
    }

    @Test
    public void phoneLoginChecksThePhoneFormatAndPasswordLength() {
        WelcomeActivity welcome = Host.launch();
        PhoneLoginFragment form = openPhoneLogin(welcome);
        type(welcome, "1380000", "story123");
        assertEquals(welcome.getString(R.string.user_id_error), ShadowToast.getTextOfLatestToast());
        assertEquals("", form.userIdEdit.getText().toString());
        type(welcome, "13800000001", "abc");
        assertEquals(welcome.getString(R.string.password_length), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void guestLoginOpensTheHomeScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        WelcomeActivity welcome = Host.launch();
        welcome.findViewById(R.id.anonymous_login_tv).performClick();
        MainActivity main = Host.follow(welcome, MainActivity.class);
        assertNotNull(AppConfig.getInstance().usertoken);
        assertEquals(1, AppConfig.getInstance().loginWay);
        assertNotNull(main);
    }

    @Test
    public void nextLaunchLogsInWithTheSavedAccount() {
        loginWithPhone("13900000002", "hello456");
        AppConfig.getInstance().userId = null;
        AppConfig.getInstance().password = null;
        AppConfig.getInstance().usertoken = null;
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
        for (int button : new int[] {R.id.wx_login_btn, R.id.qq_login_btn}) {
            welcome.findViewById(button).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(welcome.getString(R.string.authorize_login_fail), ShadowToast.getTextOfLatestToast());
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
        assertNull(shadowOf(welcome).getNextStartedActivity());
        assertNotNull(openPhoneLogin(welcome));
    }

    @Test
    public void logoutFromSettingsGoesBackToTheLoginScreen() {
        MainActivity main = loginWithPhone("13800000001", "story123");
        main.findViewById(R.id.btn_my).performClick();
        ShadowLooper.idleMainLooper();
        GridView menu = main.findViewById(R.id.menu_gridView);
        menu.performItemClick(menu.getAdapter().getView(4, null, menu), 4, 4);
        SettingActivity settings = Host.follow(main, SettingActivity.class);
        settings.findViewById(R.id.btn_exit).performClick();
        ShadowLooper.idleMainLooper();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_commit).performClick();
        WelcomeActivity welcome = Host.follow(settings, WelcomeActivity.class);
        Host.waitUntil("the logout toast", () -> settings.getString(R.string.success_logout).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(settings.isFinishing());
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertTrue(prefs.getBoolean("isFirstLogin", false));
        assertEquals(1, prefs.getInt("login_way", 0));
        assertEquals(View.GONE, welcome.findViewById(R.id.welecom_layout).getVisibility());
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.phone_login_btn).getVisibility());
    }

    private static PhoneLoginFragment openPhoneLogin(WelcomeActivity welcome) {
        welcome.findViewById(R.id.phone_login_btn).performClick();
        ShadowLooper.idleMainLooper();
        return (PhoneLoginFragment) welcome.currentFragment;
    }

    /** Types the phone and password into the phone login form and presses the login button. */
    private static void type(WelcomeActivity welcome, String phone, String password) {
        PhoneLoginFragment form = (PhoneLoginFragment) welcome.currentFragment;
        form.userIdEdit.setText(phone);
        form.passwordEdit.setText(password);
        form.getView().findViewById(R.id.login_button).performClick();
    }

    private static MainActivity loginWithPhone(String phone, String password) {
        WelcomeActivity welcome = Host.launch();
        openPhoneLogin(welcome);
        type(welcome, phone, password);
        return Host.follow(welcome, MainActivity.class);
    }
}
