/*
 * Robolectric tests walk from the detail screen to the uploader's video list and from the user tab
 * to the watch history, all against the StandIn rule's server. Each screen only records the intent
 * it starts, so every hop takes that intent from the shadow and builds the next activity from it
 * by hand. Lists are read through their adapters. The history is checked on screen and also in the
 * preference string that stored() reads, so each test sees what playing, deleting and clearing
 * wrote there. Loads finish off the test thread, so the tests wait on them through
 * StandIn.waitFor.
 */
package com.lorririo.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.lorririo.api.ApiUrls;
import com.lorririo.application.App;
import com.lorririo.application.RedirectActivity;
import com.lorririo.common.HttpUtils;
import com.lorririo.lolvideostation.ActivityDetail;
import com.lorririo.lolvideostation.ActivityHistory;
import com.lorririo.lolvideostation.ActivityMain;
import com.lorririo.lolvideostation.ActivityVideo;
import com.lorririo.lolvideostation.R;
import com.lorririo.model.ContentRepository;
import com.lorririo.model.VideoItem;
import com.lorririo.testing.StandIn;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Issue 5, jobs 6 and 7: the uploader's videos from the detail screen, and the watch history from the user tab. */
@RunWith(RobolectricTestRunner.class)
public class UploaderAndHistoryTest {
    /**
     * Supplies the server whose address the uploader test uses to build the repository's request
     * URL.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Reads the model straight from the adapter, so positions include any header row the list
     * adds; the cast fails if that row holds no VideoItem.
     */
    private static VideoItem item(ListView list, int position) {
        return (VideoItem) list.getAdapter().getItem(position);
    }

    /**
     * Presses the positive button of the latest alert dialog, then idles the main looper so
     * whatever the confirmation posts is done before the next assertion.
     */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the raw history JSON kept under history_video in the history_list preferences, or
     * null once the key is gone.
     */
    private static String stored() {
        return App.getInstance().getSharedPreferences("history_list", Context.MODE_PRIVATE).getString("history_video", null);
    }

    @Test
    public void authorRowOpensThePagedListOfTheUploadersVideos() {
        ActivityDetail d = DetailTest.openFromHome("春季赛决赛 星辰 vs 雷霆 第一局").get();
        DetailTest.click(d, R.id.uservideo_ext);
        // The author-row click only records the start, with the uploader's name and id as extras.
        Intent intent = shadowOf(d).getNextStartedActivity();
        assertEquals("老周看比赛", intent.getStringExtra("speaker_name"));
        assertEquals("2003", intent.getStringExtra("youku_name"));
        ActivityVideo videos = Robolectric.buildActivity(ActivityVideo.class, intent).setup().get();
        ListView list = (ListView) videos.findViewById(R.id.ptr_listview);
        // Ten videos plus one row before and one after them give twelve adapter items, and item 1
        // is the first video.
        StandIn.waitFor(() -> list.getAdapter().getCount() == 10 + 2);
        assertEquals("v1023", item(list, 1).getId());
        // Position 11 is the last of the twelve rows, the one after the videos; clicking it loads
        // page 2. The total becomes 17 videos, or 19 rows, so page 2 held seven.
        list.performItemClick(null, 11, 0);
        StandIn.waitFor(() -> list.getAdapter().getCount() == 17 + 2);
        assertEquals("v1001", item(list, 17).getId());
        // the repository's own request for a later page sends its number
        assertTrue(ContentRepository.getInstance().loadUserVideos(standIn.server.getAddress() + "/api/users/videos?user_id=", "2003", 2));
        // The repository's list holds the page it loaded last; its first entry is page 2's first
        // video, which sits at row 11 once the leading row is counted.
        assertEquals(item(list, 11).getId(), ContentRepository.getInstance().getUserVideos().get(0).getId());
        // Row 17 is the last video; the detail intent must carry it as the serialized extra.
        list.performItemClick(null, 17, 0);
        Intent detail = shadowOf(videos).getNextStartedActivity();
        assertEquals("v1001", ((VideoItem) detail.getSerializableExtra(ActivityDetail.EXTRA_VIDEO_INFO)).getId());
    }

    @Test
    public void playedVideosShowNewestFirstAndCanBeOpenedDeletedAndCleared() {
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        ListView home = (ListView) main.findViewById(R.id.ptr_listview);
        StandIn.waitFor(() -> home.getAdapter().getCount() > 3);
        // Plays home rows 1, 2 and 3, then 1 again. A replay must move the video to the front
        // rather than add a duplicate, which gives the order 1, 3, 2 checked below.
        for (int position : new int[] {1, 2, 3, 1}) {
            home.performItemClick(null, position, 0);
            ActivityDetail d = Robolectric.buildActivity(ActivityDetail.class, shadowOf(main).getNextStartedActivity()).setup().get();
            DetailTest.click(d, R.id.play);
            DetailTest.chooseFormat(R.id.btn_hd);
            String id = item(home, position).getId();
            // Passes only when the stored JSON's first video is the one just played, so each play
            // is written at the head and the loop waits for that write before the next play.
            StandIn.waitFor(() -> stored() != null && stored().startsWith("{\"videos\":[{\"id\":\"" + id + "\""));
        }

        main.findViewById(R.id.tab_user).performClick();
        // Idling lets the tab switch settle before the history row is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.tab_history).performClick();
        // The history row starts RedirectActivity, which starts ActivityHistory; each recorded
        // intent is used to build the next screen.
        RedirectActivity redirect = Robolectric.buildActivity(RedirectActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ActivityHistory history = Robolectric.buildActivity(ActivityHistory.class, shadowOf(redirect).getNextStartedActivity()).setup().get();
        ListView list = (ListView) history.findViewById(R.id.video_list);
        StandIn.waitFor(() -> list.getAdapter().getCount() == 3);
        String[] expected = {item(home, 1).getId(), item(home, 3).getId(), item(home, 2).getId()};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], item(list, i).getId());
        }

        list.performItemClick(null, 1, 0);
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(expected[1], ((VideoItem) open.getSerializableExtra(ActivityDetail.EXTRA_VIDEO_INFO)).getId());

        // A long press on entry 1 asks to delete it. After confirming, two rows remain, the former
        // third entry moves up, and its id disappears from the stored JSON.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        confirm();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(expected[2], item(list, 1).getId());
        assertEquals(-1, stored().indexOf(expected[1]));

        // Clearing after confirmation removes the preference key itself, so stored() returns null
        // rather than an empty list.
        history.findViewById(R.id.header_click).performClick();
        confirm();
        assertEquals(0, list.getAdapter().getCount());
        assertNull(stored());
    }

    @Test
    public void aDownloadPlayedFromTheManagerJoinsTheHistoryAndKeepsTheOthers() throws Exception {
        // Fetches the first home page straight from the server and adds its first video, giving
        // one entry that must survive the next add.
        String home = HttpUtils.get(String.format(ApiUrls.getHomeListUrl(), App.getSettings().getGamerFavId(), 1));
        ActivityHistory.addToHistory(new VideoItem(new JSONObject(home).getJSONArray("videos").getString(0)));
        StandIn.waitFor(() -> stored() != null);
        // the fields a finished download keeps, as the manager tab records it
        VideoItem download = new VideoItem();
        download.setId("v1021");
        download.setTitle("小北说游戏：辅助视野布置技巧");
        download.setThumbnail(ApiUrls.getBaseUrl() + "/img/9467bd.png");
        download.setDuration("388.0");
        download.setPublished("2024-03-22 22:30:00");
        // Added second, so it must head both the stored list and the screen.
        ActivityHistory.addToHistory(download);
        StandIn.waitFor(() -> stored().contains("v1021"));
        ActivityHistory history = Robolectric.buildActivity(ActivityHistory.class).create().get();
        ListView list = (ListView) history.findViewById(R.id.video_list);
        // Sleeping lets the background load finish while the main looper does not run, so the
        // empty adapter checked next shows the rows wait for the UI thread.
        Thread.sleep(500);
        // the load's rows reach the adapter's list on the UI thread, not from the loading thread
        assertEquals(0, list.getAdapter().getCount());
        // The wait runs the posted update. The download added last comes first, and the home video
        // follows it.
        StandIn.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("v1021", item(list, 0).getId());
        assertEquals("v1026", item(list, 1).getId());
    }
}
