/*
 * Runs end-to-end flows under Robolectric against the server on the port in stubserver.port:
 * series comments with replies, likes and deletes, voice comments, the my-messages pages, push
 * messages, sharing and reporting, comment paging, guest limits and error pages. Each test starts
 * with login, which also creates the player service and registers it for binding, keeping it in
 * service for tests that look into playback. The helpers click views and poll with Host.waitUntil
 * until the next screen or list count appears. Several tests rely on fixed server data, such as
 * series 302 holding one comment.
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
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshLayout;
import com.mimelor.xiaoyustory.activity.AudioPlayerActivity;
import com.mimelor.xiaoyustory.activity.MainActivity;
import com.mimelor.xiaoyustory.activity.MyMessageActivity;
import com.mimelor.xiaoyustory.activity.PaySeriesActivity;
import com.mimelor.xiaoyustory.activity.ReportActivity;
import com.mimelor.xiaoyustory.activity.WebActivity;
import com.mimelor.xiaoyustory.datas.ProgramList;
import com.mimelor.xiaoyustory.localdb.IndexDB;
import com.mimelor.xiaoyustory.message.MessageActivity;
import com.mimelor.xiaoyustory.push.UmengPushActivity;
import com.mimelor.xiaoyustory.service.AudioPlayerService;
import com.umeng.message.PushAgent;
import com.umeng.message.entity.UMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cn.sharesdk.onekeyshare.OnekeyShare;

@RunWith(RobolectricTestRunner.class)
public class CommentsAndMessagesTest {

    /**
     * Phone numbers used as login ids; LILY signs in through the app in most tests, while TOM only
     * acts through post.
     */
    private static final String LILY = "13800000001";
    private static final String TOM = "13900000002";
    /**
     * JSON push payload; %s takes the server port, so the page it points to comes from the same
     * server.
     */
    private static final String PUSH = "{\"type\":0,\"title\":\"Story night\",\"pushUrl\":\"http://127.0.0.1:%s/page/push/push1.html\"}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by each login call and read through reflection by the voice test to reach the story
     * player.
     */
    private AudioPlayerService service;

    /** Logs in with phone and password up to the home screen; the host serves the player service and Wi-Fi. */
    private MainActivity login(String phone, String password) {
        // Granted before launch so the phone-state, recording and storage checks pass without a
        // permission prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.network(ConnectivityManager.TYPE_WIFI);
        WelcomeActivity welcome = Host.launch();
        // A null phone takes the anonymous path and skips the form, and the password is then
        // ignored.
        if (phone == null) {
            welcome.findViewById(R.id.anonymous_login_tv).performClick();
        } else {
            welcome.findViewById(R.id.phone_login_btn).performClick();
            // The form appears only after the click is handled, so the fields are looked up after
            // this wait.
            Host.waitUntil("phone login form", () -> welcome.findViewById(R.id.login_button) != null);
            ((EditText) welcome.findViewById(R.id.user_id_edittext)).setText(phone);
            ((EditText) welcome.findViewById(R.id.password_edittext)).setText(password);
            welcome.findViewById(R.id.login_button).performClick();
        }
        MainActivity main = Host.follow(welcome, MainActivity.class);
        // The service is built directly and its binder is registered for its intent, so when the
        // app binds to AudioPlayerService it reaches this instance.
        service = Robolectric.buildService(AudioPlayerService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioPlayerService.class),
                new ComponentName(app, AudioPlayerService.class), service.onBind(new Intent()));
        return main;
    }

    /** Pulls the home page's "more stories" up once and taps the series with this id. */
    private static PaySeriesActivity openSeries(MainActivity main, int id) {
        GridView grid = main.findViewById(R.id.more_story_gridview);
        // Waits for the first page before asking for more, so autoLoad has a list to extend.
        Host.waitUntil("more stories", () -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        ((PullToRefreshLayout) main.findViewById(R.id.story_pulltorefresh)).autoLoad();
        // A count above 18 is taken as the second page having arrived, and the loop then searches
        // both pages.
        Host.waitUntil("more stories page 2", () -> grid.getAdapter().getCount() > 18);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((ProgramList) grid.getAdapter().getItem(i)).getId() == id) {
                // The item's position doubles as its id in this call.
                grid.performItemClick(null, i, i);
                return Host.follow(main, PaySeriesActivity.class);
            }
        }
        // Reached when no loaded item has the id.
        throw new AssertionError("no series " + id);
    }

    /** Opens the detail tab; the host's web engine finishes the page; returns the comments' "more" row. */
    private static TextView detailTab(PaySeriesActivity series) {
        series.findViewById(R.id.layout_detail).performClick();
        Host.waitUntil("detail page", () -> series.findViewById(R.id.detail_layout) != null);
        ViewGroup detail = series.findViewById(R.id.detail_layout);
        WebView web = (WebView) detail.getChildAt(0);
        // The page-finished callback is fired by hand with the last loaded URL, as the test web
        // view does not finish a page by itself; the next wait then expects the comments' row to
        // show.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        // The web view is the first child and the comments' more row the last; the inline comment
        // list sits at index 2, as the first test reads it.
        TextView more = (TextView) detail.getChildAt(detail.getChildCount() - 1);
        Host.waitUntil("comments of the series", () -> more.getVisibility() == View.VISIBLE);
        return more;
    }

    private static RecyclerView list(Activity activity, int id, int count) {
        // Looks the list up again on each poll, since it may not exist yet, and waits for an exact
        // count, so a pending add or delete is waited out too.
        Host.waitUntil(count + " rows", () -> {
            RecyclerView list = activity.findViewById(id);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() == count;
        });
        return activity.findViewById(id);
    }

    private static View row(RecyclerView list, int position) {
        // Scrolls first because only laid-out rows have a view holder, and the holder appears on a
        // later layout pass.
        list.scrollToPosition(position);
        Host.waitUntil("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void send(Activity activity, String text) {
        ((EditText) activity.findViewById(R.id.et_edit_message)).setText(text);
        activity.findViewById(R.id.tv_send_message).performClick();
    }

    /** Another user acts on the server (form POST to the stand-in server); returns the reply. */
    private static String post(String path, String form) throws Exception {
        // setDoOutput turns the request into a POST with the form as its body; the port is read
        // from stubserver.port, as for PUSH.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("stubserver.port") + path).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(c.getInputStream(), "UTF-8")) {
            // The \A delimiter matches only the start of input, so next returns the whole reply as
            // one token; an empty reply makes next throw.
            return in.useDelimiter("\\A").next();
        }
    }

    private MyMessageActivity myMessages(MainActivity main) {
        main.findViewById(R.id.btn_my).performClick();
        Host.waitUntil("mine page", () -> main.findViewById(R.id.iv_my_message) != null);
        main.findViewById(R.id.iv_my_message).performClick();
        return Host.follow(main, MyMessageActivity.class);
    }

    /** The shown text view with this text under root, or null. */
    private static View shown(View root, String text) {
        // Depth-first with children in order; the first shown match wins, and views hidden by any
        // ancestor are skipped since isShown checks the whole chain.
        if (root instanceof TextView && root.isShown() && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = shown(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void press(View button, int action, float y) {
        // Down and event times are 0 and x is fixed at 10; only y varies, and a negative y puts
        // the finger above the button.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, y, 0));
    }

    /** The host is the microphone: it feeds a tone and, like the device, reports each period while the button is held. */
    private void holdToRecord(View button, long millis) {
        // One-slot array so the lambda can hand the recorder it receives back to the polling loop.
        AudioRecord[] recorder = new AudioRecord[1];
        ShadowAudioRecord.setSourceProvider(r -> {
            recorder[0] = r;
            return new ShadowAudioRecord.AudioRecordSource() {
                @Override
                public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
                    for (int i = 0; i < size; i++) {
                        // A sine of amplitude 40 with a period of about 50 bytes gives the
                        // recorder non-silent input.
                        buffer[offset + i] = (byte) (40 * Math.sin(i / 8.0));
                    }
                    return size;
                }
            };
        });
        press(button, MotionEvent.ACTION_DOWN, 10);
        long start = System.currentTimeMillis();
        Host.waitUntil("held", () -> {
            if (recorder[0] != null) {
                // Calls AudioRecord's static native-callback entry with a weak reference to the
                // recorder on each poll once the recorder exists, so listeners set on it keep
                // firing while the button is held.
                ReflectionHelpers.callStaticMethod(AudioRecord.class, "postEventFromNative",
                        ClassParameter.from(Object.class, new WeakReference<>(recorder[0])), ClassParameter.from(int.class, 3),
                        ClassParameter.from(int.class, 0), ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
            }
            // Ends after millis of wall-clock time with the button still held, so the caller
            // decides between release and slide-away.
            return System.currentTimeMillis() - start > millis;
        });
    }

    /**
     * Uses series 302, which the server holds with one comment; the test removes the comment and
     * reply it adds and undoes its like, leaving that state as found.
     */
    @Test
    public void commentOnASeriesReplyLikeAndDeleteOwn() {
        PaySeriesActivity series = openSeries(login(LILY, "story123"), 302);
        TextView more = detailTab(series);
        // Child 2 of the detail layout holds the inline comment list.
        RecyclerView detailList = (RecyclerView) ((ViewGroup) series.findViewById(R.id.detail_layout)).getChildAt(2);
        assertEquals("Waiting for the next episode.", text(row(detailList, 0), R.id.tv_msg_content_type_text));
        // With this series' single comment the row reads Show fewer, unlike the 22-comment series
        // in pageThroughComments.
        assertEquals("Show fewer", more.getText().toString());
        more.performClick();
        MessageActivity screen = Host.follow(series, MessageActivity.class);
        RecyclerView list = list(screen, R.id.recycler_view, 1);
        assertEquals("Waiting for the next episode.", text(row(list, 0), R.id.tv_msg_content_type_text));
        assertEquals("All comments(1)", text(screen.getWindow().getDecorView(), R.id.tv_title));

        // A new comment goes to the top and pushes the older one to row 1.
        send(screen, "Lovely forest!");
        list(screen, R.id.recycler_view, 2);
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());
        assertEquals("Lovely forest!", text(row(list, 0), R.id.tv_msg_content_type_text));
        assertEquals("All comments(2)", text(screen.getWindow().getDecorView(), R.id.tv_title));

        // Tapping the message icon on row 1 targets that comment, so the next send becomes a reply
        // under it instead of a new row.
        row(list, 1).findViewById(R.id.iv_msg_message).performClick();
        send(screen, "Me too!");
        Host.waitUntil("the reply", () -> ((ViewGroup) row(list, 1).findViewById(R.id.comment_list_view)).getChildCount() == 1);
        ViewGroup replies = row(list, 1).findViewById(R.id.comment_list_view);
        String reply = text(replies.getChildAt(0), R.id.tv_comment);
        // Only the start and end of the line are pinned, leaving the words joining the two names
        // free.
        assertTrue(reply, reply.startsWith("Lily") && reply.endsWith("Tom: Me too!"));

        row(list, 1).findViewById(R.id.iv_msg_like).performClick();
        // Likes toggle: one tap shows 1, and a second shows an empty label rather than 0.
        Host.waitUntil("liked", () -> "1".equals(text(row(list, 1), R.id.tv_msg_like)));
        row(list, 1).findViewById(R.id.iv_msg_like).performClick();
        Host.waitUntil("unliked", () -> "".equals(text(row(list, 1), R.id.tv_msg_like)));

        replies.getChildAt(0).findViewById(R.id.tv_comment).performClick();
        // Tapping the reply opens a dialog whose delete entry removes it.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_delete).performClick();
        // With its only reply gone, the reply list under row 1 is hidden.
        Host.waitUntil("reply deleted", () -> !row(list, 1).findViewById(R.id.comment_list_view).isShown());
        // Deleting the comment added above brings the count back to one.
        row(list, 0).findViewById(R.id.tv_delete_message).performClick();
        list(screen, R.id.recycler_view, 1);
        assertEquals("Deleted", ShadowToast.getTextOfLatestToast());
        assertEquals("All comments(1)", text(screen.getWindow().getDecorView(), R.id.tv_title));
    }

    @Test
    public void voiceCommentIsRecordedEncodedPostedAndPlayingOnePausesTheStory() {
        MainActivity main = login(LILY, "story123");
        GridView today = main.findViewById(R.id.today_recommend_gridview);
        Host.waitUntil("today's picks", () -> today.getAdapter() != null && today.getAdapter().getCount() > 0);
        // Opens the first of today's picks, which leads to the player.
        today.performItemClick(null, 0, 0);
        AudioPlayerActivity player = Host.follow(main, AudioPlayerActivity.class);
        SeekBar progress = player.findViewById(R.id.sb_play_progress);
        // Progress above 0 shows that playback began before the comments open.
        Host.waitUntil("the story playing", () -> progress.getProgress() > 0);
        // The service's private mediaPlayer field is read to check the story's state directly.
        MediaPlayer story = ReflectionHelpers.getField(service, "mediaPlayer");
        player.findViewById(R.id.tv_message).performClick();
        MessageActivity screen = Host.follow(player, MessageActivity.class);
        // This story's comment list starts with 3 rows.
        RecyclerView list = list(screen, R.id.recycler_view, 3);

        row(list, 0).findViewById(R.id.view_msg_content_type_audio).performClick();
        Host.waitUntil("the story paused", () -> !story.isPlaying());
        // Playing a voice comment pauses the story and starts the horn animation on its row.
        assertTrue(((AnimationDrawable) row(list, 0).findViewById(R.id.iv_sound_horn).getBackground()).isRunning());

        screen.findViewById(R.id.iv_record).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View button = popup.getContentView().findViewById(R.id.btn_record);
        // Held for 2.5 seconds of wall time before release.
        holdToRecord(button, 2500);
        press(button, MotionEvent.ACTION_UP, 10);
        assertEquals("Sending…", ShadowToast.getTextOfLatestToast());
        // The release closes the record popup at once and shows Sending… before the upload
        // finishes.
        assertFalse(popup.isShowing());
        list(screen, R.id.recycler_view, 4);
        assertEquals("Sent", ShadowToast.getTextOfLatestToast());
        assertEquals("Lily", text(row(list, 0), R.id.tv_msg_user_name));
        // The duration label is seconds plus a quote mark; 2 to 5 allows for the gap between wall
        // time and recorded time.
        assertTrue(text(row(list, 0), R.id.tv_audio_duration).matches("[2-5]\""));
        // Deleting the new comment leaves the list at its starting 3 rows.
        row(list, 0).findViewById(R.id.tv_delete_message).performClick();
        list(screen, R.id.recycler_view, 3);
    }

    @Test
    public void myMessagesListRepliesAndLikesThenNotifications() {
        MyMessageActivity messages = myMessages(login(LILY, "story123"));
        // This user's dynamics list holds one reply and one like.
        RecyclerView dynamics = list(messages, R.id.ns_comment, 2);
        assertTrue(text(row(dynamics, 0), R.id.tv_reply_content).endsWith("Now I am hungry."));
        // The like row is the liker's name followed by the like_your_comment string.
        assertEquals("Tom " + app.getString(R.string.like_your_comment), text(row(dynamics, 1), R.id.tv_reply_content));
        // Tapping the reply opens the thread it belongs to, with its root comment first.
        row(dynamics, 0).performClick();
        MessageActivity thread = Host.follow(messages, MessageActivity.class);
        RecyclerView list = thread.findViewById(R.id.recycler_view);
        Host.waitUntil("the commented thread", () -> list.getAdapter().getItemCount() > 0);
        assertEquals("The cakes sound so tasty.", text(row(list, 0), R.id.tv_msg_content_type_text));

        // Switching to notifications loads a second list in the same screen.
        messages.findViewById(R.id.ll_message_notification).performClick();
        RecyclerView notices = list(messages, R.id.ns_notification, 3);
        assertEquals("Five new bedtime stories are here.", text(row(notices, 0), R.id.tv_notification_content));
        // A notification opens its page in WebActivity, whose title is then checked.
        row(notices, 0).performClick();
        WebActivity page = Host.follow(messages, WebActivity.class);
        assertEquals("New this week", text(page.getWindow().getDecorView(), R.id.web_title_tv));
    }

    @Test
    public void pushShowsTheNewMessageDotAndItsClickOpensThePage() {
        MainActivity main = login(LILY, "story123");
        main.findViewById(R.id.btn_my).performClick();
        Host.waitUntil("mine page", () -> main.findViewById(R.id.iv_new_message) != null);
        // The dot starts hidden for this user.
        assertFalse(main.findViewById(R.id.iv_new_message).isShown());
        UMessage message = new UMessage();
        // The payload goes in the pushInfoKey extra, with the server port filled in.
        message.extra.put("pushInfoKey", String.format(PUSH, System.getProperty("stubserver.port")));
        PushAgent.getInstance(app).deliver(message);
        // Arrival alone is enough to show the dot.
        Host.waitUntil("the new-message dot", () -> main.findViewById(R.id.iv_new_message).isShown());

        PushAgent.getInstance(app).click(message);
        WebActivity page = Host.follow(main, WebActivity.class);
        assertEquals("Story night", text(page.getWindow().getDecorView(), R.id.web_title_tv));
        // Opening the pushed page also clears the dot on the main screen.
        Host.waitUntil("the dot cleared", () -> !main.findViewById(R.id.iv_new_message).isShown());
    }

    @Test
    public void vendorChannelPushRelaunchesTheAppAndOpensThePage() {
        login(LILY, "story123");
        // The body wraps the same payload under extra.pushInfoKey, in the shape this push activity
        // reads.
        Intent intent = new Intent(app, UmengPushActivity.class).putExtra("body",
                "{\"extra\":{\"pushInfoKey\":" + String.format(PUSH, System.getProperty("stubserver.port")) + "}}");
        UmengPushActivity push = Robolectric.buildActivity(UmengPushActivity.class, intent).setup().get();
        // The push screen starts the welcome screen and finishes itself, and the normal start then
        // goes on through the main screen to the page.
        WelcomeActivity welcome = Host.follow(push, WelcomeActivity.class);
        assertTrue(push.isFinishing());
        MainActivity main = Host.follow(welcome, MainActivity.class);
        WebActivity page = Host.follow(main, WebActivity.class);
        assertEquals("Story night", text(page.getWindow().getDecorView(), R.id.web_title_tv));
    }

    @Test
    public void shareASeriesEndsInTheErrorPathAndItsReportReachesTheServer() {
        PaySeriesActivity series = openSeries(login(LILY, "story123"), 302);
        series.findViewById(R.id.iv_share).performClick();
        Host.waitUntil("the share panel", () -> OnekeyShare.shown != null);
        // Choosing the Wechat platform clears the shown panel, which the test takes as the end of
        // the share.
        OnekeyShare.shown.share("Wechat");
        assertNull(OnekeyShare.shown);

        series.findViewById(R.id.iv_share).performClick();
        Host.waitUntil("the share panel again", () -> OnekeyShare.shown != null);
        // The report entry is a custom logo labelled with report_title, and tapping it starts
        // ReportActivity.
        OnekeyShare.shown.clickCustomerLogo(app.getString(R.string.report_title));
        ReportActivity report = Host.follow(series, ReportActivity.class);
        // Submitting with nothing entered is refused with a toast.
        report.findViewById(R.id.btn_report).performClick();
        assertEquals("Please enter some content", ShadowToast.getTextOfLatestToast());
        ListView reasons = report.findViewById(R.id.lv_reason);
        // The reasons load into the list later, so the first row is checked only once it exists.
        Host.waitUntil("reasons", () -> reasons.getChildCount() > 0);
        ((CheckBox) reasons.getChildAt(0).findViewById(R.id.check_box)).setChecked(true);
        ((EditText) report.findViewById(R.id.et_report)).setText("The second episode stops early.");
        report.findViewById(R.id.btn_report).performClick();
        // A valid report finishes the screen, and then the thanks toast is shown.
        Host.waitUntil("the report sent", report::isFinishing);
        assertEquals("Thank you for your feedback", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyTextAndShortOrCancelledRecordingsAreNotSent() {
        MyMessageActivity messages = myMessages(login(LILY, "story123"));
        row(list(messages, R.id.ns_comment, 2), 0).performClick();
        MessageActivity thread = Host.follow(messages, MessageActivity.class);
        RecyclerView list = thread.findViewById(R.id.recycler_view);
        Host.waitUntil("the thread", () -> list.getAdapter().getItemCount() > 0);
        int rows = list.getAdapter().getItemCount();
        // Text of only spaces counts as empty.
        send(thread, "   ");
        assertEquals("The comment is empty", ShadowToast.getTextOfLatestToast());

        thread.findViewById(R.id.iv_record).performClick();
        View button = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.btn_record);
        // 400 ms is rejected as too short, while the 2.5 s recording in the voice test was sent.
        holdToRecord(button, 400);
        press(button, MotionEvent.ACTION_UP, 10);
        assertEquals("Recording too short", ShadowToast.getTextOfLatestToast());
        holdToRecord(button, 1500);
        // Sliding 200 px above the button cancels before release, and the toast shows on the move
        // itself.
        press(button, MotionEvent.ACTION_MOVE, -200);
        assertEquals("Recording cancelled", ShadowToast.getTextOfLatestToast());
        // The release after cancelling sends nothing, so the row count is unchanged.
        press(button, MotionEvent.ACTION_UP, -200);
        assertEquals(rows, list.getAdapter().getItemCount());
    }

    @Test
    public void commentListPagesTwentyAtATime() throws Exception {
        List<String> added = new ArrayList<>();
        for (int i = 1; i <= 22; i++) {
            // Each POST adds one comment as TOM to series 301, and the rootCommentId in the reply
            // is kept for cleanup.
            Matcher id = Pattern.compile("\"rootCommentId\":\"(\\w+)\"").matcher(post("/epg/addComment", "comment_userid=" + TOM
                    + "&postId=301&postType=1&contentType=0&content=" + URLEncoder.encode("Comment " + i, "UTF-8")));
            assertTrue(id.find());
            added.add(id.group(1));
        }
        // Deleting in finally removes the 22 comments even when a check fails, keeping series 301
        // as it was.
        try {
            pageThroughComments();
        } finally {
            for (String id : added) {
                post("/epg/deleteComment", "root_comment_id=" + id);
            }
        }
    }

    private void pageThroughComments() {
        PaySeriesActivity series = openSeries(login(LILY, "story123"), 301);
        TextView more = detailTab(series);
        // With more comments than fit inline, the row reads More comments.
        assertEquals("More comments", more.getText().toString());
        more.performClick();
        MessageActivity screen = Host.follow(series, MessageActivity.class);
        // The first page holds 20 of the 22, newest first, so Comment 22 is on top.
        RecyclerView list = list(screen, R.id.recycler_view, 20);
        assertEquals("All comments(22)", text(screen.getWindow().getDecorView(), R.id.tv_title));
        assertEquals("Comment 22", text(row(list, 0), R.id.tv_msg_content_type_text));
        PullToRefreshLayout pull = screen.findViewById(R.id.rl_recycle_layout);
        // Loading more brings the other 2, ending with Comment 1 in row 21.
        pull.autoLoad();
        list(screen, R.id.recycler_view, 22);
        assertEquals("Comment 1", text(row(list, 21), R.id.tv_msg_content_type_text));
        pull.autoLoad();
        // A third load finds nothing; the wait is for the layout's last child to be hidden, and
        // the count stays 22.
        Host.waitUntil("no more to load", () -> !pull.getChildAt(pull.getChildCount() - 1).isShown());
        assertEquals(22, list.getAdapter().getItemCount());
    }

    @Test
    public void guestIsAskedToLogInToCommentOrReadMessages() {
        // A null phone logs in as a guest.
        MainActivity main = login(null, null);
        main.findViewById(R.id.btn_my).performClick();
        Host.waitUntil("mine page", () -> main.findViewById(R.id.iv_my_message) != null);
        main.findViewById(R.id.iv_my_message).performClick();
        assertEquals("Please log in to see messages", ShadowToast.getTextOfLatestToast());
        // No screen is started for a guest.
        assertNull(shadowOf(main).peekNextStartedActivity());

        // Returns to the story tab so openSeries finds its grid.
        main.findViewById(R.id.btn_Story).performClick();
        PaySeriesActivity series = openSeries(main, 302);
        detailTab(series).performClick();
        MessageActivity screen = Host.follow(series, MessageActivity.class);
        list(screen, R.id.recycler_view, 1);
        send(screen, "Hello");
        assertEquals("Please log in to comment", ShadowToast.getTextOfLatestToast());
        // Sending as a guest leads to the welcome screen with isExitToLogin set.
        assertTrue(Host.follow(screen, WelcomeActivity.class).getIntent().getBooleanExtra("isExitToLogin", false));
    }

    @Test
    public void myMessagesShowTheEmptyPageAndErrorPagesThatReload() {
        // A user with no comments, so a successful load shows the empty page.
        MainActivity main = login("13700000008", "change789");
        // Service URLs are read from IndexDB, so changing them redirects the two message lists.
        IndexDB db = new IndexDB(app);
        String dynamics = db.getValue("mineDynamicUrl");
        db.save("mineDynamicUrl", "http://127.0.0.1:9/epg/mineDynamic"); // the server out of reach
        db.save("getUMengPushMesUrl", "http://127.0.0.1:9/epg/pushHistory");
        MyMessageActivity messages = myMessages(main);
        View content = messages.findViewById(R.id.fl_message_content);
        Host.waitUntil("the error page", () -> shown(content, "Loading failed, tap to retry") != null);
        // The dynamics URL is restored before the retry tap, so the retry reaches the server and
        // shows the empty page.
        db.save("mineDynamicUrl", dynamics);
        ((View) shown(content, "Loading failed, tap to retry").getParent()).performClick();
        Host.waitUntil("the empty page", () -> shown(content, "No comments yet") != null);

        messages.findViewById(R.id.ll_message_notification).performClick();
        // The notifications URL is still unreachable, so that tab shows its error page.
        Host.waitUntil("the notifications' error page", () -> shown(content, "Loading failed, tap to retry") != null);
    }
}
