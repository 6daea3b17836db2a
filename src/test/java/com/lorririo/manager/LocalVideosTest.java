/*
 * Drives the storage scan and the manager tab's local-video page through the real main activity
 * under Robolectric, using files written into the emulated external storage. Each test starts from
 * Downloads.fresh(). It then creates files with chosen sizes and modification times through
 * video(). The scan's results are polled with StandIn.waitFor instead of being read at once. The
 * first test follows one file from the scan into the list, then to the player intent and the
 * delete dialog. The second test checks that a repeated scan replaces the earlier result instead
 * of adding to it.
 */
package com.lorririo.manager;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lorririo.common.CommonUtils;
import com.lorririo.lolvideostation.ActivityMain;
import com.lorririo.lolvideostation.R;
import com.lorririo.testing.StandIn;
import com.lorririo.video.VideoManager;
import com.lorririo.videostationlib.PlayerInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** Issue 9: the scan of storage for video files (VideoManager) and the manager tab's third page. */
@RunWith(RobolectricTestRunner.class)
public class LocalVideosTest {
    @Rule
    public StandIn standIn = new StandIn();
    /**
     * Root of the emulated external storage, set in setUp; every path given to video() is relative
     * to it.
     */
    private File ext;

    /**
     * Creates a zero-filled file of size bytes at path under ext, making parent folders first,
     * then sets its modification time, which the newest-first order is checked against. For
     * example, video("tiny.mp4", 1023, t) gives a file one byte short of 1 KB.
     */
    private File video(String path, int size, long modified) throws Exception {
        File file = new File(ext, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[size]);
        // Set after the write, because writing the bytes would otherwise leave the time at the
        // moment of writing.
        file.setLastModified(modified);
        return file;
    }

    /**
     * Relies on the local-video page being the pager's last child, so this breaks if pages are
     * added after it.
     */
    private ListView phoneList(ActivityMain main) {
        ViewPager pager = main.findViewById(R.id.viewpager);
        // the page added last: the third one, which the phone button opens
        return pager.getChildAt(pager.getChildCount() - 1).findViewById(R.id.manager_list_1);
    }

    @Before
    public void setUp() throws Exception {
        Downloads.fresh();
        // Read after the reset so that the files made by video() land under the same storage root
        // the app uses.
        ext = Environment.getExternalStorageDirectory();
    }

    @Test
    public void theScanListsVideosNewestFirstOnTheThirdPageATapPlaysOneALongPressDeletesIt() throws Exception {
        // Of these six files only match.mp4 and old.avi are expected in the list, so the count is
        // 2. tiny.mp4 is 1023 bytes, under 1 KB. notes.txt has no video extension. The v9 folder
        // holds a download task's files.
        File match = video("Movies/match.mp4", 2048, 1709600000000L);
        // Older than match.mp4, so it sorts second; its 4096 bytes show as 4.00KB.
        video("old.avi", 4096, 1704100000000L);
        video("tiny.mp4", 1023, 1709600000000L);      // under 1 KB
        video("notes.txt", 2048, 1709600000000L);     // not a video
        video("v9/v9_0.mp4", 2048, 1709600000000L);   // a download task's folder
        video("v9/v9.json", 2048, 1709600000000L);
        // setup() runs the whole create, start and resume sequence, and the silent scan starts
        // during it.
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // at start the scan runs silently: it only fills the cache
        StandIn.waitFor(() -> VideoManager.getInstance().loadCache().size() == 2);
        assertEquals(0, VideoManager.getInstance().getVideos().size());

        // pump(100) lets the tab switch settle before the page button is clicked.
        main.findViewById(R.id.tab_manager).performClick();
        StandIn.pump(100);
        main.findViewById(R.id.categary_phone).performClick();
        TextView button = main.findViewById(R.id.categary_phone);
        StandIn.waitFor(() -> button.getText().toString().equals("本地视频(2)") && VideoManager.getInstance().getVideos().isEmpty());
        ListView list = phoneList(main);
        // Rows are built straight from the adapter with no convertView, so they can be read
        // without laying out the list.
        View first = list.getAdapter().getView(0, null, list);
        assertEquals("match.mp4", ((TextView) first.findViewById(R.id.phone_video_title)).getText().toString());
        // Row 1 is old.avi, the older file: 4096 / 1024 = 4.00 KB.
        assertEquals("大小：4.00KB", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.phone_video_size)).getText().toString());

        // A tap starts the player on the file's absolute path, with definition -1 and a vid that
        // CommonUtils.getVidFromPath derives from that path.
        list.performItemClick(first, 0, 0);
        PlayerInfo info = (PlayerInfo) shadowOf(main).getNextStartedActivity().getSerializableExtra("player_info");
        assertEquals(match.getAbsolutePath(), info.getPlayList().get(0).url);
        assertEquals(-1, info.getDefinition());
        assertEquals(CommonUtils.getVidFromPath(match.getAbsolutePath()), info.getVid());
        // A long press opens a confirmation that names the file. Confirming deletes the file on
        // disk and removes it from both the list and the count on the button.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("确定删除“match.mp4”吗？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending work so the delete's follow-up reaches the list and the
        // button before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(match.exists());
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("本地视频(1)", button.getText().toString());
    }

    @Test
    public void aSecondScanReplacesTheResultsOfTheFirst() throws Exception {
        video("Movies/match.mp4", 2048, 1709600000000L);
        // A one-element array so the lambda can increment a count it captures.
        int[] scans = {0};
        VideoManager.getInstance().setListener(() -> scans[0]++);
        VideoManager.getInstance().startScan(false);
        StandIn.waitFor(() -> scans[0] == 1);
        // A second scan over the same single file; if it appended to the first result, getVideos()
        // would hold 2.
        VideoManager.getInstance().startScan(false);
        StandIn.waitFor(() -> scans[0] == 2);
        // Cleared because the listener stays on the VideoManager instance after this test ends.
        VideoManager.getInstance().setListener(null);
        assertEquals(1, VideoManager.getInstance().getVideos().size());
    }
}
