/*
 * Drives the detail screen end to end under Robolectric. Each test reaches the screen as a user
 * does, by opening the main activity and tapping a home-tab row, then plays, downloads, comments,
 * favourites or shares against the server. Helpers sign in by posting the login form and saving
 * the redirect's token, and they idle the main looper so posted work runs before asserts. They
 * also read private fields by reflection to hand in a stream lookup's answer. Settings, the
 * download task list and the sent-WeChat list outlive a test, so tests restore or clear what they
 * change, or they measure from a recorded start.
 */
package com.lorririo.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririo.api.ApiUrls;
import com.lorririo.application.App;
import com.lorririo.common.HttpUtils;
import com.lorririo.common.YoukuVideoFetcher;
import com.lorririo.http.HttpService;
import com.lorririo.lolvideostation.ActivityDetail;
import com.lorririo.lolvideostation.ActivityMain;
import com.lorririo.lolvideostation.ActivityPlayer;
import com.lorririo.lolvideostation.ActivityPlayerWeb;
import com.lorririo.lolvideostation.ActivityWebView;
import com.lorririo.lolvideostation.R;
import com.lorririo.lolvideostation.wxapi.WXEntryActivity;
import com.lorririo.model.CacheManager;
import com.lorririo.model.Comment;
import com.lorririo.model.DownloadTask;
import com.lorririo.model.JsonUtils;
import com.lorririo.model.UserInfo;
import com.lorririo.model.VideoItem;
import com.lorririo.testing.StandIn;
import com.lorririo.videostationlib.PlayerInfo;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

/** Issue 5, jobs 1-5: the video detail screen reached from a home-tab row. */
@RunWith(RobolectricTestRunner.class)
public class DetailTest {
    @Rule
    public StandIn standIn = new StandIn();

    /** Launcher, home tab, then a tap on the row of the video titled so; returns the intent it starts. */
    static Intent detailIntent(String title) {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView[] list = new ListView[1];
        // The one-element array lets the lambda assign the list, since captured locals must be
        // effectively final; the wait lasts until the list exists and holds more than two items.
        StandIn.waitFor(() -> (list[0] = (ListView) main.findViewById(R.id.ptr_listview)) != null && list[0].getAdapter().getCount() > 2);
        // Row 0 is skipped, and the loop exits only through the return once the title is found.
        for (int pos = 1; ; pos++) {
            StandIn.waitFor(() -> list[0].getAdapter().getCount() > 2);
            Object item = list[0].getAdapter().getItem(pos);
            if (item instanceof VideoItem && ((VideoItem) item).getTitle().equals(title)) {
                list[0].performItemClick(null, pos, 0);
                // The intent is returned rather than launched, so callers can change settings
                // before building the detail activity from it.
                return shadowOf(main).getNextStartedActivity();
            } else if (!(item instanceof VideoItem)) {
                int count = list[0].getAdapter().getCount();
                list[0].performItemClick(null, pos, 0);
                StandIn.waitFor(() -> list[0].getAdapter().getCount() > count);
                pos--;
            }
        }
    }

    static ActivityController<ActivityDetail> openFromHome(String title) {
        return Robolectric.buildActivity(ActivityDetail.class, detailIntent(title)).setup();
    }

    /** Signs in on the stand-in's form and saves the token the way the login page does. */
    static void signIn() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ApiUrls.getLoginUrl()).openConnection();
        // Redirects are not followed, so the Location header, whose query carries access_token and
        // expires_in, can be read.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        // setDoOutput makes the request a POST with this form body; user 10001 is the id later
        // tests look up.
        c.getOutputStream().write("name=10001&password=123456".getBytes());
        Uri done = Uri.parse(c.getHeaderField("Location"));
        App.getInstance().saveLoginState(new UserInfo(done.getQueryParameter("access_token"),
                done.getQueryParameter("expires_in"), System.currentTimeMillis()));
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
        // Clicks often post work; idling the main looper runs it before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Object field(Object o, String name) throws Exception {
        // getDeclaredField searches only the object's own class, not its superclasses;
        // setAccessible allows reading private fields.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static String toast() {
        // String.valueOf turns a missing toast into "null", so equals on the result never throws.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void detailShowsTheVideoAndPagesItsCommentsRetryingAFailedPage() {
        // The intent is taken while the server address is still good, because the home list needs
        // the server.
        Intent intent = detailIntent("春季赛决赛 星辰 vs 雷霆 第三局");
        String address = App.getSettings().getServerAddress();
        // A local address expected to refuse connections makes the detail's first requests fail,
        // which must bring up the retry view.
        App.getSettings().setServerAddress("http://127.0.0.1:1");
        ActivityDetail d = Robolectric.buildActivity(ActivityDetail.class, intent).setup().get();
        StandIn.waitFor(() -> d.findViewById(R.id.loading_retry).getVisibility() == View.VISIBLE);
        // Restored before the retry tap, so the retried comment page loads.
        App.getSettings().setServerAddress(address);
        // These are asserted after the failed request, so they must come from what the home row
        // put in the intent.
        assertEquals("春季赛决赛 星辰 vs 雷霆 第三局", text(d, R.id.title));
        assertTrue(text(d, R.id.published).endsWith("2024-03-16"));
        assertTrue(text(d, R.id.duration).endsWith("38:54"));
        assertTrue(text(d, R.id.view_count).endsWith("105250"));
        assertTrue(text(d, R.id.coment_count).endsWith("22"));
        assertEquals(View.VISIBLE, d.findViewById(R.id.hotvideo).getVisibility());
        ListView comments = (ListView) d.findViewById(R.id.comment_list);
        // The adapter always holds two rows beyond the comments. Tapping position 1 retries and
        // gives 20 + 2, a first page of 20; tapping position 21 then loads the next page and makes
        // 22 comments, matching the count shown.
        comments.performItemClick(null, 1, 0);
        StandIn.waitFor(() -> comments.getAdapter().getCount() == 20 + 2);
        comments.performItemClick(null, 21, 0);
        StandIn.waitFor(() -> comments.getAdapter().getCount() == 22 + 2);
        assertEquals(View.GONE, d.findViewById(R.id.comment_notyet).getVisibility());
    }

    @Test
    public void commentWhileSignedOutOpensLoginAndIsSentOnReturn() throws Exception {
        ActivityController<ActivityDetail> c = openFromHome("高手课堂：补刀练习方法");
        ActivityDetail d = c.get();
        ((EditText) d.findViewById(R.id.comment_edit)).setText("补刀 & 对线 100% 有用");
        click(d, R.id.comment_send);
        // While signed out, sending opens the login page instead of posting.
        Intent login = shadowOf(d).getNextStartedActivity();
        assertEquals(ActivityWebView.class.getName(), login.getComponent().getClassName());
        ActivityWebView page = Robolectric.buildActivity(ActivityWebView.class, login).setup().get();
        assertEquals(ApiUrls.getLoginUrl(), shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
        // Stopping and then restarting mimics leaving for the login page and coming back, which is
        // when the pending comment is sent.
        c.pause().stop();
        signIn();
        c.restart().resume();
        StandIn.waitFor(() -> toast().equals(d.getString(R.string.comment_success)));
        assertEquals("", ((EditText) d.findViewById(R.id.comment_edit)).getText().toString());
        // A fresh activity from the same intent refetches comments, so the comment must have been
        // stored on the server, not just shown locally.
        ActivityDetail again = Robolectric.buildActivity(ActivityDetail.class, d.getIntent()).setup().get();
        ListView comments = (ListView) again.findViewById(R.id.comment_list);
        // 1 + 2 is the single new comment plus the two extra rows; the comment sits at position 1.
        StandIn.waitFor(() -> comments.getAdapter().getCount() == 1 + 2);
        assertEquals("补刀 & 对线 100% 有用", ((Comment) comments.getAdapter().getItem(1)).getContent());
    }

    @Test
    public void replyToATappedCommentQuotesItAndSendsItsId() throws Exception {
        signIn();
        ActivityDetail d = openFromHome("阿星解说：中单对线的五个细节").get();
        ListView comments = (ListView) d.findViewById(R.id.comment_list);
        StandIn.waitFor(() -> comments.getAdapter().getCount() > 2);
        // The expected quote is built from the comments API's first comment on page 1, independent
        // of how the screen renders it.
        JSONObject first = new JSONObject(HttpUtils.get(String.format(ApiUrls.getVideoCommentsUrl(), "v1016", 1)))
                .getJSONArray("comments").getJSONObject(0);
        comments.performItemClick(null, 1, 0);
        EditText edit = (EditText) d.findViewById(R.id.comment_edit);
        // A reply prefills the box with //@, the author's name, a colon, then the quoted content.
        String quote = "//@" + first.getJSONObject("user").getString("name") + ":" + first.getString("content");
        assertEquals(quote, edit.getText().toString());
        edit.getText().insert(0, "同意");
        click(d, R.id.comment_send);
        StandIn.waitFor(() -> toast().equals(d.getString(R.string.comment_success)));
        // The newest comment of user 10001 comes first.
        JSONObject mine = new JSONObject(HttpUtils.get(ApiUrls.getUserCommentsUrl() + "?user_id=10001&page=1"))
                .getJSONArray("comments").getJSONObject(0);
        assertEquals("同意" + quote, mine.getString("content"));
        // The reply carries the tapped comment's id as its source_comment.
        assertEquals(first.getString("id"), mine.getJSONObject("source_comment").getString("id"));
    }

    @Test
    public void favouriteWhenSignedInIsKeptAndShown() throws Exception {
        ActivityController<ActivityDetail> c = openFromHome("高手课堂：补刀练习方法");
        ActivityDetail d = c.get();
        click(d, R.id.collect);
        assertEquals(ActivityWebView.class.getName(), shadowOf(d).getNextStartedActivity().getComponent().getClassName());
        c.pause().stop();
        signIn();
        c.restart().resume();
        // The favourite that was pending while signed out is sent on return.
        StandIn.waitFor(() -> toast().equals(d.getString(R.string.favorite_success)));
        String token = App.getInstance().getLoginInfo().getToken();
        // The favourite list, fetched with the saved token, must contain this video's id.
        assertTrue(HttpUtils.get(String.format(ApiUrls.getFavoriteListUrl(), token, 1)).contains("\"v1026\""));
    }

    /** A stream list of the shape the stream lookup answers: two segments per stream type, served by the stand-in. */
    static String streams() {
        // Three stream types, each with two segments of 61999 ms and 262144 bytes, whose cdn_url
        // is the base URL's /media/<type>_<i>.mp4.
        StringBuilder sb = new StringBuilder("{\"data\":{\"stream\":[");
        for (String type : new String[] {"mp4sd", "mp4hd", "mp4hd2v2"}) {
            sb.append(type.equals("mp4sd") ? "" : ",").append("{\"stream_type\":\"").append(type).append("\",\"segs\":[");
            for (int i = 0; i < 2; i++) {
                // 61999 ms turns up as 61 seconds in the play list (checked in the play test), so
                // the conversion truncates rather than rounds.
                sb.append(i == 0 ? "" : ",").append("{\"total_milliseconds_video\":61999,\"size\":262144,\"cdn_url\":\"")
                        .append(ApiUrls.getBaseUrl()).append("/media/").append(type).append("_").append(i).append(".mp4\"}");
            }
            sb.append("]}");
        }
        return sb.append("]}}").toString();
    }

    /** Plays the stream page's part: the fetcher's callback gets what parseStreams reads for the type it was started with. */
    static void streamFound(ActivityDetail d) throws Exception {
        // Reads ActivityDetail's private videoFetcher and its streamType and listener by name, so
        // renaming those fields breaks these tests.
        Object fetcher = field(d, "videoFetcher");
        JsonUtils.StreamType type = (JsonUtils.StreamType) field(fetcher, "streamType");
        ((YoukuVideoFetcher.FetchListener) field(fetcher, "listener")).onSuccess(JsonUtils.parseStreams(streams(), type));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void chooseFormat(int button) {
        // The format dialog is the latest dialog; each button picks a stream type and definition.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void playStartsThePlayerWithTheChosenStreamsSegments() throws Exception {
        ActivityDetail d = openFromHome("周末开黑：极限一换五").get();
        click(d, R.id.play);
        chooseFormat(R.id.btn_hd);
        streamFound(d);
        Intent player = shadowOf(d).getNextStartedActivity();
        assertEquals(ActivityPlayer.class.getName(), player.getComponent().getClassName());
        PlayerInfo info = (PlayerInfo) player.getSerializableExtra("player_info");
        // hd gives definition 1 and the mp4hd segments; normal below gives 3 and mp4sd, and hd2 in
        // the download test gives 2 and mp4hd2v2.
        assertEquals(1, info.getDefinition());
        assertEquals("v1025", info.getVid());
        assertEquals(2, info.getPlayList().size());
        assertEquals(ApiUrls.getBaseUrl() + "/media/mp4hd_1.mp4", info.getPlayList().get(1).url);
        assertEquals(61, info.getPlayList().get(1).seconds);

        click(d, R.id.play);
        chooseFormat(R.id.btn_normal);
        streamFound(d);
        info = (PlayerInfo) shadowOf(d).getNextStartedActivity().getSerializableExtra("player_info");
        assertEquals(3, info.getDefinition());
        assertEquals(ApiUrls.getBaseUrl() + "/media/mp4sd_0.mp4", info.getPlayList().get(0).url);
    }

    @Test
    public void playFallsBackToTheWebPlayerWhenNoStreamIsFound() {
        ActivityDetail d = openFromHome("周末开黑：极限一换五").get();
        click(d, R.id.play);
        chooseFormat(R.id.btn_hd2);
        // No stream is handed in here; advancing the main looper 16 s lets the screen give up on
        // the lookup and open the web player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        Intent web = shadowOf(d).getNextStartedActivity();
        assertEquals(ActivityPlayerWeb.class.getName(), web.getComponent().getClassName());
        ActivityPlayerWeb page = Robolectric.buildActivity(ActivityPlayerWeb.class, web).setup().get();
        // The web player's address is built from the vid.
        assertEquals("https://m.youku.com/video/id_v1025.html",
                shadowOf((WebView) page.findViewById(R.id.player_web_view)).getLastLoadedUrl());
    }

    @Test
    public void downloadQueuesTheChosenStreamsPartsOnce() throws Exception {
        // Mobile downloads are allowed and storage is mounted up front, so neither warning blocks
        // the download.
        App.getSettings().setEnable2g3g(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // An earlier v1021 task would make the first tap answer with video_down_yet.
        if (CacheManager.getInstance().hasTask("v1021")) { // the task list lives on between tests
            CacheManager.getInstance().removeTask(CacheManager.getInstance().getTask("v1021"));
        }
        ActivityDetail d = openFromHome("小北说游戏：辅助视野布置技巧").get();
        click(d, R.id.down);
        chooseFormat(R.id.btn_hd2);
        streamFound(d);
        assertEquals(d.getString(R.string.video_down_add), toast());
        DownloadTask task = CacheManager.getInstance().getTask("v1021");
        assertEquals(2, task.getDefinition());
        assertEquals(2, task.getPartCount());
        assertEquals(ApiUrls.getBaseUrl() + "/media/mp4hd2v2_1.mp4", task.getItems().getItems().get(1).getDownUrl());
        // Local files go into a folder per video, named vid_index.
        assertTrue(task.getItems().getItems().get(1).getUrl().endsWith("v1021/v1021_1.mp4"));
        Intent service;
        // Other services may start first; the loop discards them until the HttpService intent.
        do {
            service = shadowOf(App.getInstance()).getNextStartedService();
        } while (!service.getComponent().getClassName().equals(HttpService.class.getName()));
        assertEquals(1, service.getIntExtra("type", -1));
        assertEquals("v1021", service.getStringExtra("video_id"));

        click(d, R.id.down);
        chooseFormat(R.id.btn_hd);
        // A second download of the same video, even in another format, is refused with
        // video_down_yet.
        assertEquals(d.getString(R.string.video_down_yet), toast());
    }

    @Test
    public void downloadOnAMobileNetworkWarnsUntilAllowed() {
        ActivityDetail d = openFromHome("小北说游戏：新版本装备改动一览").get();
        // With storage not yet marked mounted, the first tap only toasts video_not_storage.
        click(d, R.id.down);
        assertEquals(d.getString(R.string.video_not_storage), toast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        click(d, R.id.down);
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        // Declining leaves mobile downloads off and opens no format dialog, so the latest dialog
        // is still the warning.
        warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(App.getSettings().isEnable2g3g());
        assertSame(warning, ShadowDialog.getLatestDialog());
        click(d, R.id.down);
        // Accepting turns the setting on and moves on to the format dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(App.getSettings().isEnable2g3g());
        chooseFormat(R.id.btn_normal);
        // With no stream handed in, 16 s later the lookup is reported failed and no task exists
        // for v1020.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
        assertEquals(d.getString(R.string.network_result_fail), toast());
        assertNull(CacheManager.getInstance().getTask("v1020"));
    }

    @Test
    public void shareSendsTheVideoToWeChatAndAnOpenedMessageShowsItsDetail() {
        ActivityDetail d = openFromHome("周末开黑：五排娱乐局爆笑瞬间").get();
        // SENT keeps growing across tests, so only entries from this index on belong to this test.
        int sent = WXAPIFactory.SENT.size();
        click(d, R.id.share);
        ListView targets = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.content_list);
        // Row 1 sends to a chat (scene 0), row 2 to moments (scene 1); row 3 sends nothing to
        // WeChat, as the count check shows.
        targets.performItemClick(null, 1, 0);
        SendMessageToWX.Req chat = (SendMessageToWX.Req) WXAPIFactory.SENT.get(sent);
        assertEquals(0, chat.scene);
        assertEquals("周末开黑：五排娱乐局爆笑瞬间", chat.message.title);
        assertNotNull(chat.message.thumbImage);

        click(d, R.id.share);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.content_list)).performItemClick(null, 2, 0);
        SendMessageToWX.Req moments = (SendMessageToWX.Req) WXAPIFactory.SENT.get(sent + 1);
        assertEquals(1, moments.scene);
        // Moments gets a web page object, while the chat message carries a WXAppExtendObject whose
        // extInfo is reused below.
        assertTrue(moments.message.mediaObject instanceof WXWebpageObject);
        click(d, R.id.share);
        ((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.content_list)).performItemClick(null, 3, 0);
        assertEquals(sent + 2, WXAPIFactory.SENT.size());

        // Passing back that extInfo mimics WeChat opening the app from the chat message.
        Intent fromWeChat = new Intent(App.getInstance(), WXEntryActivity.class)
                .putExtra(WXAPIFactory.EXTRA_EXT_INFO, ((WXAppExtendObject) chat.message.mediaObject).extInfo);
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, fromWeChat).setup().get();
        ActivityDetail shown = Robolectric.buildActivity(ActivityDetail.class, shadowOf(entry).getNextStartedActivity()).setup().get();
        assertEquals("周末开黑：五排娱乐局爆笑瞬间", text(shown, R.id.title));
        assertTrue(text(shown, R.id.published).endsWith("2024-03-25"));
        // Reached from WeChat rather than from a home row, the hotvideo section stays hidden.
        assertEquals(View.GONE, shown.findViewById(R.id.hotvideo).getVisibility());
        // The entry activity finishes itself after forwarding to the detail screen.
        assertTrue(entry.isFinishing());
    }
}
