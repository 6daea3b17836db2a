/*
 * Robolectric tests for the live tab: each test opens ActivityMain, clicks the live tab, then
 * inspects the LiveFragment's child LiveCategoryFragment, its ViewPager of PullToRefreshGridView
 * pages, and the PlayRequest items those pages hold. The StandIn rule supplies the content server
 * the app loads from. Tests wait with StandIn.waitFor or pump the looper before reading any
 * result. The helpers find the category fragment that is shown, pick a page by pager child, list
 * room ids, and drag with a final pause so no fling follows. Later tests tap rooms and read the
 * intent started for ActivityPlayer, or reach private fields by reflection to drive the
 * WebView-based loader by hand.
 */
package com.lorririo.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.lorririo.lolvideostation.ActivityMain;
import com.lorririo.lolvideostation.ActivityPlayer;
import com.lorririo.lolvideostation.LiveCategoryFragment;
import com.lorririo.lolvideostation.LiveFragment;
import com.lorririo.lolvideostation.R;
import com.lorririo.model.PlayRequest;
import com.lorririo.pulltorefreshview.PullToRefreshGridView;
import com.lorririo.stubserver.ContentServer;
import com.lorririo.testing.StandIn;
import com.lorririo.videostationlib.PlayerInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;

/** Issue 6, jobs 1 to 3: the live tab's buttons, its category pages of rooms, and playing a room. */
@RunWith(RobolectricTestRunner.class)
public class LiveTest {
    /**
     * Each test gets a new StandIn; its server field gives the address and port used in
     * assertions, and the failure test stops it and starts a ContentServer on the same port.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /** Starts the app from the launcher activity and taps the live tab. */
    static ActivityMain openLiveTab() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.tab_live).performClick();
        // The 100 ms pump lets the fragment transactions commit, so shownCategories can find the
        // child fragment.
        StandIn.pump(100);
        return main;
    }

    static LiveCategoryFragment shownCategories(ActivityMain main) {
        // Switching category tabs detaches the other child fragment rather than removing it, so
        // the first child that is not detached is the one on screen.
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof LiveFragment) {
                for (Fragment c : f.getChildFragmentManager().getFragments()) {
                    if (!c.isDetached()) {
                        return (LiveCategoryFragment) c;
                    }
                }
            }
        }
        // Reached only when no LiveFragment has an attached child, which fails the calling test at
        // once.
        throw new AssertionError("no category fragment shown");
    }

    /** The room grid of one category page (pages are added to the pager from left to right). */
    static PullToRefreshGridView page(ActivityMain main, int index) {
        ViewPager pager = shownCategories(main).getView().findViewById(R.id.viewpager);
        // getChildAt counts pager children that exist, so a page the pager has not built yet gives
        // null and then a NullPointerException.
        return pager.getChildAt(index).findViewById(R.id.live_list);
    }

    static String ids(GridView grid) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            // Each adapter item is cast to PlayRequest; the ids are joined with spaces and the
            // trailing space is trimmed, so an empty grid yields an empty string.
            s.append(((PlayRequest) grid.getAdapter().getItem(i)).id).append(' ');
        }
        return s.toString().trim();
    }

    /** A finger drag that stops before it lifts, so the grid does not fling on. */
    private static void drag(View view, float fromY, float toY) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * i / 10, 0));
        }
        // The last move repeats toY 300 ms after the tenth move, so the tracked velocity at lift
        // is near zero. For example, going from 250 to 20 moves 23 px per step and then holds.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_MOVE, 100, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 410, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    @Test
    public void defaultSettingGivesTwoTabsWhoseFragmentsAreMadeOnceAndReattached() {
        ActivityMain main = openLiveTab();
        // With the default setting only the first two category buttons are used; the test checks
        // that buttons 2 to 4 are GONE.
        Button lolTab = main.findViewById(R.id.live_category0), kingsTab = main.findViewById(R.id.live_category1);
        assertEquals("LOL", lolTab.getText().toString());
        assertEquals("王者荣耀", kingsTab.getText().toString());
        assertTrue(lolTab.isSelected() && kingsTab.getVisibility() == View.VISIBLE);
        for (int id : new int[] {R.id.live_category2, R.id.live_category3, R.id.live_category4}) {
            assertEquals(View.GONE, main.findViewById(id).getVisibility());
        }
        LiveCategoryFragment lol = shownCategories(main);

        kingsTab.performClick();
        StandIn.pump(100);
        LiveCategoryFragment kings = shownCategories(main);
        assertNotSame(lol, kings);
        // The first tab's fragment is detached, not destroyed, which is what lets it be reattached
        // below.
        assertTrue(lol.isDetached() && kingsTab.isSelected() && !lolTab.isSelected());
        // The second tab's pager holds its own categories (ids 33, 13, 23), the first one's loading at once.
        StandIn.waitFor(() -> page(main, 0).getGridView().getCount() > 0);
        assertEquals("r3301 r3302", ids(page(main, 0).getGridView()));

        lolTab.performClick();
        StandIn.pump(100);
        // The same instance comes back, so switching tabs never builds a second fragment for a
        // category.
        assertSame(lol, shownCategories(main));
        assertTrue(kings.isDetached());
    }

    @Test
    public void roomsAreLiveOnlySortedByViewersPagedUntilHasmoreIsZeroAndRefreshedByPulling() {
        ActivityMain main = openLiveTab();
        PullToRefreshGridView first = page(main, 0);
        // The first page loads as soon as the tab opens; the second page stays empty until it is
        // selected.
        StandIn.waitFor(() -> first.getGridView().getCount() == 6);
        // Page 0 of category 12, highest online count first.
        assertEquals("r1202 r1201 r1203 r1205 r1206 r1204", ids(first.getGridView()));
        assertEquals(0, page(main, 1).getGridView().getCount());

        // Scrolling the grid loads the next page; r1209 is not live and is left out.
        drag(first, 250, 20);
        StandIn.waitFor(() -> first.getGridView().getCount() == 8);
        assertEquals("r1202 r1201 r1203 r1205 r1206 r1204 r1208 r1207", ids(first.getGridView()));
        // hasmore was 0: a further scroll asks for nothing.
        drag(first, 250, 20);
        // After a page with hasmore 0 the footer's loading view stays GONE, meaning no request was
        // made.
        assertEquals(View.GONE, first.findViewById(R.id.loading_more).getVisibility());

        // Pulling down at the top asks for page 0 again, which replaces the list.
        first.getGridView().setSelection(0);
        StandIn.pump(100);
        drag(first, 20, 280);
        // A count of 6, not 14, shows that the refreshed page replaced the list rather than being
        // appended to it.
        StandIn.waitFor(() -> first.getGridView().getCount() == 6);

        // Selecting the second category's page loads it.
        ViewGroup strip = (ViewGroup) ((ViewGroup) shownCategories(main).getView().findViewById(R.id.pagertab)).getChildAt(0);
        strip.getChildAt(1).findViewById(R.id.tabtext).performClick();
        StandIn.waitFor(() -> page(main, 1).getGridView().getCount() == 3);
        assertEquals("r3203 r3202 r3201", ids(page(main, 1).getGridView()));
    }

    @Test
    public void aPullWhileAPageOfRoomsLoadsStartsNoRefresh() {
        ActivityMain main = openLiveTab();
        StandIn.waitFor(() -> page(main, 0).getGridView().getCount() == 6);
        // Opening the second category asks for its first page; a pull made before it comes only bounces back.
        ViewGroup strip = (ViewGroup) ((ViewGroup) shownCategories(main).getView().findViewById(R.id.pagertab)).getChildAt(0);
        // There is no pump or wait after this click, so the second page's first request is still
        // in flight when the drag arrives.
        strip.getChildAt(1).findViewById(R.id.tabtext).performClick();
        PullToRefreshGridView second = page(main, 1);
        drag(second, 20, 280);
        // The header text staying at pull_to_refresh shows the pull never entered the refreshing
        // state.
        assertEquals(main.getString(R.string.pull_to_refresh), ((TextView) second.findViewById(R.id.txt_view)).getText().toString());
        StandIn.waitFor(() -> second.getGridView().getCount() == 3);
    }

    @Test
    public void failedLoadToastsByNetworkStateAndRetriesTheSamePage() {
        // The port is read before stopping, so a server can be started on the same port and the
        // app's stored address still works.
        int port = standIn.server.getPort();
        standIn.server.stop();
        ActivityMain main = openLiveTab();
        PullToRefreshGridView first = page(main, 0);
        View retry = first.findViewById(R.id.loading_retry);
        StandIn.waitFor(() -> retry.getVisibility() == View.VISIBLE);
        // With the network connected but the server down, the failure toast is
        // network_result_fail.
        assertEquals(main.getString(R.string.network_result_fail), ShadowToast.getTextOfLatestToast());

        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // A null active network stands for no connection, which switches the toast to
        // network_status_error.
        shadowOf(cm).setActiveNetworkInfo(null);
        retry.performClick();
        StandIn.waitFor(() -> retry.getVisibility() == View.VISIBLE
                && main.getString(R.string.network_status_error).equals(ShadowToast.getTextOfLatestToast()));

        // Back online with the server up: the retry asks for page 0 again, not page 1.
        shadowOf(cm).setActiveNetworkInfo(online);
        // try/finally stops the new server even when the wait below fails.
        ContentServer again = ContentServer.start(port);
        try {
            retry.performClick();
            // A count of 6 matches the first page, so the retry asked for page 0 again.
            StandIn.waitFor(() -> first.getGridView().getCount() == 6);
        } finally {
            again.stop();
        }
    }

    /** Category 12's first page: r1202 (server streams), r1201 (playurl), r1203 (page), r1205 (server streams). */
    private static GridView firstPage(ActivityMain main) {
        GridView grid = page(main, 0).getGridView();
        // tapRoom indexes on-screen child views, not adapter positions, so the first four rooms
        // must be laid out; child index equals room position only while the grid is at its top.
        StandIn.waitFor(() -> grid.getChildCount() >= 4);
        return grid;
    }

    private static Intent tapRoom(ActivityMain main, GridView grid, int position) {
        // getNextStartedActivity consumes the intent, so each later tap sees only the activity it
        // started.
        grid.getChildAt(position).findViewById(R.id.live_item_area).performClick();
        StandIn.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityPlayer.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static PlayerInfo info(Intent intent) {
        // The player receives its data as a Serializable extra under "player_info".
        return (PlayerInfo) intent.getSerializableExtra("player_info");
    }

    @Test
    public void roomsPlayTheirDirectUrlOrTheBestStreamTheServerResolves() {
        ActivityMain main = openLiveTab();
        GridView grid = firstPage(main);
        String base = standIn.server.getAddress();

        // Child 1 is r1201, whose room gives its URL directly; the result has no vid but does
        // carry a chat host.
        PlayerInfo direct = info(tapRoom(main, grid, 1));
        assertEquals("深夜娱乐局", direct.getTitle());
        assertEquals(base + "/media/live_r1201.flv", direct.getCurPlayItem().url);
        assertTrue(direct.getVid() == null && direct.scHost != null);

        // normal and high: high; normal, high and super: super; with the chat socket the server gives.
        PlayerInfo high = info(tapRoom(main, grid, 0));
        assertEquals(base + "/media/live_r1202_high.flv", high.getCurPlayItem().url);
        assertEquals("127.0.0.1", high.scHost);
        assertEquals(standIn.server.getPort(), high.scPort);
        // Child 3 is r1205, which offers normal, high and super, so super is picked.
        assertEquals(base + "/media/live_r1205_super.flv", info(tapRoom(main, grid, 3)).getCurPlayItem().url);
    }

    @Test
    public void pageReadRoomCancelAbortsTheReadingAndATimeoutEndsInClosedDialogAndToast() throws Exception {
        ActivityMain main = openLiveTab();
        GridView grid = firstPage(main);
        String fail = main.getString(R.string.network_result_fail);

        // Toasts are counted from here, so toasts from loading the grid don't affect the checks
        // below.
        int toasts = ShadowToast.shownToastCount();
        grid.getChildAt(2).findViewById(R.id.live_item_area).performClick();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // After cancelling the dialog the looper runs 3 s of delayed work; no new toast shows that
        // the cancel stopped the read instead of letting it fail later.
        loading.cancel();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertFalse(loading.isShowing());
        assertEquals(toasts, ShadowToast.shownToastCount());

        grid.getChildAt(2).findViewById(R.id.live_item_area).performClick();
        loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        // The browser's part (Robolectric's WebView loads nothing and runs no script): the page
        // finishes without giving a stream URL; 3 s later the loader evaluates the script itself,
        // which answers "null".
        WebView page = (WebView) field(field(shownCategories(main), "playUrlLoader"), "webView");
        String room = standIn.server.getAddress() + "/live/room?id=r1203";
        assertEquals(room, shadowOf(page).getLastLoadedUrl());
        // onPageFinished is called by hand, since the WebView in this environment never loads the
        // page.
        shadowOf(page).getWebViewClient().onPageFinished(page, room);
        // Idling 3 s runs the loader's delayed step, which evaluates the script on the WebView.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNotNull(shadowOf(page).getLastEvaluatedJavascriptCallback());
        // The answer "null" means no stream URL was found, which ends the read as a failure.
        shadowOf(page).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertFalse(loading.isShowing());
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals(fail, ShadowToast.getTextOfLatestToast());
        // A failed read leaves no pending started activity, so the player is never opened.
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField only searches the object's own runtime class, so an inherited field or
        // a renamed one throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
