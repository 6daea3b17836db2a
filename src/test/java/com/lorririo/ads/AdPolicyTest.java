/*
 * Checks the ad timing by opening ActivityWebView under Robolectric and counting children of its
 * banner container. Instead of waiting, it moves the stored first-run time back in settings.
 */
package com.lorririo.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;

import com.lorririo.application.App;
import com.lorririo.lolvideostation.ActivityWebView;
import com.lorririo.lolvideostation.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 12: outside debug builds and the dev channel, ads show only four hours after the first run. */
@RunWith(RobolectricTestRunner.class)
public class AdPolicyTest {
    /**
     * Four hours in milliseconds, 14,400,000.
     */
    private static final long FOUR_HOURS = 4 * 60 * 60 * 1000L;

    @Test
    public void bannerShowsOnlyFourHoursAfterTheFirstRun() {
        assertEquals(0, bannersOnANewsPage()); // the first run records its time
        long firstRun = App.getSettings().getAdvertControl();
        // A positive value shows that the first opening stored a time.
        assertTrue(firstRun > 0);

        App.getSettings().setAdvertControl(firstRun - FOUR_HOURS + 60 * 1000L); // as if 3 h 59 min had passed
        assertEquals(0, bannersOnANewsPage());
        // Real time has moved on since firstRun was read, so the gap seen by the page is at least
        // four hours.
        App.getSettings().setAdvertControl(firstRun - FOUR_HOURS); // as if 4 h had passed
        assertEquals(1, bannersOnANewsPage());
    }

    /** Opens a news page with the intent the news list builds; such pages carry the banner. */
    private static int bannersOnANewsPage() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityWebView.class);
        intent.putExtra("title", RuntimeEnvironment.getApplication().getString(R.string.news_title));
        // Only the banner is counted, and the page load's outcome is never checked.
        intent.putExtra("url", "http://127.0.0.1:9/news/1.html");
        intent.putExtra("id", "1");
        // setup() runs create, start and resume, so the banner decision is made before the count
        // is read.
        ActivityWebView page = Robolectric.buildActivity(ActivityWebView.class, intent).setup().get();
        // 0 means no ad view was added to the container; 1 means one was.
        return ((ViewGroup) page.findViewById(R.id.banner_layout)).getChildCount();
    }
}
