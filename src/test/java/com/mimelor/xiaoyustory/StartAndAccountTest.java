package com.mimelor.xiaoyustory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import com.mimelor.xiaoyustory.activity.MainActivity;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.fragment.LoginFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
    public void guestLoginOpensTheHomeScreen() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        WelcomeActivity welcome = Host.launch();
        welcome.findViewById(R.id.anonymous_login_tv).performClick();
        MainActivity main = Host.follow(welcome, MainActivity.class);
        assertNotNull(AppConfig.getInstance().usertoken);
        assertEquals(1, AppConfig.getInstance().loginWay);
        assertNotNull(main);
    }
}
