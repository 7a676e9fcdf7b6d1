package com.mimelor.xiaoyustory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.DatePicker;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mimelor.xiaoyustory.activity.BoughtActivity;
import com.mimelor.xiaoyustory.activity.CollectionActivity;
import com.mimelor.xiaoyustory.activity.DownloadActivity;
import com.mimelor.xiaoyustory.activity.MainActivity;
import com.mimelor.xiaoyustory.activity.MyListenActivity;
import com.mimelor.xiaoyustory.activity.SettingActivity;
import com.mimelor.xiaoyustory.fragment.MyFragment;

import com.google.common.io.ByteStreams;
import com.mimelor.xiaoyustory.activity.PhotoEditActivity;
import com.mimelor.xiaoyustory.activity.UserInfoEditActivity;
import com.mimelor.xiaoyustory.core.AppConfig;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MineAndSettingsTest {

    /** Reads a server reply directly (checks and clean-up only). */
    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(ByteStreams.toByteArray(in), StandardCharsets.UTF_8);
        }
    }

    /** A small PNG picture in the app's files, as a gallery would hand it over. */
    private static File picture(String name) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), name);
        ImageIO.write(new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private static MainActivity loginWithPhone(String phone, String password) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        WelcomeActivity welcome = Host.launch();
        welcome.findViewById(R.id.phone_login_btn).performClick();
        Host.waitUntil("phone login", () -> welcome.findViewById(R.id.login_button) != null);
        ((TextView) welcome.findViewById(R.id.user_id_edittext)).setText(phone);
        ((TextView) welcome.findViewById(R.id.password_edittext)).setText(password);
        welcome.findViewById(R.id.login_button).performClick();
        return Host.follow(welcome, MainActivity.class);
    }

    private static MainActivity loginAsGuest() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        WelcomeActivity welcome = Host.launch();
        welcome.findViewById(R.id.anonymous_login_tv).performClick();
        return Host.follow(welcome, MainActivity.class);
    }

    private static MyFragment openMine(MainActivity main) {
        main.findViewById(R.id.btn_my).performClick();
        Host.waitUntil("mine page", () -> main.getSupportFragmentManager().findFragmentByTag(MyFragment.TAG) != null
                && main.getSupportFragmentManager().findFragmentByTag(MyFragment.TAG).getView() != null);
        return (MyFragment) main.getSupportFragmentManager().findFragmentByTag(MyFragment.TAG);
    }

    private static Intent clickMenu(MainActivity main, MyFragment mine, int position) {
        GridView menu = mine.getView().findViewById(R.id.menu_gridView);
        menu.performItemClick(null, position, position);
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void minePageShowsTheUserAndOpensEachMenuEntry() {
        MainActivity main = loginWithPhone("13800000001", "story123");
        MyFragment mine = openMine(main);
        View page = mine.getView();
        assertEquals("Lily", ((TextView) page.findViewById(R.id.tv_user_info_name)).getText().toString());
        assertEquals(View.GONE, page.findViewById(R.id.request_login).getVisibility());
        Class<?>[] screens = {BoughtActivity.class, CollectionActivity.class, DownloadActivity.class,
                MyListenActivity.class, SettingActivity.class};
        for (int i = 0; i < screens.length; i++) {
            assertEquals(screens[i].getName(), clickMenu(main, mine, i).getComponent().getClassName());
        }
    }

    @Test
    public void guestIsSentToLogIn() {
        MainActivity main = loginAsGuest();
        MyFragment mine = openMine(main);
        assertEquals(View.VISIBLE, mine.getView().findViewById(R.id.request_login).getVisibility());
        Intent login = clickMenu(main, mine, 0);
        assertEquals(WelcomeActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("isExitToLogin", false));
        assertEquals(SettingActivity.class.getName(), clickMenu(main, mine, 4).getComponent().getClassName());
    }

    @Test
    public void editProfileSavesOnServerAndShowsOnMinePage() throws Exception {
        MainActivity main = loginWithPhone("13900000002", "hello456");
        MyFragment mine = openMine(main);
        mine.getView().findViewById(R.id.tv_user_info_name).performClick();
        Intent open = shadowOf(main).getNextStartedActivity();
        UserInfoEditActivity edit = Robolectric.buildActivity(UserInfoEditActivity.class, open).setup().get();
        assertEquals("Tom", ((TextView) edit.findViewById(R.id.user_name_edit)).getText().toString());
        ((TextView) edit.findViewById(R.id.user_name_edit)).setText("Tommy");
        edit.findViewById(R.id.user_girl).performClick();
        edit.findViewById(R.id.user_age_text).performClick();
        PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ((DatePicker) picker.getContentView().findViewById(R.id.datepicker)).updateDate(2017, 4, 2);
        picker.getContentView().findViewById(R.id.date_submit).performClick();
        edit.findViewById(R.id.btn_finish).performClick();
        Host.waitUntil("profile saved", edit::isFinishing);
        shadowOf(main).receiveResult(open, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Tommy", ((TextView) mine.getView().findViewById(R.id.tv_user_info_name)).getText().toString());
        String update = AppConfig.getInstance().customerInfo.getUpdateCustomerAccountInfoUrl();
        String info = get(update.replace("updateCustomer", "customerInfo"));
        get(update + "&nickname=Tom&birthday=2016-08-20&sex=0"); // the server's data as the other tests know it
        assertTrue(info, info.contains("\"nickname\":\"Tommy\"") && info.contains("\"birthday\":\"2017-05-02\"")
                && info.contains("\"sex\":1"));
    }

    @Test
    public void newAvatarIsSavedAndUploaded() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity main = loginWithPhone("13900000002", "hello456");
        MyFragment mine = openMine(main);
        mine.getView().findViewById(R.id.user_imageView).performClick();
        PhotoEditActivity photoEdit = Host.follow(main, PhotoEditActivity.class);
        photoEdit.findViewById(R.id.btn_pick_photo).performClick();
        Intent pick = shadowOf(photoEdit).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(photoEdit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture("face.png"))));
        photoEdit.findViewById(R.id.btn_save_photo).performClick();
        Host.waitUntil("avatar uploaded", () -> AppConfig.getInstance().avatarUrl != null);
        assertTrue(AppConfig.getInstance().avatarUrl.endsWith("/XiaoyuStoryApp/Picture/13900000002.jpg"));
        String info = get(AppConfig.getInstance().customerInfo.getUpdateCustomerAccountInfoUrl().replace("updateCustomer", "customerInfo"));
        assertTrue(info, info.contains("\"avatar\":\"http"));
    }
}
