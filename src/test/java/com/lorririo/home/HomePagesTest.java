/*
 * Robolectric tests cover the home tab's seven-page pager and the screens reached from it: video,
 * playlist, news and album lists, the keyword-filtered list, match and search results, the web
 * view and the picture viewer. Most tests use the Pages helper to open a page, count rows, drag or
 * tap a list and check the loading or end footer. They then follow the intent the activity records
 * as started. The StandIn rule's server supplies all data. One test stops it to prove cached first
 * pages, and another points the App settings' server address at a dead port to make a refresh
 * fail.
 */
package com.lorririo.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririo.application.App;
import com.lorririo.lolvideostation.ActivityAlbums;
import com.lorririo.lolvideostation.ActivityDetail;
import com.lorririo.lolvideostation.ActivityMain;
import com.lorririo.lolvideostation.ActivityMatch;
import com.lorririo.lolvideostation.ActivitySearchResult;
import com.lorririo.lolvideostation.ActivityWebView;
import com.lorririo.lolvideostation.HomeFragment;
import com.lorririo.lolvideostation.LoadingDialog;
import com.lorririo.lolvideostation.R;
import com.lorririo.model.AlbumPictures;
import com.lorririo.model.News;
import com.lorririo.model.Playlist;
import com.lorririo.model.VideoItem;
import com.lorririo.pulltorefreshview.PullToRefreshListView;
import com.lorririo.pulltorefreshview.lib.PinterestListView;
import com.lorririo.testing.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Issue 4, home tab: page strip, video list, playlists, filtered list, news and web view, albums and viewer. */
@RunWith(RobolectricTestRunner.class)
public class HomePagesTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Expected strip labels in page order; the title at index i must read TITLES[i].
     */
    private static final int[] TITLES = {R.string.categary_home1, R.string.categary_home2, R.string.categary_home3,
            R.string.categary_hitao, R.string.categary_patch, R.string.categary_jiong, R.string.categary_girls};

    /**
     * Skips the leading row, so row 0 is adapter item 1.
     */
    private static VideoItem video(ListView list, int row) {
        return (VideoItem) list.getAdapter().getItem(row + 1);
    }

    /**
     * Consumes the activity's next started intent, fails unless it targets ActivityDetail, and
     * returns the video it carries.
     */
    private static VideoItem detailOf(Activity from) {
        Intent detail = shadowOf(from).getNextStartedActivity();
        assertEquals(ActivityDetail.class.getName(), detail.getComponent().getClassName());
        return (VideoItem) detail.getSerializableExtra(ActivityDetail.EXTRA_VIDEO_INFO);
    }

    @Test
    public void sevenPagesUnderTheStripAndTheSelectedTitleHighlighted() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        HomeFragment home = Pages.home(main);
        // Only title 0 is selected at start. Clicking title 3 moves the pager and the selection
        // together, leaving exactly one title selected.
        assertEquals(7, Pages.pager(home).getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            assertEquals(main.getString(TITLES[i]), ((TextView) Pages.title(home, i)).getText().toString());
            assertEquals(i == 0, Pages.title(home, i).isSelected());
        }
        Pages.title(home, 3).performClick();
        assertEquals(3, Pages.pager(home).getCurrentItem());
        for (int i = 0; i < 7; i++) {
            assertEquals(i == 3, Pages.title(home, i).isSelected());
        }
    }

    @Test
    public void videoListPagesToItsEndAndATapOpensTheDetail() {
        // The first open fills the cache with page 1; its list is only waited on, then dropped.
        ListView cached = Pages.list(Pages.open(0));
        StandIn.waitFor(() -> Pages.rows(cached) == 10);
        // again, now with the cached page 1 shown until page 1 arrives
        ListView list = Pages.list(Pages.open(0));
        // Ten rows alone could still be the cached page, so the wait also needs the loading footer
        // gone before paging starts.
        StandIn.waitFor(() -> Pages.rows(list) == 10 && !Pages.footerShows(list, Pages.MORE));
        // the favourite list holds 26 videos, 10 a page; a fling to the end loads the next page
        // (26 rows, then an empty page 4: the end of the list)
        for (int expected : new int[] {20, 26, 26}) {
            assertFalse(Pages.footerShows(list, Pages.END));
            // Each upward drag fetches the next page. The passes yield 20, then 26, and the third
            // asks for page 4, which is empty, so the count stays 26 and only then does the end
            // footer show.
            Pages.drag(list, 300, -50);
            StandIn.waitFor(() -> Pages.rows(list) == expected && !Pages.footerShows(list, Pages.MORE));
        }
        assertTrue(Pages.footerShows(list, Pages.END));
        VideoItem first = video(list, 0);
        Pages.tap(list, 0);
        assertEquals(first.getId(), detailOf(Pages.main).getId());
    }

    @Test
    public void pullDownLoadsPageOneAgainInPlaceOfTheList() {
        ListView list = Pages.list(Pages.open(0));
        StandIn.waitFor(() -> Pages.rows(list) == 10);
        // Tapping index 10, just past the ten rows, loads page 2, as the count of twenty shows.
        Pages.tap(list, 10);
        StandIn.waitFor(() -> Pages.rows(list) == 20);
        String first = video(list, 0).getId();
        // A downward drag refreshes; the count drops back to ten with the same first video, so
        // page 1 replaces the rows instead of being appended.
        Pages.drag(list, 10, 20);
        StandIn.waitFor(() -> Pages.rows(list) == 10);
        assertEquals(first, video(list, 0).getId());
    }

    @Test
    public void cachedFirstPagesShowWhileTheServerIsAway() {
        HomeFragment home = Pages.home(Robolectric.buildActivity(ActivityMain.class).setup().get());
        // Pages 0, 1, 3 and 5 with their first-page counts; page 5 is the album grid, which rowsOf
        // falls back to.
        int[] pages = {0, 1, 3, 5};
        int[] rows = {10, 20, 5, 4};
        String[] first = new String[4];
        for (int i = 0; i < 4; i++) {
            // Each page is loaded once while the server runs, and the title of its first row is
            // kept.
            Pages.title(home, pages[i]).performClick();
            Fragment page = Pages.page(home, pages[i]);
            int n = rows[i];
            StandIn.waitFor(() -> page.getView() != null && Pages.rows(rowsOf(page)) == n);
            first[i] = firstTitle(rowsOf(page));
        }
        // With the server stopped, a fresh main screen must show the same counts and first titles,
        // which can only come from the cached first pages; pump gives each page time to build.
        standIn.server.stop();
        home = Pages.home(Robolectric.buildActivity(ActivityMain.class).setup().get());
        for (int i = 0; i < 4; i++) {
            Pages.title(home, pages[i]).performClick();
            StandIn.pump(50);
            Fragment page = Pages.page(home, pages[i]);
            assertEquals(rows[i], Pages.rows(rowsOf(page)));
            assertEquals(first[i], firstTitle(rowsOf(page)));
        }
    }

    /**
     * A page with a ptr_listview is treated as a list, any other as the album grid.
     */
    private static View rowsOf(Fragment page) {
        View list = page.getView().findViewById(R.id.ptr_listview);
        return list != null ? list : Pages.grid(page);
    }

    /**
     * Item 1 is the first entry after the leading row. A list's adapter builds that view, while
     * the grid's child 1 is read directly. List rows carry title and album cells image_title.
     */
    private static String firstTitle(View list) {
        View row = list instanceof ListView ? ((ListView) list).getAdapter().getView(1, null, (ListView) list)
                : ((ViewGroup) list).getChildAt(1);
        TextView title = row.findViewById(R.id.title);
        return (title != null ? title : (TextView) row.findViewById(R.id.image_title)).getText().toString();
    }

    @Test
    public void playlistsNewestFirstByTheirFirstVideoAndATapOpensTheMatch() {
        ListView list = Pages.list(Pages.open(1));
        StandIn.waitFor(() -> Pages.rows(list) == 20);
        // Item 1 is the top playlist. Its date is its newest video's, which is why it leads even
        // though its own date is older.
        Playlist top = (Playlist) list.getAdapter().getItem(1);
        // its newest video is from 2024-03-27; the playlist's own date is older than others'
        assertEquals("高手课堂", top.name);
        assertTrue(top.published.startsWith("2024-03-27"));
        // Each neighbour pair must be non-increasing when the published strings are compared as
        // text.
        for (int i = 2; i <= 20; i++) {
            String newer = ((Playlist) list.getAdapter().getItem(i - 1)).published;
            assertTrue(newer.compareTo(((Playlist) list.getAdapter().getItem(i)).published) >= 0);
        }
        Pages.tap(list, 0);
        Intent match = shadowOf(Pages.main).getNextStartedActivity();
        assertEquals(ActivityMatch.class.getName(), match.getComponent().getClassName());
        // The match screen gets the playlist id as match_id and shows the playlist name as its
        // sub-title, with four videos.
        assertEquals(top.id, match.getIntExtra("match_id", 0));
        ActivityMatch screen = Robolectric.buildActivity(ActivityMatch.class, match).setup().get();
        assertEquals("高手课堂", ((TextView) screen.findViewById(R.id.sub_title)).getText().toString());
        ListView videos = (ListView) screen.findViewById(R.id.video_list);
        StandIn.waitFor(() -> Pages.rows(videos) == 4);
        VideoItem first = video(videos, 0);
        Pages.tap(videos, 0);
        assertEquals(first.getId(), detailOf(screen).getId());
    }

    @Test
    public void pageOneLoadedAgainAfterAFailedPullLeavesMoreToLoad() {
        // 21 search results and 23 videos in match 1, 20 a page
        moreAfterAFailedPull(Robolectric.buildActivity(ActivitySearchResult.class, new Intent(RuntimeEnvironment.getApplication(),
                ActivitySearchResult.class).putExtra("keyword", "比赛 解说")).setup().get());
        // Match 1 has 23 videos, so its first page is a full twenty with three left over.
        moreAfterAFailedPull(Robolectric.buildActivity(ActivityMatch.class, new Intent(RuntimeEnvironment.getApplication(),
                ActivityMatch.class).putExtra("match_id", 1)).setup().get());
    }

    /**
     * After a full first page, a refresh against a dead address fails. The address is then
     * restored and the footer tapped. That tap loads page 1 again rather than page 2, so the list
     * stays at twenty rows. With 21 or 23 results in all, the end footer must stay hidden.
     */
    private void moreAfterAFailedPull(Activity screen) {
        PullToRefreshListView list = screen.findViewById(R.id.video_list);
        StandIn.waitFor(() -> Pages.rows(list) == 20 && !list.isRefreshing());
        // Nothing listens on this address, so the refresh started below fails.
        App.getSettings().setServerAddress("http://127.0.0.1:1");
        Pages.drag(list, 10, 20);
        // Refreshing begins at once on the drag and is cleared when the failure comes back.
        assertTrue(list.isRefreshing());
        StandIn.waitFor(() -> !list.isRefreshing());
        App.getSettings().setServerAddress(standIn.server.getAddress());
        Pages.tap(list, 20);
        StandIn.waitFor(() -> !list.isRefreshing());
        assertEquals(20, Pages.rows(list));
        assertFalse(Pages.footerShows(list, Pages.END));
    }

    @Test
    public void filteredListKeepsTitlesHoldingAKeywordInAnyCase() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // the start-up version check brings the keywords; then a keyword in upper case
        StandIn.waitFor(() -> !"[]".equals(App.getSettings().getReplayFilter()));
        App.getSettings().setReplayFilter("[\"VS\"]");
        HomeFragment home = Pages.home(main);
        Pages.title(home, 2).performClick();
        ListView list = Pages.list(Pages.page(home, 2));
        // page 1 of the list: 10 videos, one without "vs" in its title
        StandIn.waitFor(() -> Pages.rows(list) == 9);
        for (int i = 0; i < 9; i++) {
            // Titles hold lower-case "vs", so keeping them under the keyword "VS" shows the match
            // ignores case; the one title without it is dropped, leaving nine.
            assertTrue(video(list, i).getTitle().contains("vs"));
        }
    }

    private static ActivityWebView webView(Intent intent) {
        return Robolectric.buildActivity(ActivityWebView.class, intent).setup().get();
    }

    /**
     * The last URL the shadow WebView was asked to load; nothing is fetched.
     */
    private static String loaded(ActivityWebView screen) {
        return shadowOf((WebView) screen.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void newsOfEachTagAndATapShowsTheNewsPageInTheWebView() {
        // Pages 4 and 3 show different news tags, five items each, with different first ids.
        ListView upgrades = Pages.list(Pages.open(4));
        StandIn.waitFor(() -> Pages.rows(upgrades) == 5);
        assertEquals("u01", ((News) upgrades.getAdapter().getItem(1)).id);
        Pages.title(Pages.home(Pages.main), 3).performClick();
        ListView headlines = Pages.list(Pages.page(Pages.home(Pages.main), 3));
        StandIn.waitFor(() -> Pages.rows(headlines) == 5);
        News first = (News) headlines.getAdapter().getItem(1);
        assertEquals("n01", first.id);
        Pages.tap(headlines, 0);
        Intent intent = shadowOf(Pages.main).getNextStartedActivity();
        assertEquals(ActivityWebView.class.getName(), intent.getComponent().getClassName());
        ActivityWebView screen = webView(intent);
        assertEquals(screen.getString(R.string.news_title), ((TextView) screen.findViewById(R.id.title_view)).getText().toString());
        // Tapping news n01 opens the web view under the news title string, loading a detail URL
        // built from the server address and the news id.
        assertEquals(standIn.server.getAddress() + "/news/detail?id=n01", loaded(screen));
    }

    @Test
    public void webViewShowsTheGivenUrlUnderTheGivenTitle() {
        // Passing banner as false leaves the banner layout without children.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityWebView.class).putExtra("title", "标题")
                .putExtra("url", standIn.server.getAddress() + "/news/detail?id=u02").putExtra("banner", false);
        ActivityWebView screen = webView(intent);
        assertEquals("标题", ((TextView) screen.findViewById(R.id.title_view)).getText().toString());
        assertEquals(standIn.server.getAddress() + "/news/detail?id=u02", loaded(screen));
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.banner_layout)).getChildCount());
    }

    @Test
    public void albumsPageToTheirEndAndATapOpensTheViewerWhichATapCloses() {
        // Four albums come first and six after one fling; the next fling brings nothing more and
        // shows the end footer.
        PinterestListView grid = Pages.grid(Pages.open(5));
        StandIn.waitFor(() -> Pages.rows(grid) == 4);
        Pages.drag(grid, 300, -50);
        StandIn.waitFor(() -> Pages.rows(grid) == 6 && !Pages.footerShows(grid, Pages.MORE));
        assertFalse(Pages.footerShows(grid, Pages.END));
        Pages.drag(grid, 300, -50);
        StandIn.waitFor(() -> Pages.footerShows(grid, Pages.END));
        // the first album: its pictures load behind the loading dialog, then the viewer opens
        Pages.tap(grid, 0);
        // The tap loads the album's pictures first; the wait ends once the viewer's start is
        // recorded.
        StandIn.waitFor(() -> shadowOf(Pages.main).peekNextStartedActivity() != null);
        // Keeps the last LoadingDialog shown, the one for this load, which must be dismissed by
        // the time the viewer starts.
        Dialog loading = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            loading = d instanceof LoadingDialog ? d : loading;
        }
        assertFalse(loading.isShowing());
        Intent intent = shadowOf(Pages.main).getNextStartedActivity();
        assertEquals(ActivityAlbums.class.getName(), intent.getComponent().getClassName());
        // The intent carries the album's three pictures, one pager page each.
        assertEquals(3, ((AlbumPictures) intent.getSerializableExtra("albums")).getPictures().size());
        ActivityAlbums viewer = Robolectric.buildActivity(ActivityAlbums.class, intent).setup().get();
        assertEquals(3, ((ViewPager) viewer.findViewById(R.id.albums_pager)).getAdapter().getCount());
        View page = viewer.getSupportFragmentManager().getFragments().get(0).getView();
        // The first page's progress view is gone once its picture is ready; only then is the
        // picture touched.
        StandIn.waitFor(() -> page.findViewById(R.id.album_progress).getVisibility() == View.GONE);
        View picture = page.findViewById(R.id.album_image);
        long t = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap, which finishes the viewer.
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, 50, 0));
        picture.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        StandIn.waitFor(viewer::isFinishing);
    }
}
