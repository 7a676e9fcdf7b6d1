/*
 * End-to-end Robolectric tests of the home and browsing screens. Each test logs in as a guest or
 * by phone to reach MainActivity, then drives real clicks through the story home page and the
 * category, topic, column, question, poetry, more-stories, search and voice-search screens. Every
 * expected name and count is one the server sends back. The login helpers set the shared `main`
 * field, which home(), poetry() and the tests read, so each test must log in first. Playback
 * checks read the playlist that ProApplication holds, so they see whatever screen last started a
 * program.
 */
package com.mimelor.xiaoyustory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.common.commontool.util.PreferenceUtil;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.handmark.pulltorefresh.library.PullToRefreshLayout;
import com.iflytek.cloud.SpeechRecognizer;
import com.mimelor.xiaoyustory.activity.AudioPlayerActivity;
import com.mimelor.xiaoyustory.activity.FamousColumnActivity;
import com.mimelor.xiaoyustory.activity.MainActivity;
import com.mimelor.xiaoyustory.activity.MoreSortActivity;
import com.mimelor.xiaoyustory.activity.MoreStoryActivity;
import com.mimelor.xiaoyustory.activity.MoreTopicActivity;
import com.mimelor.xiaoyustory.activity.PaySeriesActivity;
import com.mimelor.xiaoyustory.activity.PoetryActivity;
import com.mimelor.xiaoyustory.activity.SearchActivity;
import com.mimelor.xiaoyustory.activity.SearchSecondActivity;
import com.mimelor.xiaoyustory.activity.SmallQuestionActivity;
import com.mimelor.xiaoyustory.activity.SortActivity;
import com.mimelor.xiaoyustory.activity.TopicSecondActivity;
import com.mimelor.xiaoyustory.activity.VoiceSearchActivity;
import com.mimelor.xiaoyustory.activity.WebActivity;
import com.mimelor.xiaoyustory.core.AppConfig;
import com.mimelor.xiaoyustory.datas.CategoryDatas;
import com.mimelor.xiaoyustory.datas.HomeMenuDatas;
import com.mimelor.xiaoyustory.datas.ProgramInfoData;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.fragment.MyFragment;
import com.mimelor.xiaoyustory.fragment.StoryFragment;
import com.mimelor.xiaoyustory.localdb.DownloadDatabase;
import com.mimelor.xiaoyustory.localdb.SearchHistory;
import com.mimelor.xiaoyustory.service.AudioPlayerService;
import com.mimelor.xiaoyustory.widget.CampaignPushDialog;
import com.mimelor.xiaoyustory.widget.GoTopImage;
import com.mimelor.xiaoyustory.widget.MoreSortView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeAndBrowsingTest {

    /**
     * Set only by loginAsGuest and loginWithPhone, and null until one of them has run in the
     * current test.
     */
    private MainActivity main;

    /** What the system does on bindService for the player: creates the service and hands its binder over. */
    private static void servePlayer(Application app) {
        Intent player = new Intent(app, AudioPlayerService.class);
        // create() runs the service's onCreate, so onBind is asked for its binder on a created
        // service.
        AudioPlayerService service = Robolectric.buildService(AudioPlayerService.class, player).create().get();
        // Registers the binder for an intent equal to this one, so a later bindService with such
        // an intent is connected to this service instance.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(player, player.getComponent(), service.onBind(player));
    }

    /** Guest login up to the home screen. */
    private MainActivity loginAsGuest() {
        Application app = RuntimeEnvironment.getApplication();
        // Granted before the welcome screen is launched, so the permission is already held when it
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        WelcomeActivity welcome = Host.launch();
        // The guest-login button, which needs no account or form.
        welcome.findViewById(R.id.anonymous_login_tv).performClick();
        main = Host.follow(welcome, MainActivity.class);
        // The binding is registered once the home screen is up; any later player binding in the
        // test gets this service's binder.
        servePlayer(app);
        return main;
    }

    /** The story page of a guest's home screen once its sections have come in. */
    private View home() {
        loginAsGuest();
        // getView is read right after login, so MainActivity must already have added the story
        // fragment with its view.
        View root = main.getSupportFragmentManager().findFragmentByTag(StoryFragment.TAG).getView();
        // Waits only on these four grids, each filled by its own server reply; the banner and
        // other sections are waited on separately where a test needs them.
        Host.waitUntil("home sections", () -> count(root, R.id.more_story_gridview) > 0 && count(root, R.id.gridview_sort) > 0
                && count(root, R.id.famous_column_gridview) > 0 && count(root, R.id.small_question_gridview) > 0);
        return root;
    }

    /**
     * Returns 0 while the grid has no adapter, so a poll before the data arrives reads as empty
     * instead of failing; gridId must exist under root.
     */
    private static int count(View root, int gridId) {
        AdapterView<?> grid = root.findViewById(gridId);
        return grid.getAdapter() == null ? 0 : grid.getAdapter().getCount();
    }

    /**
     * Fires the grid's item-click listener directly, with a null row view and the position as the
     * id, so it only works for listeners that do not need the row view.
     */
    private static void tap(View root, int gridId, int position) throws InterruptedException {
        Thread.sleep(450); // the screens drop taps closer than 400 ms
        ((AdapterView<?>) root.findViewById(gridId)).performItemClick(null, position, position);
    }

    /**
     * The id must name a TextView under root.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Reads app resources, so assertions follow the app's own strings.
     */
    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * A null fragment, whose tag is not added yet, counts as not shown, so waitUntil can poll this
     * before the fragment exists.
     */
    private static boolean shown(Fragment fragment) {
        return fragment != null && fragment.isAdded() && !fragment.isHidden();
    }

    /**
     * Drives the bottom bar, the search icon, the play button and the back key on the home shell.
     */
    @Test
    public void homeShellSwitchesTabsOpensSearchAndPlayerAndExitsOnSecondBack() throws Exception {
        View root = home();
        // The instance is kept across the tab switch because it is hidden, not replaced, and is
        // expected to be shown again.
        Fragment story = main.getSupportFragmentManager().findFragmentByTag(StoryFragment.TAG);
        main.findViewById(R.id.btn_my).performClick();
        Host.waitUntil("mine tab", () -> shown(main.getSupportFragmentManager().findFragmentByTag(MyFragment.TAG)));
        assertTrue(story.isHidden());
        assertEquals(View.GONE, main.findViewById(R.id.iv_search_icon).getVisibility());
        main.findViewById(R.id.btn_Story).performClick();
        Host.waitUntil("story tab", () -> shown(story));
        assertEquals(View.VISIBLE, main.findViewById(R.id.iv_search_icon).getVisibility());

        main.findViewById(R.id.iv_search_icon).performClick();
        Intent search = shadowOf(main).getNextStartedActivity();
        assertEquals(SearchActivity.class.getName(), search.getComponent().getClassName());
        // The home menu travels as a Serializable extra, and its code is what the search screen
        // receives.
        assertEquals("xiaoyugushi", ((HomeMenuDatas) search.getSerializableExtra("homeMenuData")).getCode());

        // Nothing has been played yet, so the play button gives the empty-playlist toast instead
        // of starting a screen.
        main.findViewById(R.id.btn_play).performClick();
        assertEquals(string(R.string.empty_playlist), ShadowToast.getTextOfLatestToast());
        // Playing the second of today's picks fills the playlist, so the next press of play opens
        // the player.
        tap(root, R.id.today_recommend_gridview, 1);
        Host.follow(main, AudioPlayerActivity.class);
        main.findViewById(R.id.btn_play).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(AudioPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("Little Bear Finds Honey", playing());

        // The first back press only shows the prompt and keeps the activity, while a second press
        // right after finishes it.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(string(R.string.key_back_prompt), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    /**
     * Checks each section's title and tile count as served, then paging, the banner and a series
     * tile.
     */
    @Test
    public void storyHomeFillsEverySectionFromTheServerAndItsTilesOpenTheirPrograms() throws Exception {
        View root = home();
        StoryFragment story = (StoryFragment) main.getSupportFragmentManager().findFragmentByTag(StoryFragment.TAG);
        // home() does not wait for the banner, so recommendList is polled here until it is set.
        Host.waitUntil("banner", () -> story.recommendList != null);
        assertEquals(7, story.recommendList.size());
        assertEquals("The Moon Rabbit", story.recommendList.get(0).getName());
        assertEquals("Today's picks", text(root, R.id.tv_today_recommand));
        assertEquals(4, count(root, R.id.today_recommend_gridview));
        assertEquals("Featured topics", text(root, R.id.tv_topic));
        assertEquals(2, count(root, R.id.more_topic_gridview));
        assertEquals("Famous columns", text(root, R.id.tv_famous_column));
        assertEquals(3, count(root, R.id.famous_column_gridview));
        assertEquals("Little questions", text(root, R.id.tv_small_question));
        assertEquals(3, count(root, R.id.small_question_gridview));
        assertEquals(3, count(root, R.id.gridview_sort)); // two category tiles and the age category
        assertEquals("More stories", text(root, R.id.tv_more_story));
        assertEquals(18, count(root, R.id.more_story_gridview));

        PullToRefreshLayout pull = root.findViewById(R.id.story_pulltorefresh);
        // Asks for the next page of more stories without a scroll: 18 from the first page plus 8
        // from the second gives 26.
        pull.autoLoad();
        Host.waitUntil("second page", () -> count(root, R.id.more_story_gridview) == 26); // all the server holds

        // Banner index 0 is the first recommend entry, "The Moon Rabbit", and it ends up first in
        // the playlist.
        story.OnBannerClick(0);
        Host.follow(main, AudioPlayerActivity.class);
        assertEquals("The Moon Rabbit", ProApplication.getInstance().getProgramList().get(0).getVideoName());
        // Position 22 exists only after the second page is in, and this program opens the series
        // screen instead of the player.
        tap(root, R.id.more_story_gridview, 22);
        PaySeriesActivity series = Host.follow(main, PaySeriesActivity.class);
        assertEquals("The Little Prince Adventures",
                ((ProgramInfoData) series.getIntent().getSerializableExtra("programInfoData")).getVideoName());
    }

    /** The grid of a pull-to-refresh list screen once its first page is in. */
    private static GridView list(Activity screen, int id) {
        // The pull-to-refresh widget wraps the GridView, and the adapter is set once the first
        // page arrives, so waiting for it means the first page is in.
        GridView grid = ((PullToRefreshGridView) screen.findViewById(id)).getRefreshableView();
        // The screen's class name labels the wait in its failure message.
        Host.waitUntil("the list of " + screen.getClass().getSimpleName(), () -> grid.getAdapter() != null);
        return grid;
    }

    /**
     * A category opened from its home tile, the go-top control, then the more-categories screen
     * and an age category from it.
     */
    @Test
    public void categoryListsPageTheirProgramsAndMoreSortOpensACategory() throws Exception {
        View root = home();
        tap(root, R.id.gridview_sort, 0);
        SortActivity sort = Host.follow(main, SortActivity.class);
        GridView programs = list(sort, R.id.pull_refresh_sort_content);
        assertEquals("Fairy tales", text(sort.getWindow().getDecorView(), R.id.tv_sort_name));
        // Eleven programs, which is the whole category, so paging has nothing left to fetch.
        assertEquals(11, programs.getAdapter().getCount());
        // all 11 are in: the pull labels say so, and a pull asks for nothing more
        PullToRefreshGridView pull = sort.findViewById(R.id.pull_refresh_sort_content);
        // Pulling a list that already holds every item shows the no-more text on the loading
        // label.
        pull.setRefreshing();
        assertEquals(string(R.string.no_more_resource), pull.getLoadingLayoutProxy().getText().toString());
        GoTopImage goTop = sort.findViewById(R.id.goto_top_sort);
        // The go-top counter is read after a touch reaches the screen, and it shows 11, the count
        // of loaded programs.
        sort.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertEquals("11", ((TextView) goTop.findViewById(R.id.txt2)).getText().toString());
        goTop.performClick();
        // Clicking go-top brings the grid back to its first position.
        assertEquals(0, programs.getFirstVisiblePosition());

        root.findViewById(R.id.iv_more_sort).performClick();
        MoreSortActivity more = Host.follow(main, MoreSortActivity.class);
        ViewGroup sections = more.findViewById(R.id.layout_id);
        // The sections are added as child views once their data arrives, so the wait is on the
        // child count and not on an adapter.
        Host.waitUntil("three sections", () -> sections.getChildCount() == 3);
        String[] titles = {"Hot categories", "By theme", "By age"};
        // Titles and sizes pair by index with the sections in order: 3 hot, 4 by theme, 3 by age.
        int[] sizes = {3, 4, 3};
        for (int i = 0; i < 3; i++) {
            MoreSortView section = (MoreSortView) sections.getChildAt(i);
            assertEquals(titles[i], section.titleView.getText().toString());
            assertEquals(sizes[i], section.gridView.getAdapter().getCount());
        }
        ((MoreSortView) sections.getChildAt(2)).gridView.performItemClick(null, 1, 1);
        // The category screen is followed from the more-categories screen, not from main.
        SortActivity age = Host.follow(more, SortActivity.class);
        list(age, R.id.pull_refresh_sort_content);
        assertEquals("Ages 5-6", text(age.getWindow().getDecorView(), R.id.tv_sort_name));
    }

    /**
     * A category opened with no network shows the network message, a pull stays empty while
     * offline, and the same pull loads once wifi is back.
     */
    @Test
    public void aCategoryOpenedOfflineLoadsOnAPullOnceOnline() throws Exception {
        View root = home();
        tap(root, R.id.gridview_sort, 0);
        // -1 goes where later calls pass TYPE_WIFI; the network_invalid toast below shows it
        // leaves the device offline before the category screen starts.
        Host.network(-1);
        SortActivity sort = Host.follow(main, SortActivity.class);
        PullToRefreshGridView pull = sort.findViewById(R.id.pull_refresh_sort_content);
        // Gives the screen's first load attempt time to run and fail.
        Host.runFor(500);
        assertEquals(string(R.string.network_invalid), ShadowToast.getTextOfLatestToast());
        pull.setRefreshing();
        Host.runFor(600);
        assertEquals(View.GONE, pull.getLoadingLayoutProxy().getVisibility()); // offline, the pull ends at once
        Host.network(ConnectivityManager.TYPE_WIFI);
        // Once online, a single pull loads all 11 programs, the same as opening the screen online.
        pull.setRefreshing();
        assertEquals(11, list(sort, R.id.pull_refresh_sort_content).getAdapter().getCount());
    }

    /**
     * Topic tiles, the full topic list and the famous-column list each lead to a topic page with
     * its own programs.
     */
    @Test
    public void topicsAndFamousColumnsOpenTheirTopicPages() throws Exception {
        View root = home();
        tap(root, R.id.more_topic_gridview, 0);
        TopicSecondActivity topic = Host.follow(main, TopicSecondActivity.class);
        GridView programs = list(topic, R.id.pull_refresh_topic_content);
        View page = topic.getWindow().getDecorView();
        assertEquals("Ocean friends", text(page, R.id.tv_topic_name));
        assertEquals("Whales, crabs and a lighthouse that sings.", text(page, R.id.extv_desp));
        // The count label is the number followed by the enu_story string, so "5" matches the five
        // programs below.
        assertEquals("5" + string(R.string.enu_story), text(page, R.id.tv_story_cuont));
        assertEquals(5, programs.getAdapter().getCount());
        // The grid from list() is clicked directly, since tap() looks grids up under a root view,
        // so the gap between taps is kept by hand.
        Thread.sleep(450);
        programs.performItemClick(null, 1, 1);
        Host.follow(topic, AudioPlayerActivity.class);
        assertEquals("The Whale Who Sang", playing());

        // The arrow beside the topic title opens the full topic list.
        root.findViewById(R.id.iv_topic_into_second).performClick();
        MoreTopicActivity topics = Host.follow(main, MoreTopicActivity.class);
        GridView topicGrid = list(topics, R.id.gridview_more_topic);
        assertEquals(2, topicGrid.getAdapter().getCount());
        Thread.sleep(450);
        // The second topic opens "Brave little heroes".
        topicGrid.performItemClick(null, 1, 1);
        assertEquals("Brave little heroes", text(Host.follow(topics, TopicSecondActivity.class).getWindow().getDecorView(),
                R.id.tv_topic_name));

        root.findViewById(R.id.tv_famous_more).performClick();
        FamousColumnActivity famous = Host.follow(main, FamousColumnActivity.class);
        GridView columns = list(famous, R.id.gridview_more_topic);
        assertEquals("Famous columns", text(famous.getWindow().getDecorView(), R.id.tv_more_topic));
        assertEquals(3, columns.getAdapter().getCount());
        Thread.sleep(450);
        // The third column opens a topic page whose count label reads 4 stories.
        columns.performItemClick(null, 2, 2);
        TopicSecondActivity owl = Host.follow(famous, TopicSecondActivity.class);
        list(owl, R.id.pull_refresh_topic_content);
        assertEquals("4" + string(R.string.enu_story), text(owl.getWindow().getDecorView(), R.id.tv_story_cuont));
    }

    /** The row view the list's own adapter makes for a position, bound as the list binds it. */
    private static View row(RecyclerView list, int position) {
        // A fresh holder is created and bound instead of reading laid-out children, so any
        // position can be checked whether or not it would be on screen.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        // The click listeners on the returned row are the ones the adapter sets while binding.
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private static String playing() {
        ProApplication app = ProApplication.getInstance();
        // The program at selectedIndex in the shared playlist; this fails if nothing has been
        // played in the test.
        return app.getProgramList().get(app.selectedIndex).getVideoName();
    }

    /**
     * The poetry screen (nothing in the app opens it) started by its intent for the server's poems
     * category, its list in.
     */
    private PoetryActivity poetry() {
        CategoryDatas poems = new CategoryDatas();
        poems.setName("Poems");
        poems.setCode("aixuegushi");
        // Points the category at the local server through the port in the stubserver.port system
        // property.
        poems.setProgramListUrl("http://127.0.0.1:" + System.getProperty("stubserver.port") + "/epg/programList?categoryid=60");
        Intent open = new Intent(main, PoetryActivity.class).putExtra("categoryDataIntent", poems)
                .putExtra("homeMenuData", AppConfig.getInstance().homeMenus.get(0));
        // setup() takes the activity through create, start and resume, so its list request is sent
        // before the wait.
        PoetryActivity poetry = Robolectric.buildActivity(PoetryActivity.class, open).setup().get();
        RecyclerView rows = poetry.findViewById(R.id.ns_poetry);
        Host.waitUntil("poems", () -> rows.getAdapter() != null);
        return poetry;
    }

    /**
     * Play-all and the question list, the poetry list, and the more-stories screen with paging and
     * an offline tap.
     */
    @Test
    public void smallQuestionsPoetryAndMoreStories() throws Exception {
        View root = home();
        // Play-all puts all six small questions into the playlist, with the first one playing.
        root.findViewById(R.id.btn_play_all).performClick();
        assertEquals(6, ProApplication.getInstance().getProgramList().size());
        assertEquals("Why is the sky blue?", playing());

        root.findViewById(R.id.tv_question_more).performClick();
        SmallQuestionActivity questions = Host.follow(main, SmallQuestionActivity.class);
        RecyclerView rows = questions.findViewById(R.id.ns_question);
        Host.waitUntil("questions", () -> rows.getAdapter() != null);
        assertEquals("Little questions", text(questions.getWindow().getDecorView(), R.id.tv_question_title));
        assertEquals(9, rows.getAdapter().getItemCount()); // three dates, two questions each
        // Dates head their groups at rows 0, 3 and 6, so row 3 is the second date and rows 4 and 5
        // are its two questions.
        assertEquals("2024-6-2", text(row(rows, 3), R.id.tv_date));
        assertEquals("Where does rain come from?", text(row(rows, 4), R.id.tv_name));
        row(rows, 5).performClick();
        Host.follow(questions, AudioPlayerActivity.class);
        // Tapping one question still loads all six into the playlist, with the tapped one
        // selected.
        assertEquals(6, ProApplication.getInstance().getProgramList().size());
        assertEquals("Why do leaves fall?", playing());

        PoetryActivity poetry = poetry();
        RecyclerView poemRows = poetry.findViewById(R.id.ns_poetry);
        assertEquals(2, poemRows.getAdapter().getItemCount());
        assertEquals("Poems", text(poetry.getWindow().getDecorView(), R.id.tv_program_title));
        row(poemRows, 1).performClick();
        Host.follow(poetry, AudioPlayerActivity.class);
        // Playing a poem replaces the playlist with the two poems.
        assertEquals(2, ProApplication.getInstance().getProgramList().size());
        assertEquals("Quiet Night Thoughts", playing());

        root.findViewById(R.id.iv_more_to_second).performClick();
        MoreStoryActivity more = Host.follow(main, MoreStoryActivity.class);
        GridView stories = list(more, R.id.gridview_more_story);
        // 20 on the first page; the pull below adds 6, making 26.
        assertEquals(20, stories.getAdapter().getCount());
        PullToRefreshGridView pull = more.findViewById(R.id.gridview_more_story);
        pull.setRefreshing();
        Host.waitUntil("the second page", () -> stories.getAdapter().getCount() == 26); // all the server holds
        // A pull once all 26 are in shows the no-more text.
        pull.setRefreshing();
        assertEquals(string(R.string.no_more_resource), pull.getLoadingLayoutProxy().getText().toString());
        // Position 22 is on the second page and opens the series screen.
        stories.performItemClick(null, 22, 22);
        assertEquals("The Little Prince Adventures", ((ProgramInfoData) Host.follow(more, PaySeriesActivity.class)
                .getIntent().getSerializableExtra("programInfoData")).getVideoName());
        // Going offline turns a story tap into the network message.
        Host.network(-1);
        stories.performItemClick(null, 0, 0);
        assertEquals(string(R.string.network_invalid), ShadowToast.getTextOfLatestToast());
    }

    private static CampaignPushDialog campaign(MainActivity screen) {
        // The pop-up lives in the platform FragmentManager, not the support one, under
        // MainActivity.TAG.
        return (CampaignPushDialog) screen.getFragmentManager().findFragmentByTag(MainActivity.TAG);
    }

    @Test
    public void campaignPopUpOpensItsWebPageAndIsShownOnce() {
        home();
        // Waits for the dialog's view as well, since its click target is looked up in that view.
        Host.waitUntil("campaign pop-up", () -> campaign(main) != null && campaign(main).getView() != null);
        CampaignPushDialog dialog = campaign(main);
        assertTrue(dialog.imageUrl.endsWith("/img/p401-1.png"));
        // The shown campaign's id is stored in preferences, and the second start below asserts no
        // pop-up appears while it is stored.
        assertEquals(401, (int) PreferenceUtil.get(main, "homePushId", 0));
        dialog.getView().findViewById(R.id.sd_campaign_push).performClick();
        WebActivity web = Host.follow(main, WebActivity.class);
        assertEquals("Summer reading week", ((ProgramList) web.getIntent().getSerializableExtra("homePushData")).getName());
        ViewGroup page = web.findViewById(R.id.txt_web_layout);
        // The WebView is added to the layout after the screen starts, so the page is read once a
        // child exists.
        Host.waitUntil("campaign page", () -> page.getChildCount() > 0);
        assertTrue(shadowOf((WebView) page.getChildAt(0)).getLastLoadedUrl().endsWith("/page/web/401.html"));
        // The pop-up is gone after its page opens.
        Host.waitUntil("pop-up closed", () -> campaign(main) == null);

        // the next start logs in again (saved account) and shows the home page without the pop-up
        WelcomeActivity again = Host.launch();
        MainActivity second = Host.follow(again, MainActivity.class);
        View root = second.getSupportFragmentManager().findFragmentByTag(StoryFragment.TAG).getView();
        Host.waitUntil("home sections", () -> count(root, R.id.more_story_gridview) > 0);
        // Gives the pop-up a second to appear if it were going to, before checking that it did
        // not.
        Host.runFor(1000);
        assertNull(campaign(second));
    }

    private MainActivity loginWithPhone(String phone, String password) {
        Application app = RuntimeEnvironment.getApplication();
        // Storage and audio permissions are granted up front for the download and voice paths this
        // login is used with.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        // Wifi is set explicitly so a test run after an offline step still logs in online.
        Host.network(ConnectivityManager.TYPE_WIFI);
        WelcomeActivity welcome = Host.launch();
        welcome.findViewById(R.id.phone_login_btn).performClick();
        // The form appears only after the phone-login button is clicked, so its fields are looked
        // up after the wait.
        Host.waitUntil("phone login form", () -> welcome.findViewById(R.id.user_id_edittext) != null);
        ((EditText) welcome.findViewById(R.id.user_id_edittext)).setText(phone);
        ((EditText) welcome.findViewById(R.id.password_edittext)).setText(password);
        welcome.findViewById(R.id.login_button).performClick();
        main = Host.follow(welcome, MainActivity.class);
        // Registered after login, as in loginAsGuest.
        servePlayer(app);
        return main;
    }

    /** The search screen opened from the home page's search icon, its hot words in. */
    private SearchActivity openSearch(Activity from) {
        // Followed from the given screen, which may be the home screen or a results screen after
        // back.
        SearchActivity search = Host.follow(from, SearchActivity.class);
        ViewGroup hot = search.findViewById(R.id.flowLayout_hot);
        Host.waitUntil("hot words", () -> hot.getChildCount() > 0);
        return search;
    }

    private static View result(GridView results, int position) {
        // Builds the row with no recycled view, so the row's own icon listeners are live and can
        // be clicked.
        return results.getAdapter().getView(position, null, results);
    }

    /**
     * Hot words, search history, paging, playing and downloading from keyword results for a phone
     * user.
     */
    @Test
    public void keywordSearchWithHotWordsHistoryPagingPlayAndDownload() throws Exception {
        loginWithPhone("13800000001", "story123");
        main.findViewById(R.id.iv_search_icon).performClick();
        SearchActivity search = openSearch(main);
        ViewGroup hot = search.findViewById(R.id.flowLayout_hot);
        // Eight hot words, the third of which is "Moon".
        assertEquals(8, hot.getChildCount());
        assertEquals("Moon", ((TextView) hot.getChildAt(2)).getText().toString());
        // No search has been made yet, so the history area is hidden.
        assertEquals(View.GONE, search.findViewById(R.id.flowLayout_history).getVisibility());
        hot.getChildAt(2).performClick();
        // A hot-word tap finishes the search screen as it opens the results.
        assertTrue(search.isFinishing());
        SearchSecondActivity found = Host.follow(search, SearchSecondActivity.class);
        GridView results = list(found, R.id.search_refresh_gridView);
        Host.waitUntil("results", () -> results.getAdapter().getCount() > 0);
        assertEquals("Moon", ((EditText) found.findViewById(R.id.et_search)).getText().toString());
        assertEquals(4, results.getAdapter().getCount());
        assertEquals("The Moon Rabbit", text(result(results, 0), R.id.name_textView));

        // Downloads the second result, whose id 117 is then found in the AudioDownloads database.
        result(results, 1).findViewById(R.id.icon_download).performClick();
        assertEquals(string(R.string.download_success), ShadowToast.getTextOfLatestToast());
        assertTrue(new DownloadDatabase(found, "AudioDownloads").hasVideo(117));
        Thread.sleep(450);
        results.performItemClick(null, 1, 1);
        Host.follow(found, AudioPlayerActivity.class);
        assertEquals("Goodnight, Moon Boat", playing());

        // Back from the results opens a new search screen, which is followed from the results
        // screen.
        found.findViewById(R.id.btn_back).performClick();
        search = openSearch(found);
        ViewGroup history = search.findViewById(R.id.flowLayout_history);
        assertEquals(View.VISIBLE, history.getVisibility());
        assertEquals("Moon", ((TextView) history.getChildAt(0)).getText().toString());
        SearchSecondActivity many = searchFor(search, "a");
        GridView pages = list(many, R.id.search_refresh_gridView);
        Host.waitUntil("first page", () -> pages.getAdapter().getCount() == 20);
        ((PullToRefreshGridView) many.findViewById(R.id.search_refresh_gridView)).setRefreshing();
        // The first page holds 20 and the pull adds 11, giving 31.
        Host.waitUntil("second page", () -> pages.getAdapter().getCount() == 31); // all that hold an "a"
    }

    /**
     * Voice search with nothing heard, then with a word heard, leading to results and a history
     * entry.
     */
    @Test
    public void voiceSearchFillsTheWordsItHearsAndOpensTheirResults() throws Exception {
        loginAsGuest();
        // Granted after login and before the voice screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        main.findViewById(R.id.iv_search_icon).performClick();
        SearchActivity search = openSearch(main);
        EditText input = search.findViewById(R.id.etSearch);
        // ACTION_UP at the field's full width lands on its right edge.
        input.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, input.getWidth(), 0, 0)); // the microphone icon
        VoiceSearchActivity voice = Host.follow(search, VoiceSearchActivity.class);
        View page = voice.getWindow().getDecorView();
        ListView hints = voice.findViewById(R.id.voice_notice_list);
        assertEquals(5, hints.getAdapter().getCount()); // five of the hot words as hints
        assertEquals("Little Prince", text(hints.getAdapter().getView(0, null, hints), R.id.voice_search_text));

        // With null set, the recognizer hears nothing and the screen shows the no-speech title.
        SpeechRecognizer.setHeardText(null);
        voice.findViewById(R.id.speak_icon_image).performClick();
        Host.waitUntil("no speech", () -> string(R.string.no_speak).equals(text(page, R.id.search_title_text)));
        assertEquals(string(R.string.voice_search_notice), text(page, R.id.search_notice_text));
        // The search-now button stays hidden while nothing has been heard.
        assertEquals(View.GONE, voice.findViewById(R.id.promptly_search).getVisibility());

        SpeechRecognizer.setHeardText("Rabbit");
        voice.findViewById(R.id.speak_icon_image).performClick();
        Host.waitUntil("heard words", () -> "Rabbit".equals(text(page, R.id.voice_search_content)));
        assertEquals(string(R.string.voice_search_success), text(page, R.id.search_title_text));
        voice.findViewById(R.id.promptly_search).performClick();
        SearchSecondActivity found = Host.follow(voice, SearchSecondActivity.class);
        GridView results = list(found, R.id.search_refresh_gridView);
        Host.waitUntil("results", () -> results.getAdapter().getCount() > 0);
        assertEquals("Rabbit", ((EditText) found.findViewById(R.id.et_search)).getText().toString());
        assertEquals("The Moon Rabbit", text(result(results, 0), R.id.name_textView));
        // The heard word becomes the newest entry in search history.
        assertEquals("Rabbit", new SearchHistory(found, "SearchHistory").getKeywords().get(0));
    }

    private static SearchSecondActivity searchFor(SearchActivity search, String words) {
        ((EditText) search.findViewById(R.id.etSearch)).setText(words);
        search.findViewById(R.id.tv_search).performClick();
        return Host.follow(search, SearchSecondActivity.class);
    }

    /**
     * An empty search does nothing, a search with no match shows the no-result view, and a guest
     * who taps download is sent to login.
     */
    @Test
    public void searchIgnoresAnEmptyInputShowsNoResultsAndSendsAGuestToLoginToDownload() {
        loginAsGuest();
        main.findViewById(R.id.iv_search_icon).performClick();
        SearchActivity search = openSearch(main);
        // With empty input no screen is started and the search screen stays open.
        search.findViewById(R.id.tv_search).performClick();
        assertNull(shadowOf(search).getNextStartedActivity());
        assertFalse(search.isFinishing());

        SearchSecondActivity none = searchFor(search, "spaceship");
        Host.waitUntil("no results", () -> none.findViewById(R.id.layout_noresult).getVisibility() == View.VISIBLE);

        none.findViewById(R.id.btn_back).performClick();
        // The search screen reopened from the empty results is used for the next query.
        SearchSecondActivity found = searchFor(openSearch(none), "Moon");
        GridView results = list(found, R.id.search_refresh_gridView);
        Host.waitUntil("results", () -> results.getAdapter().getCount() > 0);
        result(results, 0).findViewById(R.id.icon_download).performClick();
        // A guest's download tap starts the welcome screen with isExitToLogin set, not a download.
        Intent login = shadowOf(found).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("isExitToLogin", false));
    }

    /**
     * A premium result is refused for download, and a poem downloads once and then reports that it
     * already exists.
     */
    @Test
    public void downloadsFromResultsAndPoemsRefusePaidAndRepeatedPrograms() throws Exception {
        loginWithPhone("13800000001", "story123");
        main.findViewById(R.id.iv_search_icon).performClick();
        SearchSecondActivity found = searchFor(openSearch(main), "goose");
        GridView results = list(found, R.id.search_refresh_gridView);
        Host.waitUntil("results", () -> results.getAdapter().getCount() > 0);
        assertEquals("The Golden Goose (premium)", text(result(results, 0), R.id.name_textView));
        result(results, 0).findViewById(R.id.icon_download).performClick();
        // The pay toast is shown and id 124 is not written to the download database.
        assertEquals(string(R.string.pay_download), ShadowToast.getTextOfLatestToast());
        assertFalse(new DownloadDatabase(found, "AudioDownloads").hasVideo(124));

        PoetryActivity poetry = poetry();
        RecyclerView poemRows = poetry.findViewById(R.id.ns_poetry);
        row(poemRows, 0).findViewById(R.id.layout_download).performClick();
        assertEquals(string(R.string.download_success), ShadowToast.getTextOfLatestToast());
        // The stored file path ends in the program's name under the app's download folder.
        assertTrue(new DownloadDatabase(poetry, "AudioDownloads").getAllPrograms().get(0).getFilePath()
                .endsWith("/XiaoyuStoryApp/Download/Spring Morning.mp3"));
        // A second tap on the same poem gives the already-exists toast instead of a second entry.
        row(poemRows, 0).findViewById(R.id.layout_download).performClick();
        assertEquals(string(R.string.download_exist), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Load-more at the end of the home list asks for nothing further, and offline taps on a tile
     * and on search show the network message.
     */
    @Test
    public void homeAsksNoPagePastTheEndAndOfflineTapsShowTheNetworkMessage() throws Exception {
        View root = home();
        PullToRefreshLayout pull = root.findViewById(R.id.story_pulltorefresh);
        pull.autoLoad();
        Host.waitUntil("all more stories", () -> count(root, R.id.more_story_gridview) == 26);
        // A second load after all 26 are in leaves the count at 26.
        pull.autoLoad();
        Host.runFor(1500);
        assertEquals(26, count(root, R.id.more_story_gridview));
        assertEquals(View.GONE, ((ViewGroup) pull).getChildAt(pull.getChildCount() - 1).getVisibility()); // the progress bar

        Host.network(-1);
        tap(root, R.id.today_recommend_gridview, 0);
        assertEquals(string(R.string.network_invalid), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // ShadowToast was reset just before, so this toast comes from the search icon and not from
        // the tile tap.
        main.findViewById(R.id.iv_search_icon).performClick();
        assertEquals(string(R.string.network_invalid), ShadowToast.getTextOfLatestToast());
        // Offline, the search icon starts no screen.
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}
