/*
 * Helpers that start ActivityMain under Robolectric, reach the home fragment's tab strip, pager
 * and pages, and drive each page's list with synthetic touches and item clicks. open is the entry
 * point: it builds the activity, clicks a tab title, pumps through StandIn, and returns the page
 * the pager's adapter gives for that index. The list helpers accept either a ListView or a
 * PinterestListView. They all assume one refresh header row before the data and one load-more
 * footer after it, so row counts and footer positions are offset by those two rows.
 */
package com.lorririo.home;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorririo.lolvideostation.ActivityMain;
import com.lorririo.lolvideostation.HomeFragment;
import com.lorririo.lolvideostation.R;
import com.lorririo.pulltorefreshview.lib.PinterestListView;
import com.lorririo.testing.StandIn;

import org.robolectric.Robolectric;

/** Test helper: the home tab's pages as ActivityMain shows them. */
class Pages {
    /**
     * Set by each open call and replaced on the next one; nothing clears it between tests.
     */
    static ActivityMain main;

    static HomeFragment home(ActivityMain main) {
        return (HomeFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_root);
    }

    /** The title of home page index in the tab strip. */
    static View title(HomeFragment home, int index) {
        // The pagertab view's first child is taken as the row of title views, so index picks the
        // index-th title; another layout would break this cast.
        ViewGroup strip = (ViewGroup) ((ViewGroup) home.getView().findViewById(R.id.pagertab)).getChildAt(0);
        return strip.getChildAt(index).findViewById(R.id.tabtext);
    }

    static ViewPager pager(HomeFragment home) {
        return (ViewPager) home.getView().findViewById(R.id.viewpager);
    }

    /** Starts the app at its main screen and taps the title of home page index (0-6). */
    static Fragment open(int index) {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        HomeFragment home = home(main);
        title(home, index).performClick();
        StandIn.pump(50);
        // The page is read only after the click and a 50 ms pump, so pending pager work has
        // already run.
        return page(home, index);
    }

    static Fragment page(HomeFragment home, int index) {
        return ((FragmentPagerAdapter) pager(home).getAdapter()).getItem(index);
    }

    static ListView list(Fragment page) {
        return (ListView) page.getView().findViewById(R.id.ptr_listview);
    }

    static PinterestListView grid(Fragment page) {
        return (PinterestListView) page.getView().findViewById(R.id.pinterest_listview);
    }

    /** Rows of data (the list's refresh header and load-more footer left out). */
    static int rows(View list) {
        // A ListView counts its header and footer through its adapter, so an adapter count of 12
        // gives 10 data rows; a PinterestListView's own getCount is reduced by the same 2.
        return (list instanceof ListView ? ((ListView) list).getAdapter().getCount()
                : ((PinterestListView) list).getCount()) - 2;
    }

    static final int MORE = com.lorririo.videostationlib.R.id.loading_more;
    static final int END = com.lorririo.videostationlib.R.id.loading_finish;

    /** Whether the load-more footer shows its view MORE (loading) or END (end of the list). */
    static boolean footerShows(View list, int id) {
        // For a ListView the footer sits at position rows + 1 (header 0, data 1..rows), and it is
        // built fresh with a null convertView. For a PinterestListView the last attached child is
        // taken, so the footer must be on screen.
        View footer = list instanceof ListView ? ((ListView) list).getAdapter().getView(rows(list) + 1, null, (ListView) list)
                : ((ViewGroup) list).getChildAt(((ViewGroup) list).getChildCount() - 1);
        return footer.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** A finger moves 30 steps of dy px from y and lets go: a pull down (dy > 0) or a fling up (dy < 0). */
    static void drag(View list, int y, int dy) {
        // All events share down time t and the moves are 20 ms apart, so the gesture lasts 620 ms.
        // For example, y = 100 and dy = -20 end at 100 - 600 = -500.
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, y, 0));
        for (int i = 1; i <= 30; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 100, y + i * dy, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 620, MotionEvent.ACTION_UP, 100, y + 30 * dy, 0));
    }

    /** Taps data row i (after the refresh header); row rows(list) is the load-more footer. */
    static void tap(View list, int i) {
        // Position i + 1 skips the refresh header; a null view and id 0 are passed, so listeners
        // must not depend on them.
        if (list instanceof ListView) {
            ((ListView) list).performItemClick(null, i + 1, 0);
        } else {
            ((PinterestListView) list).performItemClick(null, i + 1, 0);
        }
        // The pump lets work posted by the click run before the caller checks results.
        StandIn.pump(10);
    }
}
