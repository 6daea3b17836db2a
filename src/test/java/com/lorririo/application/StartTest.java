/*
 * Feeds vsyylol view intents to RedirectActivity under Robolectric. For a routable host it checks
 * which activity is started; for an unknown host it checks that nothing is started and that an
 * error text is shown instead.
 */
package com.lorririo.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.lorririo.lolvideostation.ActivityHistory;
import com.lorririo.testing.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Issue 2: vsyylol links are routed (the start itself: MainScreenTest). */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Rule
    public StandIn standIn = new StandIn();

    @Test
    public void historyLinkReachesActivityHistoryThroughRedirectActivity() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("vsyylol://history"));
        RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, link).setup().get();
        // getNextStartedActivity pops the oldest intent Robolectric recorded, which here is the
        // one the redirect started during setup.
        Intent started = shadowOf(redirect).getNextStartedActivity();
        assertEquals(ActivityHistory.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void unknownHostShowsTheErrorText() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("vsyylol://nowhere"));
        RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, link).setup().get();
        // null means the unknown host started no activity at all.
        assertTrue(shadowOf(redirect).getNextStartedActivity() == null);
        // The error is expected as the first child of the android.R.id.primary container.
        TextView text = (TextView) ((android.view.ViewGroup) redirect.findViewById(android.R.id.primary)).getChildAt(0);
        assertTrue(text.getText().toString().startsWith("load page error"));
    }
}
