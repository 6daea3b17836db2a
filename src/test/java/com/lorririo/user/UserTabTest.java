/*
 * Tests the user tab of ActivityMain: the logged-out and logged-in panels, sign-in through
 * ActivityWebView, the saved profile, logout, the forum page and the rating link. postSignInForm
 * posts the login form straight to the server without following redirects and returns the Location
 * of a 302, the callback URL the web view has to catch. signIn saves that token and expiry the way
 * the sign-in page does. openUserTab keeps its ActivityController in the static main, so tests can
 * drive the lifecycle and the other user tests can reach the same activity.
 */
package com.lorririo.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.lorririo.application.App;
import com.lorririo.config.ApiUrls;
import com.lorririo.glide.GlideImageView;
import com.lorririo.lolvideostation.ActivityMain;
import com.lorririo.lolvideostation.ActivityWebView;
import com.lorririo.lolvideostation.R;
import com.lorririo.model.ContentRepository;
import com.lorririo.model.UserInfo;
import com.lorririo.testing.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/** Issue 8: the user tab of the main screen: login state and profile, sign-in, logout, forum, rating. */
@RunWith(RobolectricTestRunner.class)
public class UserTabTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Profile JSON saved as the login user info. Tests read back its name and subscribe_count of
     * 3, and its empty description makes the tab show the default description.
     */
    static final String PROFILE = "{\"id\":\"7\",\"name\":\"saved name\",\"gender\":\"m\",\"description\":\"\","
            + "\"link\":\"\",\"avatar\":\"\",\"avatar_large\":\"\",\"videos_count\":0,\"playlists_count\":0,"
            + "\"favorites_count\":0,\"followers_count\":0,\"following_count\":0,\"statuses_count\":0,"
            + "\"subscribe_count\":3,\"vv_count\":0,\"regist_time\":\"\"}";

    /**
     * Static and overwritten by every openUserTab call, so it always refers to the most recently
     * opened main screen.
     */
    static ActivityController<ActivityMain> main;

    /** Starts the launcher activity and taps the user tab. */
    static ActivityMain openUserTab() {
        main = Robolectric.buildActivity(ActivityMain.class).setup();
        main.get().findViewById(R.id.tab_user).performClick();
        // idle runs what the click posted, so the tab's views are set before the activity is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return main.get();
    }

    /** Plays the browser: posts the sign-in form and returns where the page is sent (null: no redirect). */
    static String postSignInForm(String name, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(ApiUrls.getLoginUrl()).openConnection();
        // Redirects are not followed, so the 302 and its Location, which carries the token, can be
        // read.
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // Only the name is URL-encoded; the password is written as it stands, so it must not
            // contain characters that have a meaning in a form body.
            out.write(("name=" + URLEncoder.encode(name, "UTF-8") + "&password=" + password).getBytes("UTF-8"));
        }
        // Any status other than 302 gives null.
        String location = c.getResponseCode() == 302 ? c.getHeaderField("Location") : null;
        c.disconnect();
        return location;
    }

    /** A login of the first test account, saved as the sign-in page saves it. */
    static String signIn() throws Exception {
        // The redirect target carries access_token and expires_in as query parameters; the current
        // time is saved with them as the start of the expiry.
        Uri end = Uri.parse(postSignInForm("测试玩家", "123456"));
        String token = end.getQueryParameter("access_token");
        App.getInstance().saveLoginState(new UserInfo(token, end.getQueryParameter("expires_in"), System.currentTimeMillis()));
        return token;
    }

    static boolean shown(ActivityMain activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void logInThroughTheSignInPageThenTheProfileShows() throws Exception {
        ActivityMain activity = openUserTab();
        assertTrue(shown(activity, R.id.no_login));
        activity.findViewById(R.id.btn_login).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityWebView.class.getName(), login.getComponent().getClassName());
        assertEquals(ApiUrls.getLoginUrl(), login.getStringExtra("url"));
        assertFalse(login.getBooleanExtra("banner", true));
        // main is paused while the web view is in front and resumed afterwards, so the tab updates
        // on resume.
        main.pause();

        ActivityWebView web = Robolectric.buildActivity(ActivityWebView.class, login).setup().get();
        assertEquals(activity.getString(R.string.login_title), text(web, R.id.title_view));
        WebView webView = web.findViewById(R.id.webview);
        assertEquals(ApiUrls.getLoginUrl(), shadowOf(webView).getLastLoadedUrl());
        String end = postSignInForm("测试玩家", "123456");
        // onPageStarted with the callback URL from a real post ends the sign-in: the page finishes
        // and the saved login counts as valid.
        shadowOf(webView).getWebViewClient().onPageStarted(webView, end, null);
        assertTrue(web.isFinishing());
        assertTrue(App.getInstance().isLoginValid(App.getInstance().getLoginInfo()));

        main.resume();
        // After the resume, the tab loads the profile from the server and switches to the
        // logged-in panel.
        StandIn.waitFor(() -> shown(activity, R.id.yes_login));
        assertFalse(shown(activity, R.id.no_login));
        assertEquals("测试玩家", text(activity, R.id.username));
        assertEquals("周末一起开黑", text(activity, R.id.description));
        assertTrue(App.getSettings().getLoginUserInfo().contains("测试玩家"));
    }

    @Test
    public void signInPageEndsOnlyOnTheCallbackWithTokenAndExpiry() throws Exception {
        Intent login = App.getInstance().resolveIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("vsyylol://login"))
                .putExtra("url", ApiUrls.getLoginUrl()).putExtra("banner", false).putExtra("_destination", "vsyylol://history"));
        assertEquals(ActivityWebView.class.getName(), login.getComponent().getClassName());
        ActivityWebView web = Robolectric.buildActivity(ActivityWebView.class, login).setup().get();
        WebView webView = web.findViewById(R.id.webview);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Neither the login page nor a callback URL without access_token ends the page or saves a
        // login; only the full callback below is intercepted.
        assertFalse(client.shouldOverrideUrlLoading(webView, ApiUrls.getLoginUrl()));
        assertFalse(client.shouldOverrideUrlLoading(webView, ApiUrls.getLoginCallbackUrl() + "?expires_in=60"));
        assertFalse(web.isFinishing());
        assertNull(App.getInstance().getLoginInfo());

        String end = postSignInForm("10002", "654321");
        assertTrue(client.shouldOverrideUrlLoading(webView, end));
        UserInfo user = App.getInstance().getLoginInfo();
        assertEquals(Uri.parse(end).getQueryParameter("access_token"), user.getToken());
        assertEquals("604800", user.getExpiresIn());
        // After the token and expiry are saved, the page starts the _destination link and
        // finishes.
        assertEquals("vsyylol://history", shadowOf(web).getNextStartedActivity().getDataString());
        assertTrue(web.isFinishing());
    }

    @Test
    public void savedProfileShowsFirstAndAnExpiredLoginShowsThePanelAndTheToast() {
        // A token the server does not know, saved as valid for 3600 from now, plus a saved
        // profile: the tab shows the saved profile at once.
        App.getInstance().saveLoginState(new UserInfo("not-a-server-token", "3600", System.currentTimeMillis()));
        App.getSettings().setLoginUserInfo(PROFILE);
        ActivityMain activity = openUserTab();
        assertTrue(shown(activity, R.id.yes_login) && shown(activity, R.id.login_exit));
        assertEquals("saved name", text(activity, R.id.username));
        assertEquals(activity.getString(R.string.default_description), text(activity, R.id.description));
        // Made round, the avatar draws a drawable with no size of its own, as a plain shape is.
        GlideImageView avatar = activity.findViewById(R.id.avatar);
        avatar.setShapeCircle(true);
        avatar.setImageDrawable(new GradientDrawable());
        // Drawing has to complete without throwing; there is no further assert on the pixels.
        avatar.draw(new Canvas(Bitmap.createBitmap(avatar.getWidth(), avatar.getHeight(), Bitmap.Config.ARGB_8888)));
        // The first main screen is taken through its whole lifecycle before a second one opens.
        main.pause().stop().destroy();

        // Valid for 60 but saved 61000 ms ago, it expired one second before the tab opens, so the
        // logged-out panel and the login-overdue toast show.
        App.getInstance().saveLoginState(new UserInfo("old", "60", System.currentTimeMillis() - 61000));
        activity = openUserTab();
        assertTrue(shown(activity, R.id.no_login));
        assertFalse(shown(activity, R.id.yes_login) || shown(activity, R.id.login_exit));
        assertEquals(activity.getString(R.string.login_overdue), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void logOutAfterConfirmingClearsTheLoginAndItsToken() throws Exception {
        signIn();
        ActivityMain activity = openUserTab();
        StandIn.waitFor(() -> shown(activity, R.id.yes_login));
        activity.findViewById(R.id.login_exit).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.login_exit_message), shadowOf(dialog).getMessage().toString());
        // The positive button confirms the logout; idle applies the panel change.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown(activity, R.id.no_login));
        assertFalse(shown(activity, R.id.yes_login));
        assertNull(App.getInstance().getLoginInfo());
        assertEquals("", App.getSettings().getLoginUserInfo());

        // After logout, favourites and feedback start nothing and show the login-first toast
        // instead.
        for (int id : new int[] {R.id.tab_collect, R.id.tab_feedback}) {
            activity.findViewById(id).performClick();
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals(activity.getString(R.string.login_first), ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void logOutWhileTheTabLoadsTheProfileStaysLoggedOut() throws Exception {
        signIn();
        App.getSettings().setLoginUserInfo(PROFILE);
        ActivityMain activity = openUserTab();
        activity.findViewById(R.id.login_exit).performClick();
        // back to the tab with the logout prompt open and no saved profile: the tab loads the profile
        activity.findViewById(R.id.tab_home).performClick();
        // With the saved profile and the repository's name both emptied, coming back to the tab
        // starts a profile load from the server.
        App.getSettings().setLoginUserInfo("");
        ContentRepository.getInstance().getProfile().setName("");
        activity.findViewById(R.id.tab_user).performClick();
        // Logout is confirmed while that load runs. The load then completes, setting the
        // repository's name, but the tab stays logged out and no profile is saved.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.waitFor(() -> "测试玩家".equals(ContentRepository.getInstance().getProfile().getName()));
        // An extra 100 ms lets any posts from the finished load reach the views before the checks.
        StandIn.pump(100);
        assertTrue(shown(activity, R.id.no_login));
        assertFalse(shown(activity, R.id.yes_login));
        assertEquals("", App.getSettings().getLoginUserInfo());
    }

    @Test
    public void forumOpensItsPageInTheWebView() {
        ActivityMain activity = openUserTab();
        activity.findViewById(R.id.tab_tieba).performClick();
        Intent forum = shadowOf(activity).getNextStartedActivity();
        ActivityWebView web = Robolectric.buildActivity(ActivityWebView.class, forum).setup().get();
        assertEquals(activity.getString(R.string.tieba_title), text(web, R.id.title_view));
        // The page loaded is the forum site's address with a kw query.
        assertTrue(shadowOf((WebView) web.findViewById(R.id.webview)).getLastLoadedUrl().startsWith("http://tieba.baidu.com/f?kw="));
    }

    @Test
    public void rateOpensTheStorePageOrTellsThereIsNoStore() {
        ActivityMain activity = openUserTab();
        // checkActivities(true) makes starting an intent that nothing resolves fail, which gives
        // the no-store toast on the first tap.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        activity.findViewById(R.id.tab_fivestar).performClick();
        assertEquals(activity.getString(R.string.fivestar_fail), ShadowToast.getTextOfLatestToast());

        // Registers a store activity that handles VIEW market links with the default category; the
        // second tap then starts a market details link carrying the app's package name.
        ComponentName store = new ComponentName("com.example.store", "com.example.store.Details");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("market");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(store, filter);
        activity.findViewById(R.id.tab_fivestar).performClick();
        assertEquals("market://details?id=" + activity.getPackageName(), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
