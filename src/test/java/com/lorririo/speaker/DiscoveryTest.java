/*
 * Covers the speaker tab of ActivityMain: two category buttons kept in step with a ViewPager, the
 * show list on page 1, ActivityShow's video list and a tap made offline. openSpeakerTab() builds
 * the launcher, clicks the tab and pumps 100 ms so the pager is laid out. Page 0 holds the
 * commentator list and page 1 the show list, whose rows start ActivityShow with a show_id extra.
 * The show's videos come from the StandIn server and arrive asynchronously, so the test polls for
 * them.
 */
package com.lorririo.speaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririo.lolvideostation.ActivityDetail;
import com.lorririo.lolvideostation.ActivityMain;
import com.lorririo.lolvideostation.ActivityShow;
import com.lorririo.lolvideostation.R;
import com.lorririo.model.VideoItem;
import com.lorririo.testing.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Issue 7, jobs 1-3: the speaker tab, its (empty) commentator list and the show list with ActivityShow. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    @Rule
    public StandIn standIn = new StandIn();

    /** Launcher, then the speaker tab. */
    private static ActivityMain openSpeakerTab() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.tab_speaker).performClick();
        // Lets the tab switch and the pager's first layout run before the views are read.
        StandIn.pump(100);
        return main;
    }

    @Test
    public void speakerTabButtonsAndPagerFollowEachOther() {
        ActivityMain main = openSpeakerTab();
        ViewPager pager = main.findViewById(R.id.viewpager);
        // categary_war3 is the show-list button, used as named.
        View speaker = main.findViewById(R.id.categary_speaker), shows = main.findViewById(R.id.categary_war3);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(speaker.isSelected() && !shows.isSelected());
        // Without the hidden content asset the commentator list is empty, and the tab still works.
        assertEquals(0, ((ListView) pager.getChildAt(0)).getAdapter().getCount());

        shows.performClick();
        StandIn.pump(100);
        assertEquals(1, pager.getCurrentItem());
        assertTrue(shows.isSelected() && !speaker.isSelected());

        pager.setCurrentItem(0); // a swipe back
        StandIn.pump(100);
        // Selection must follow the pager's page too, not only button clicks.
        assertTrue(speaker.isSelected() && !shows.isSelected());
    }

    @Test
    public void showRowOpensActivityShowWhoseVideosOpenDetails() {
        ActivityMain main = openSpeakerTab();
        main.findViewById(R.id.categary_war3).performClick();
        StandIn.pump(100);
        ListView shows = (ListView) ((ViewPager) main.findViewById(R.id.viewpager)).getChildAt(1);
        // The show list has three rows; row 1 is checked for title, update text and a loaded
        // thumbnail.
        assertEquals(3, shows.getAdapter().getCount());
        View row = shows.getChildAt(1);
        assertEquals("新手教学课堂", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("更新：每周三", ((TextView) row.findViewById(R.id.published)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.thumbnail)).getDrawable());

        // The row at position 1 must start ActivityShow with show_id 2.
        shows.performItemClick(row, 1, 1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityShow.class.getName(), intent.getComponent().getClassName());
        assertEquals("2", intent.getStringExtra("show_id"));

        ActivityShow show = Robolectric.buildActivity(ActivityShow.class, intent).setup().get();
        assertEquals("新手教学课堂", ((TextView) show.findViewById(R.id.title_view)).getText().toString());
        ListView videos = show.findViewById(R.id.ptr_listview);
        // the stand-in holds three videos of show 2 (plus the list's header and footer rows)
        StandIn.waitFor(() -> videos.getAdapter().getCount() == 5);
        // Row 1 is the first video, just below the header row.
        videos.performItemClick(videos.getChildAt(1), 1, 0);
        Intent detail = shadowOf(show).getNextStartedActivity();
        assertEquals(ActivityDetail.class.getName(), detail.getComponent().getClassName());
        VideoItem video = (VideoItem) detail.getSerializableExtra(ActivityDetail.EXTRA_VIDEO_INFO);
        assertEquals("小北说游戏：辅助视野布置技巧", video.getTitle());
    }

    @Test
    public void showRowTappedOfflineOnlyShowsTheNetworkToast() {
        ActivityMain main = openSpeakerTab();
        main.findViewById(R.id.categary_war3).performClick();
        StandIn.pump(100);
        // Going offline only after the list is built means only the tap is affected.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ListView shows = (ListView) ((ViewPager) main.findViewById(R.id.viewpager)).getChildAt(1);
        shows.performItemClick(shows.getChildAt(0), 0, 0);
        // No activity may start; the network error toast is the only effect.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals(main.getString(R.string.network_status_error), ShadowToast.getTextOfLatestToast());
    }
}
