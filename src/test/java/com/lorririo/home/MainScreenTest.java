/*
 * Robolectric tests cover the main activity's shell: the five bottom tabs and the fragment each
 * shows, and the header title and action. They also cover a fast second tap on the selected tab,
 * the two-press back exit, the rate prompt counted across launches, and the services started and
 * stopped around the activity's life. Each test builds fresh ActivityMain instances, while App
 * settings carry over between builds within a test; the rate prompt test depends on that for its
 * launch count. Shown fragments, dialogs, toasts and services are read back through Robolectric's
 * shadows.
 */
package com.lorririo.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririo.application.App;
import com.lorririo.cyberlink.DLNAService;
import com.lorririo.lolvideostation.ActivityMain;
import com.lorririo.lolvideostation.DiscoveryFragment;
import com.lorririo.lolvideostation.HomeFragment;
import com.lorririo.lolvideostation.LiveFragment;
import com.lorririo.lolvideostation.ManagerFragment;
import com.lorririo.lolvideostation.R;
import com.lorririo.lolvideostation.UserFragment;
import com.lorririo.testing.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Issue 4, main screen: tabs, header, double tap, back twice, rate prompt, exit clean-up. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Returns the first fragment in the activity's manager that is added and not detached, or
     * null; the tab checks rely on only the current tab's fragment meeting that.
     */
    private static Fragment shown(ActivityMain main) {
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f.isAdded() && !f.isDetached()) {
                return f;
            }
        }
        return null;
    }

    /**
     * Clicks a tab and checks that it is selected, that its fragment class shows, that the header
     * shows its title, and that the header action has the given visibility.
     */
    private static void assertTab(ActivityMain main, int tab, Class<?> fragment, int title, int action) {
        main.findViewById(tab).performClick();
        assertTrue(main.findViewById(tab).isSelected());
        assertTrue(fragment.isInstance(shown(main)));
        assertEquals(main.getString(title), ((TextView) main.findViewById(R.id.main_title)).getText().toString());
        assertEquals(action, main.findViewById(R.id.header_action).getVisibility());
    }

    @Test
    public void fiveTabsMakeTheirFragmentOnceAndSetTheHeader() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertTrue(shown(main) instanceof HomeFragment);
        HomeFragment home = (HomeFragment) shown(main);
        // Home's first page must have rows before leaving, so the later check proves the list
        // survived the switch.
        StandIn.waitFor(() -> Pages.rows(Pages.list(Pages.page(home, 0))) > 0);
        assertTab(main, R.id.tab_live, LiveFragment.class, R.string.live_title, View.GONE);
        assertTab(main, R.id.tab_speaker, DiscoveryFragment.class, R.string.speaker_title, View.VISIBLE);
        assertTab(main, R.id.tab_user, UserFragment.class, R.string.user_title, View.GONE);
        assertTab(main, R.id.tab_manager, ManagerFragment.class, R.string.manager_title, View.GONE);
        // Kept to show the manager fragment is reused when its tab returns.
        Fragment manager = shown(main);
        assertTab(main, R.id.tab_home, HomeFragment.class, R.string.home_title, View.VISIBLE);
        // re-attached, not made again: the same home page with its loaded list
        assertSame(home, shown(main));
        // Lets the re-attached home rebuild its view before the list is checked as shown.
        StandIn.pump(100);
        assertTrue(Pages.list(Pages.page(home, 0)).isShown());
        assertTrue(Pages.rows(Pages.list(Pages.page(home, 0))) > 0);
        assertTab(main, R.id.tab_manager, ManagerFragment.class, R.string.manager_title, View.GONE);
        assertSame(manager, shown(main));
    }

    @Test
    public void secondTapWithin500msOnTheSelectedTabCallsOnUserVisible() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        View managerTab = main.findViewById(R.id.tab_manager);
        managerTab.performClick();
        StandIn.pump(50);
        // the manager's download list, filled and scrolled down; onUserVisible scrolls it to the top
        ListView list = (ListView) shown(main).getView().findViewById(R.id.manager_list_2);
        // Forty plain rows with the selection at 30, so a scroll to the top shows as position 0.
        list.setAdapter(new ArrayAdapter<>(main, android.R.layout.simple_list_item_1, Collections.nCopies(40, "row")));
        list.setSelection(30);
        // Waiting past 500 ms makes the next tap a plain one that leaves the selection alone; the
        // tap straight after falls inside the window and scrolls to the top.
        Thread.sleep(600);
        managerTab.performClick();
        assertEquals(30, list.getSelectedItemPosition());
        managerTab.performClick();
        assertEquals(0, list.getSelectedItemPosition());
    }

    @Test
    public void backTwiceWithin2sExitsAfterAToast() throws Exception {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.onBackPressed();
        assertFalse(main.isFinishing());
        assertEquals(main.getString(R.string.want_exit_app_tips), ShadowToast.getTextOfLatestToast());
        // After 2.1 s the first press has expired, so this press only warns again, and the press
        // straight after it finishes.
        Thread.sleep(2100);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /**
     * Finds a showing alert whose message is the rate prompt text, or returns null, skipping any
     * other launch dialog.
     */
    private static AlertDialog ratePrompt(ActivityMain main) {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && d.isShowing()
                    && main.getString(R.string.haoping_message).equals(shadowOf((AlertDialog) d).getMessage().toString())) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    @Test
    public void ratePromptOnTheSixthCountedLaunchOpensTheStoreWhenOneIsThere() {
        // 5th counted launch: no prompt, counted
        App.getSettings().setHaopingTimes(4);
        assertNull(ratePrompt(Robolectric.buildActivity(ActivityMain.class).setup().get()));
        assertEquals(5, App.getSettings().getHaopingTimes());
        // 6th: the prompt; with no store app the host refuses the start, which BaseActivity catches: nothing opens
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        assertEquals(6, App.getSettings().getHaopingTimes());
        // The negative button is the one that opens the store, as the later steps show.
        ratePrompt(main).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StandIn.pump(10);
        assertNull(shadowOf(main).getNextStartedActivity());
        // 21st with a store app: the store page opens and the app counts as rated
        App.getSettings().setHaopingTips(false);
        App.getSettings().setHaopingTimes(20);
        // A store activity registered for VIEW with the market scheme lets the rate link resolve.
        ComponentName store = new ComponentName("store", "store.Details");
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(store, market);
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ratePrompt(main).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        StandIn.pump(10);
        assertEquals("market://details?id=" + main.getPackageName(), shadowOf(main).getNextStartedActivity().getDataString());
        assertTrue(App.getSettings().isHaopingTips());
        // rated: no longer counted
        Robolectric.buildActivity(ActivityMain.class).setup();
        // With the flag set, this launch leaves the count at 21.
        assertEquals(21, App.getSettings().getHaopingTimes());
        // 41st: the prompt again when not rated; "no" keeps asking later
        App.getSettings().setHaopingTips(false);
        App.getSettings().setHaopingTimes(40);
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // The count reaches 41 and the prompt shows; the positive button declines, leaving the
        // flag false.
        ratePrompt(main).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.pump(10);
        assertFalse(App.getSettings().isHaopingTips());
        // This is the 42nd launch, and no prompt shows.
        assertNull(ratePrompt(Robolectric.buildActivity(ActivityMain.class).setup().get()));
        // launches while offline are not counted
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Robolectric.buildActivity(ActivityMain.class).setup();
        // Still 42, because the offline launch was not counted.
        assertEquals(42, App.getSettings().getHaopingTimes());
    }

    /** Services started since the last call, as class name and "type" extra (HttpService's command). */
    private static List<String> started(ActivityMain main) {
        List<String> started = new ArrayList<>();
        // Drains the shadow's started-service queue, so each call sees only new starts; the regex
        // keeps the simple class name, and a missing type extra shows as -1.
        for (Intent i; (i = shadowOf(main.getApplication()).getNextStartedService()) != null; ) {
            started.add(i.getComponent().getClassName().replaceAll(".*\\.", "") + i.getIntExtra("type", -1));
        }
        return started;
    }

    @Test
    public void startStartsDlnaAndExitStopsAllDownloadsRestartingThemWhenBackgroundDownloadIsOn() {
        ActivityController<ActivityMain> c = Robolectric.buildActivity(ActivityMain.class).setup();
        // Start-up sends DLNAService with type 1. Destroy then starts exactly one HttpService
        // command, type 5, and stops DLNAService.
        assertTrue(started(c.get()).contains("DLNAService-1"));
        c.destroy();
        assertEquals(List.of("HttpService5"), started(c.get()));
        assertEquals(DLNAService.class.getName(), shadowOf(c.get().getApplication()).getNextStoppedService().getComponent().getClassName());
        // With download notification on, exit sends HttpService type 0 after type 5; the drain
        // after setup discards the start-up services first.
        App.getSettings().setDownNotification(true);
        c = Robolectric.buildActivity(ActivityMain.class).setup();
        started(c.get());
        c.destroy();
        assertEquals(List.of("HttpService5", "HttpService0"), started(c.get()));
    }
}
