/*
 * Exercises the download manager tab of the main activity on tasks written to the save folder by
 * the Downloads helpers, pointed at the StandIn rule's server address. openTab builds the activity
 * and switches to the tab. Page 0 of the pager lists unfinished tasks in manager_list_2, and page
 * 1 lists finished ones in manager_list_1. The small helpers read rows straight from each list's
 * adapter, so they see adapter data and not what is laid out on screen. After each action,
 * Downloads.runService() is compared against the commands expected to reach the download service.
 * Task states are checked as the raw status integers of DownloadTask.
 */
package com.lorririo.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririo.application.App;
import com.lorririo.common.DownloadTaskStore;
import com.lorririo.lolvideostation.ActivityHistory;
import com.lorririo.lolvideostation.ActivityMain;
import com.lorririo.lolvideostation.ActivityPlayer;
import com.lorririo.lolvideostation.ActivitySetting;
import com.lorririo.lolvideostation.R;
import com.lorririo.model.DownloadTask;
import com.lorririo.testing.StandIn;
import com.lorririo.videostationlib.PlayerInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 9: the download manager tab (ManagerFragment) on tasks saved in the save folder. */
@RunWith(RobolectricTestRunner.class)
public class ManagerFragmentTest {
    @Rule
    public StandIn standIn = new StandIn();
    /**
     * Address of the rule's server, given to every saved task so its downloads go there.
     */
    private String base;
    /**
     * Set by openTab; every helper below reads views from it, so openTab must run before them.
     */
    private ActivityMain main;

    @Before
    public void setUp() throws Exception {
        Downloads.fresh();
        base = standIn.server.getAddress();
    }

    private void openTab() {
        main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        main.findViewById(R.id.tab_manager).performClick();
        // Gives the tab time to build its pages and fill the lists before the helpers read them.
        StandIn.pump(100);
    }

    /**
     * Page 0 uses manager_list_2 and any other page uses manager_list_1.
     */
    private ListView list(int page) {
        View view = ((ViewPager) main.findViewById(R.id.viewpager)).getChildAt(page);
        return view.findViewById(page == 0 ? R.id.manager_list_2 : R.id.manager_list_1);
    }

    /**
     * Builds a fresh row from the adapter on every call, so it reflects the task's state at that
     * moment.
     */
    private View row(int page, int position) {
        return list(page).getAdapter().getView(position, null, list(page));
    }

    private String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Collects the text of one view from every row of a page, in adapter order, so the order and
     * the statuses are checked in one assert.
     */
    private List<String> column(int page, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list(page).getAdapter().getCount(); i++) {
            texts.add(text(row(page, i), id));
        }
        return texts;
    }

    /**
     * Searches the whole decor view, which reaches the tab counters and header views outside the
     * pager.
     */
    private String text(int id) {
        return text(main.getWindow().getDecorView(), id);
    }

    /**
     * Passes the position as both the position and the id of the click.
     */
    private void tap(int page, int position) {
        list(page).performItemClick(row(page, position), position, position);
    }

    private void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Runs the main looper so work posted by the button's handler finishes before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsSplitByStatusNewestFirstWithCountsPercentAndSpaceWarning() throws Exception {
        // The arguments after the vid are the saved status and the number of parts. This task has
        // part 0 of its two equal parts written in full, with a total of 2 * PART, so it shows
        // 50%.
        DownloadTask half = Downloads.saved(base, "v1001", "2024-03-01", 0, 2);
        half.setCurrentPart(1);
        half.setTotalSize(2 * Downloads.PART);
        DownloadTaskStore.saveTask(half);
        Files.write(new File(DownloadTaskStore.getPartPath("v1001", 0)).toPath(), new byte[Downloads.PART]);
        // v1002 (status 2) shows as failed, v1003 (status 1) comes back paused, and v1004 (status
        // 3) is the only finished task.
        Downloads.saved(base, "v1002", "2024-03-05", 2, 2);
        Downloads.saved(base, "v1003", "2024-03-04", 1, 2);
        Downloads.saved(base, "v1004", "2024-03-03", 3, 2);
        // Registers the save path with 50000 free and available blocks. At Robolectric's default
        // block size of 4096 bytes, that is 204,800,000 bytes, shown as 204.8MB and low enough to
        // get the warning colour.
        ShadowStatFs.registerStats(App.getSettings().getVideoSavePath(), 100000, 50000, 50000);
        openTab();

        // Three unfinished tasks are counted on the downloading tab and one on the finished tab.
        assertEquals("下载中(3)", text(R.id.categary_downing));
        assertEquals("已下载(1)", text(R.id.categary_finish));
        // newest first; a task still downloading when the app ended comes back paused
        assertEquals(Arrays.asList("video v1002", "video v1003", "video v1001"), column(0, R.id.title));
        assertEquals(Arrays.asList("下载失败0%", "已暂停0%", "已暂停50%"), column(0, R.id.ic_status));
        assertEquals("0.3M/0.5M", text(row(0, 2), R.id.videosize));
        assertEquals("video v1004", text(row(1, 0), R.id.title));
        TextView space = main.findViewById(R.id.free_space);
        assertEquals("剩余空间：204.8MB", space.getText().toString());
        assertEquals(main.getResources().getColor(R.color.space_warning_color), space.getCurrentTextColor());
    }

    @Test
    public void tapPausesAndResumesAndTheFinishedTaskMovesToTheFinishedPage() throws Exception {
        Downloads.saved(base, "v1005", "2024-03-01", 0, 2);
        openTab();
        // A tap on a paused task queues it (status 4, shown as waiting), and a second tap pauses
        // it again (status 0).
        tap(0, 0);
        assertEquals(4, Downloads.get("v1005").getStatus());
        assertEquals("等待中0%", text(row(0, 0), R.id.ic_status));
        tap(0, 0);
        assertEquals(0, Downloads.get("v1005").getStatus());
        // Both taps reached the service, and its record holds one command for each tap, in order.
        assertEquals(Arrays.asList(1, 2), Downloads.runService());
        // Gives a download time to run; the saved task stays paused and part 0 stays empty, so the
        // pause held.
        StandIn.pump(1000);
        assertEquals(0, DownloadTaskStore.loadTask("v1005").getStatus());
        assertEquals(0, new File(DownloadTaskStore.getPartPath("v1005", 0)).length());

        // A third tap sends one command. The task then completes, moves to the finished page, and
        // the downloading tab loses its count in parentheses.
        tap(0, 0);
        assertEquals(Arrays.asList(1), Downloads.runService());
        StandIn.waitFor(() -> text(R.id.categary_finish).equals("已下载(1)"));
        assertEquals("下载中", text(R.id.categary_downing));
        assertEquals(Downloads.PART, new File(DownloadTaskStore.getPartPath("v1005", 1)).length());
    }

    @Test
    public void longPressDeletesTheTaskAfterConfirming() throws Exception {
        Downloads.saved(base, "v1006", "2024-03-01", 3, 2);
        openTab();
        // The long-press listener is called directly on the finished page's first row.
        list(1).getOnItemLongClickListener().onItemLongClick(list(1), row(1, 0), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除“video v1006”吗？", shadowOf(dialog).getMessage().toString());
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        // Confirming removes the task's folder and the in-memory task, empties the list, drops the
        // finished tab's count, and sends one command to the service.
        assertFalse(new File(DownloadTaskStore.getTaskDir("v1006")).exists());
        assertNull(Downloads.get("v1006"));
        assertEquals(0, list(1).getAdapter().getCount());
        assertEquals("已下载", text(R.id.categary_finish));
        assertEquals(Arrays.asList(2), Downloads.runService());
    }

    @Test
    public void playOpensThePlayerOnLocalPartsAndRecordsTheWatchHistory() throws Exception {
        // v1007 is finished, v1008 is paused with nothing done, and v1009 has moved on to part 1,
        // so its part 0 is complete.
        Downloads.saved(base, "v1007", "2024-03-01", 3, 2);
        Downloads.saved(base, "v1008", "2024-03-02", 0, 2);
        DownloadTask part = Downloads.saved(base, "v1009", "2024-03-01", 0, 2);
        part.setCurrentPart(1);
        DownloadTaskStore.saveTask(part);
        openTab();

        // A tap on a finished task plays its local part files. The play list entry at index 1 is
        // the second part's path, 40 seconds long, with definition 1.
        tap(1, 0);
        PlayerInfo info = (PlayerInfo) shadowOf(main).getNextStartedActivity().getSerializableExtra("player_info");
        assertEquals("v1007", info.getVid());
        assertEquals(1, info.getDefinition());
        assertEquals(DownloadTaskStore.getPartPath("v1007", 1), info.getPlayList().get(1).url);
        assertEquals(40, info.getPlayList().get(1).seconds);
        // The watch history is recorded asynchronously, so the history screen built next is polled
        // until it lists one entry.
        StandIn.waitFor(() -> App.getWatchedVideoIds().contains("v1007"));
        ActivityHistory history = Robolectric.buildActivity(ActivityHistory.class).setup().get();
        ListView watched = history.findViewById(R.id.video_list);
        StandIn.waitFor(() -> watched.getAdapter().getCount() == 1);

        // Page 0 is newest first, so row 0 is v1008, which has no complete part and only shows a
        // not-yet toast. Row 1 is v1009, whose finished part 0 is played.
        row(0, 0).findViewById(R.id.downing_play).performClick();
        assertEquals(main.getString(R.string.downing_play_notyet), ShadowToast.getTextOfLatestToast());
        row(0, 1).findViewById(R.id.downing_play).performClick();
        Intent player = shadowOf(main).getNextStartedActivity();
        assertEquals(ActivityPlayer.class.getName(), player.getComponent().getClassName());
        info = (PlayerInfo) player.getSerializableExtra("player_info");
        assertEquals(DownloadTaskStore.getPartPath("v1009", 0), info.getPlayList().get(0).url);
    }

    @Test
    public void bulkSheetStartsAndPausesAllAndSetsTheThreadCount() throws Exception {
        // One paused, one failed and one finished task, each with a single part.
        Downloads.saved(base, "v1010", "2024-03-01", 0, 1);
        Downloads.saved(base, "v1011", "2024-03-02", 2, 1);
        Downloads.saved(base, "v1012", "2024-03-03", 3, 1);
        openTab();
        main.findViewById(R.id.header_setting).performClick();
        // Start-all queues both unfinished tasks and leaves the finished one at status 3.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_all_start).performClick();
        assertEquals(Arrays.asList("等待中0%", "等待中0%"), column(0, R.id.ic_status));
        assertEquals(3, Downloads.get("v1012").getStatus());
        main.findViewById(R.id.header_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_all_pause).performClick();
        assertEquals(Arrays.asList("已暂停0%", "已暂停0%"), column(0, R.id.ic_status));
        // The service record holds one command per unfinished task for each of the two bulk
        // actions.
        assertEquals(Arrays.asList(1, 1, 2, 2), Downloads.runService());

        main.findViewById(R.id.header_setting).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_thread_num).performClick();
        Dialog threads = ShadowDialog.getLatestDialog();
        TextView count = threads.findViewById(R.id.text_thread_num);
        // Eight presses of add stop at 6, so the count has an upper bound. Eight presses of cut
        // then bring it down to its lower bound, 1, which the confirm button saves.
        for (int i = 0; i < 8; i++) {
            threads.findViewById(R.id.btn_thread_add).performClick();
        }
        assertEquals("6", count.getText().toString());
        for (int i = 0; i < 8; i++) {
            threads.findViewById(R.id.btn_thread_cut).performClick();
        }
        threads.findViewById(R.id.btn_thread_right).performClick();
        assertEquals(1, App.getSettings().getThreadMaxNum());
    }

    @Test
    public void unwritableSavePathOffersTheSettingsAndScreenOnFollowsTheSetting() throws Exception {
        // Set before openTab so the keep-screen-on flag is applied when the tab is first shown.
        App.getSettings().setKeepScreenOn(true);
        openTab();
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog(); // the update check's, if any

        // A plain file where the save folder should be makes the save path unusable as a folder.
        File notADir = new File(App.getSettings().getVideoSavePath(), "plain");
        Files.write(notADir.toPath(), new byte[1]);
        App.getSettings().setVideoSavePath(notADir.getPath() + "/");
        App.getSettings().setKeepScreenOn(false);
        // Leaving the tab and coming back makes the tab read both settings again: the flag is
        // cleared and the path is checked.
        main.findViewById(R.id.tab_home).performClick();
        main.findViewById(R.id.tab_manager).performClick();
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Compared with the earlier dialog so that an update-check dialog cannot pass for the
        // save-path warning; the message names the bad path.
        assertTrue(dialog != before && shadowOf(dialog).getMessage().toString().contains(notADir.getPath()));
        // The negative button is the one that opens the settings screen.
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(ActivitySetting.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheMainScreenStopsAllAndRestartsThemWithBackgroundDownload() throws Exception {
        // v1013 is saved as waiting and v1014 as paused.
        Downloads.saved(base, "v1013", "2024-03-01", 4, 2);
        Downloads.saved(base, "v1014", "2024-03-02", 0, 2);
        Downloads.get("v1013").setStatus(4); // waiting again in this run, as the detail screen leaves it
        // With background download on, destroying the main screen sends two commands. The waiting
        // task then runs to completion (status 3), while the paused one stays paused with an empty
        // part.
        App.getSettings().setDownNotification(true);
        ActivityController<ActivityMain> screen = Robolectric.buildActivity(ActivityMain.class).setup();
        screen.pause().stop().destroy();
        assertEquals(Arrays.asList(5, 0), Downloads.runService());
        StandIn.waitFor(() -> Downloads.get("v1013").getStatus() == 3);
        assertEquals(0, Downloads.get("v1014").getStatus());
        assertEquals(0, new File(DownloadTaskStore.getPartPath("v1014", 0)).length());

        // With the setting off, only one command is sent, and the waiting v1014 is set back to
        // paused instead of being resumed.
        Downloads.get("v1014").setStatus(4);
        App.getSettings().setDownNotification(false);
        Robolectric.buildActivity(ActivityMain.class).setup().pause().stop().destroy();
        assertEquals(Arrays.asList(5), Downloads.runService());
        assertEquals(0, Downloads.get("v1014").getStatus());
    }
}
