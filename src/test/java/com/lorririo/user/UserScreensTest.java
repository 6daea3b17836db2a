/*
 * Drives the screens the user tab starts, each opened through tap(), which follows the click's
 * intent the way the system would. An explicit intent is built directly; an intent without a
 * component must resolve to RedirectActivity, whose own started intent is then followed. Tests
 * sign in where a screen needs a login, then check the opened activity's type and texts. They also
 * cover the settings the settings screen writes, the favourites list filled from the detail
 * screen, and feedback sent with and without the server.
 */
package com.lorririo.user;

import static com.lorririo.user.UserTabTest.openUserTab;
import static com.lorririo.user.UserTabTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.lorririo.application.App;
import com.lorririo.application.RedirectActivity;
import com.lorririo.lolvideostation.ActivityAbout;
import com.lorririo.lolvideostation.ActivityDetail;
import com.lorririo.lolvideostation.ActivityFavorite;
import com.lorririo.lolvideostation.ActivityHistory;
import com.lorririo.lolvideostation.ActivityMain;
import com.lorririo.lolvideostation.ActivitySetting;
import com.lorririo.lolvideostation.ActivitySubscribe;
import com.lorririo.lolvideostation.ActivitySug;
import com.lorririo.lolvideostation.R;
import com.lorririo.model.VideoItem;
import com.lorririo.testing.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 8: the screens the user tab opens: routed links, settings, favourites, feedback. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {
    @Rule
    public StandIn standIn = new StandIn();

    /** Taps a row of the user tab and starts what it starts, a vsyylol link through the app's link handler. */
    private static Activity tap(ActivityMain main, int id) {
        // The intent is taken from the shadow of main, so the click must start an activity;
        // otherwise getNextStartedActivity returns null and the next line fails.
        main.findViewById(id).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // For a link without a component, the check confirms the package manager maps it to
        // RedirectActivity. The redirect is then built, and its next started intent replaces the
        // link.
        if (intent.getComponent() == null) {
            assertEquals(RedirectActivity.class.getName(),
                    main.getPackageManager().resolveActivity(intent, 0).activityInfo.name);
            intent = shadowOf(Robolectric.buildActivity(RedirectActivity.class, intent).setup().get()).getNextStartedActivity();
        }
        return Robolectric.buildActivity(classOf(intent), intent).setup().get();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void linksOpenHistorySubscriptionsAndAboutThroughTheRouteTable() throws Exception {
        UserTabTest.signIn();
        // Saves a profile whose subscribe_count is 3, the number the subscriptions screen must
        // show.
        App.getSettings().setLoginUserInfo(UserTabTest.PROFILE);
        ActivityMain main = openUserTab();
        // The subscriptions row is visible only in debug builds, so the check follows App.isDebug
        // rather than a fixed value.
        assertEquals(App.isDebug(), main.findViewById(R.id.tab_scribe).getVisibility() == View.VISIBLE);
        assertTrue(tap(main, R.id.tab_history) instanceof ActivityHistory);
        Activity subscribe = tap(main, R.id.tab_scribe);
        assertTrue(subscribe instanceof ActivitySubscribe);
        assertEquals(main.getString(R.string.subscribe_count, 3), text(subscribe, R.id.subscribe_text));
        Activity about = tap(main, R.id.tab_guide);
        assertTrue(about instanceof ActivityAbout);
        assertEquals(main.getString(R.string.app_name), text(about, R.id.about_name));
        // The about screen shows the version "1.0" formatted into the about_version string.
        assertEquals(main.getString(R.string.about_version, "1.0"), text(about, R.id.about_version));
    }

    @Test
    public void settingsScreenEditsTheSettingsTheAppReads() {
        Activity setting = tap(openUserTab(), R.id.tab_setting);
        assertTrue(setting instanceof ActivitySetting);
        // Each of the four boxes is clicked once. The assert below shows the first three end on
        // and the floating player ends off, so only the floating player starts on.
        int[] boxes = {R.id.setting_screen_on, R.id.setting_mobile_network, R.id.setting_background_download, R.id.setting_player_float};
        for (int id : boxes) {
            setting.findViewById(id).performClick();
        }
        // all off at first but the floating player
        assertTrue(App.getSettings().isKeepScreenOn() && App.getSettings().isEnable2g3g()
                && App.getSettings().isDownNotification() && !App.getSettings().isPlayerFloat());

        // Eight adds stop at 6 and eight cuts stop at 1, so the thread count stays within 1 to 6
        // and the label follows the setting.
        for (int i = 0; i < 8; i++) {
            setting.findViewById(R.id.setting_thread_add).performClick();
        }
        assertEquals(6, App.getSettings().getThreadMaxNum());
        for (int i = 0; i < 8; i++) {
            setting.findViewById(R.id.setting_thread_cut).performClick();
        }
        assertEquals(1, App.getSettings().getThreadMaxNum());
        assertEquals("1", text(setting, R.id.setting_thread_num));

        String path = App.getSettings().getVideoSavePath();
        EditText pathEdit = setting.findViewById(R.id.setting_save_path);
        // A blank path is refused with a toast, and the saved path stays unchanged.
        pathEdit.setText(" ");
        setting.findViewById(R.id.setting_save_path_ok).performClick();
        assertEquals(setting.getString(R.string.setting_path_empty), ShadowToast.getTextOfLatestToast());
        assertEquals(path, App.getSettings().getVideoSavePath());
        String other = new java.io.File(setting.getCacheDir(), "videos").getPath();
        pathEdit.setText(other);
        setting.findViewById(R.id.setting_save_path_ok).performClick();
        // An accepted path is saved with a trailing slash added, and its directory is created.
        assertEquals(other + "/", App.getSettings().getVideoSavePath());
        assertTrue(new java.io.File(other).isDirectory());
    }

    @Test
    public void favouritesListTheVideosAddedOnTheDetailScreen() throws Exception {
        UserTabTest.signIn();
        // Only the id, title, published time and duration are set before the video is added to
        // favourites.
        VideoItem video = new VideoItem();
        video.setId("v1001");
        video.setTitle("v1001");
        video.setPublished("2024-03-02 10:00:00");
        video.setDuration("1626.2");
        Intent detailIntent = new Intent(App.getInstance(), ActivityDetail.class).putExtra(ActivityDetail.EXTRA_VIDEO_INFO, video);
        Activity detail = Robolectric.buildActivity(ActivityDetail.class, detailIntent).setup().get();
        detail.findViewById(R.id.collect).performClick();
        // The favourite counts as stored only once the success toast shows.
        StandIn.waitFor(() -> detail.getString(R.string.favorite_success).equals(ShadowToast.getTextOfLatestToast()));

        ActivityMain main = openUserTab();
        Activity favorite = tap(main, R.id.tab_collect);
        assertTrue(favorite instanceof ActivityFavorite);
        ListView list = favorite.findViewById(R.id.ptr_listview);
        // The adapter count includes header and footer views, so one row beyond them means exactly
        // one favourite.
        StandIn.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount() + list.getFooterViewsCount());
        assertEquals(1, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        // Position equal to the header count is the first data row.
        list.performItemClick(null, list.getHeaderViewsCount(), 0);
        Intent opened = shadowOf(favorite).getNextStartedActivity();
        assertEquals(ActivityDetail.class.getName(), opened.getComponent().getClassName());
        VideoItem row = (VideoItem) opened.getSerializableExtra(ActivityDetail.EXTRA_VIDEO_INFO);
        assertEquals("v1001", row.getId());
        // The opened row's title is the one the server returns, not the "v1001" set above, and the
        // detail screen shows that same title.
        assertTrue(row.getTitle().contains("星辰 vs 烈风"));
        assertEquals(row.getTitle(), text(Robolectric.buildActivity(ActivityDetail.class, opened).setup().get(), R.id.title));
    }

    @Test
    public void feedbackRefusesEmptyTextAndSaysWhetherItArrived() throws Exception {
        UserTabTest.signIn();
        Activity sug = tap(openUserTab(), R.id.tab_feedback);
        assertTrue(sug instanceof ActivitySug);
        EditText content = sug.findViewById(R.id.sug_content);
        // Blank text is refused on the screen itself with a toast.
        content.setText("  ");
        sug.findViewById(R.id.sug_submit).performClick();
        assertEquals(sug.getString(R.string.sug_empty), ShadowToast.getTextOfLatestToast());

        content.setText("希望增加弹幕");
        sug.findViewById(R.id.sug_submit).performClick();
        // A successful send finishes the screen; the success toast is checked after that.
        StandIn.waitFor(sug::isFinishing);
        assertEquals(sug.getString(R.string.sug_ok), ShadowToast.getTextOfLatestToast());

        // UserTabTest.main holds the controller from this test's last openUserTab. The rule's
        // server is then stopped, so this second send fails, shows the failure toast and keeps the
        // screen open.
        Activity again = tap(UserTabTest.main.get(), R.id.tab_feedback);
        standIn.server.stop();
        ((EditText) again.findViewById(R.id.sug_content)).setText("再来一条");
        again.findViewById(R.id.sug_submit).performClick();
        StandIn.waitFor(() -> again.getString(R.string.sug_fail).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(again.isFinishing());
    }
}
