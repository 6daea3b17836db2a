/*
 * Drives ActivityPlayer, the floating window, renderer casting and ActivityPlayerWeb through their
 * views under Robolectric. Before each test, media() makes every shadow MediaPlayer report 10 s of
 * media that is ready 100 ms after opening, and records each player the app creates, so current()
 * always means the newest one. play() captures the intent that ActivityPlayer.start sends from a
 * throwaway caller, builds the player from it and idles 200 ms so the stream is already playing.
 * Tests then advance the main looper with idle() to make parts end, errors retry and windows
 * appear. They check playback through plays(). Each test ends with back and pause/stop/destroy so
 * no playback carries over.
 */
package com.lorririo.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorririo.cyberlink.DLNAContainer;
import com.lorririo.cyberlink.DLNAService;
import com.lorririo.lolvideostation.ActivityMain;
import com.lorririo.lolvideostation.ActivityPlayer;
import com.lorririo.lolvideostation.ActivityPlayerWeb;
import com.lorririo.lolvideostation.R;
import com.lorririo.testing.StandIn;
import com.lorririo.videostationlib.PlayerFloatCtrl;
import com.lorririo.videostationlib.PlayerInfo;

import org.cybergarage.upnp.Service;
import org.cybergarage.upnp.ControlPoint;
import org.cybergarage.upnp.Device;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Issue 6, jobs 4 to 7: the video player, floating playback, casting and the web player. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    /**
     * Runs as a JUnit rule around every test; the tests here also use its static waitFor polling
     * and its server.
     */
    @Rule
    public StandIn standIn = new StandIn();

    /**
     * Filled by the create listener in creation order; a new instance per test, so its size counts
     * how many times a stream was opened during that test.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void media() {
        // Every stream or part lasts 10 s and is ready 100 ms after it is opened.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        // Registered before any activity is built so that no player the app creates is missed by
        // current().
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** A video as the detail screen builds it (vid, definition, parts with lengths). */
    private static PlayerInfo video(String vid, int parts) {
        PlayerInfo info = new PlayerInfo();
        info.setVid(vid);
        info.setTitle("video " + vid);
        info.setDefinition(1);
        // Each part gets length 10, matching the 10000 ms the shadow reports, so three parts give
        // a 30 s seek range.
        for (int i = 0; i < parts; i++) {
            info.getPlayList().add(new PlayerInfo.PlayItem("http://127.0.0.1/media/" + vid + "_" + i + ".mp4", 10));
        }
        return info;
    }

    private static PlayerInfo live() {
        PlayerInfo info = new PlayerInfo();
        info.setTitle("live");
        // One item of length 0 with an empty scHost; the first test checks that such a playlist
        // gets a disabled seek bar and is reopened when it ends.
        info.getPlayList().add(new PlayerInfo.PlayItem("http://127.0.0.1/media/live.flv", 0));
        info.scHost = "";
        return info;
    }

    /** Starts the player with the intent ActivityPlayer.start builds; the stream gets ready. */
    private static ActivityController<ActivityPlayer> play(PlayerInfo info) {
        // The caller exists only so its shadow can hand back the intent start() fires; nothing
        // else uses it.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ActivityPlayer.start(caller, info);
        ActivityController<ActivityPlayer> c = Robolectric.buildActivity(ActivityPlayer.class, shadowOf(caller).getNextStartedActivity()).setup();
        // 200 ms is past the 100 ms prepare delay, so the player has started by the time the
        // controller is returned.
        idle(200);
        return c;
    }

    private static void idle(long ms) {
        // idleFor moves the main looper's clock forward by ms and runs everything due in that
        // span, such as completion of a 10 s part or a delayed retry.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private MediaPlayer current() {
        // The newest player is the one in use after a part change or a reopen; this throws if
        // nothing was opened yet.
        return players.get(players.size() - 1);
    }

    private boolean plays(String url, int position) {
        ShadowMediaPlayer shadow = shadowOf(current());
        // The 300 ms tolerance absorbs idle steps: expecting 2500 accepts raw positions 2201 to
        // 2799.
        return shadow.getDataSource().equals(DataSource.toDataSource(url)) && current().isPlaying()
                && Math.abs(shadow.getCurrentPositionRaw() - position) < 300;
    }

    private static void swipe(View view, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // All events share the start time t and span 120 ms of event time; five evenly spaced
        // moves follow, e.g. x from 200 to 300 passes 220, 240, 260, 280 and 300.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x1, y1, 0));
    }

    @Test
    public void partsPlayInOrderFromTheRememberedPositionAndALiveRoomAfterwardsStartsAtZero() {
        // The player_record preferences are keyed by vid and hold the position in milliseconds
        // counted across all parts.
        SharedPreferences record = RuntimeEnvironment.getApplication().getSharedPreferences("player_record", 0);
        PlayerInfo info = video("v1", 3);
        ActivityController<ActivityPlayer> c = play(info);
        assertTrue(plays(info.getPlayList().get(0).url, 0));
        // Part 0 ends: part 1 follows from its start.
        idle(10000);
        assertTrue(plays(info.getPlayList().get(1).url, 0));
        idle(4000);
        // The position is written on the player's reports at most every 5 s (real clock); paused,
        // it stays 4 s into part 1.
        c.get().findViewById(R.id.player_ctrl_pause).performClick();
        // Pausing alone writes nothing; the buffering-end info code 702 is fired again and again
        // until a position has been written, because writes are throttled on the real clock.
        StandIn.waitFor(() -> {
            shadowOf(current()).invokeInfoListener(702, 0);
            return record.contains("v1");
        });
        long saved = record.getLong("v1", 0);
        // Across parts: 10000 ms for part 0 plus about 4000 into part 1, so 14000 within 200 ms.
        assertTrue(saved > 13800 && saved < 14200);
        c.get().findViewById(R.id.player_ctrl_back).performClick();
        c.pause().stop().destroy();

        // Played again, it resumes in part 1; after the last part the player closes and forgets the place.
        c = play(video("v1", 3));
        // Resuming maps the saved total back to a part: about 14000 minus part 0's 10000 is about
        // 4000 into part 1.
        assertTrue(plays(info.getPlayList().get(1).url, (int) saved - 10000));
        // Covers the remaining 6 s of part 1 and all 10 s of part 2, so the last part ends.
        idle(20000);
        assertTrue(c.get().isFinishing());
        assertFalse(record.contains("v1"));
        c.pause().stop().destroy();

        // A live room opened next starts at 0, has no seek bar and no swipe seek.
        c = play(live());
        assertTrue(plays("http://127.0.0.1/media/live.flv", 0));
        assertFalse(c.get().findViewById(R.id.player_ctrl_seekbar).isEnabled());
        // On a video a 100 px rightward swipe would seek; here the position must stay at 0.
        swipe(c.get().findViewById(R.id.player_controller), 200, 200, 300, 200);
        assertTrue(plays("http://127.0.0.1/media/live.flv", 0));
        // A live stream that ends is opened again.
        idle(10000);
        assertTrue(plays("http://127.0.0.1/media/live.flv", 0) && !c.get().isFinishing());
        c.get().onBackPressed();
        c.pause().stop().destroy();
    }

    @Test
    public void controlsPauseSeekSwipeSpeedPartListAndRetryAfterAnError() {
        PlayerInfo info = video("v2", 3);
        ActivityController<ActivityPlayer> c = play(info);
        ActivityPlayer player = c.get();
        View pause = player.findViewById(R.id.player_ctrl_pause);
        // The pause button toggles: the first click pauses, the second resumes the same player.
        pause.performClick();
        assertFalse(current().isPlaying());
        pause.performClick();
        assertTrue(current().isPlaying());

        // The seek bar spans the three parts: 3/4 of 30 s is 2.5 s into part 2.
        SeekBar bar = player.findViewById(R.id.player_ctrl_seekbar);
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        drag.onStartTrackingTouch(bar);
        // With 30 s in total, 3/4 is 22500 ms, which falls in part 2 (20000 to 30000) at offset
        // 2500.
        bar.setProgress(750);
        drag.onStopTrackingTouch(bar);
        // Lets the newly opened part get past its 100 ms prepare.
        idle(200);
        assertTrue(plays(info.getPlayList().get(2).url, 2500));
        // A swipe to the left over 30% of the width goes back 60 s, which stops at the start.
        int width = player.getResources().getDisplayMetrics().widthPixels;
        View screen = player.findViewById(R.id.player_controller);
        // 60% to 30% of the width is a 30% leftward swipe; going back 60 s from 22.5 s would go
        // below zero, so playback lands at part 0, position 0.
        swipe(screen, width * 0.6f, 200, width * 0.3f, 200);
        idle(200);
        assertTrue(plays(info.getPlayList().get(0).url, 0));

        // Upward swipes: volume on the right half, brightness on the left.
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // 80% of the width is on the right half; the finger moves 200 px up.
        swipe(screen, width * 0.8f, 300, width * 0.8f, 100);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        swipe(screen, width * 0.2f, 300, width * 0.2f, 100);
        // The left-half swipe must leave the window's brightness above 0.3.
        assertTrue(player.getWindow().getAttributes().screenBrightness > 0.3f);

        player.findViewById(R.id.player_ctrl_speed_up).performClick();
        // One step up from normal speed is labelled x1.2.
        assertEquals("x1.2", ((TextView) player.findViewById(R.id.player_ctrl_speed_txt)).getText().toString());

        // Part list: switch to parts, open the list, pick part 2.
        player.findViewById(R.id.player_ctrl_multi).performClick();
        player.findViewById(R.id.player_ctrl_select).performClick();
        idle(100);
        ListView parts = player.findViewById(R.id.player_ctrl_content);
        // Position 2 is the third part, which must start from 0.
        shadowOf(parts).performItemClick(2);
        idle(200);
        assertTrue(plays(info.getPlayList().get(2).url, 0));

        // An error shows the loading view and opens the same part again 3 s later.
        int opened = players.size();
        shadowOf(current()).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        assertEquals(View.VISIBLE, player.findViewById(R.id.video_loading).getVisibility());
        // 3200 ms covers the 3 s retry delay plus the 100 ms prepare of the reopened part.
        idle(3200);
        assertEquals(opened + 1, players.size());
        assertTrue(plays(info.getPlayList().get(2).url, 0));
        assertEquals(View.GONE, player.findViewById(R.id.video_loading).getVisibility());
        c.get().onBackPressed();
        c.pause().stop().destroy();
    }

    @Test
    public void oneHeadsetPressPausesOnceAndASwipeReadsTheControllerNotTheScreen() {
        // A single part of 10 s, so nothing here depends on part changes.
        ActivityController<ActivityPlayer> c = play(video("v4", 1));
        ActivityPlayer player = c.get();
        View controller = player.findViewById(R.id.player_controller);
        // Danmaku is on by default, so its send button shows, as switching it on leaves it.
        assertEquals(View.VISIBLE, player.findViewById(R.id.player_danmaku_send).getVisibility());
        // One press sends a down and an up: it pauses once, and both are taken.
        assertTrue(controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK)));
        assertTrue(controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
        assertFalse(current().isPlaying());
        // With the controller 300 px below the screen top, an upward swipe on the right raises the volume.
        AudioManager audio = (AudioManager) player.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        float x = player.getResources().getDisplayMetrics().widthPixels * 0.8f;
        long t = SystemClock.uptimeMillis();
        // Seven events: a down at y 600, moves 40 px up each, an up at y 360; the finger stays at
        // 80% of the width.
        for (int i = 0; i <= 6; i++) {
            MotionEvent e = MotionEvent.obtain(t, t + i * 20, i == 0 ? MotionEvent.ACTION_DOWN
                    : i == 6 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x, 600 - i * 40, 0);
            // offsetLocation shifts only the view-local y by 300, so the local y runs from 300 to
            // 60 while the raw position is 300 px lower.
            e.offsetLocation(0, -300);
            controller.dispatchTouchEvent(e);
        }
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        player.onBackPressed();
        c.pause().stop().destroy();
    }

    @Test
    public void minimizedOrLeftPlaybackGoesOnInTheFloatingWindowAndATapBringsItBack() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ActivityPlayer> c = play(live());
        // Kept so the test can later prove the same view tree is moved into the reopened activity.
        View playerLayout = (View) c.get().findViewById(R.id.surface_view).getParent();
        // Without the overlay permission, minimize asks for it and the player stays.
        c.get().findViewById(R.id.player_ctrl_minimize).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(c.get()).getNextStartedActivity().getAction());
        assertFalse(c.get().isFinishing());

        ShadowSettings.setCanDrawOverlays(true);
        c.get().findViewById(R.id.player_ctrl_minimize).performClick();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        // After the player activity is destroyed, 600 ms lets the floating window show with
        // playback still going.
        idle(600);
        assertTrue(PlayerFloatCtrl.getInstance().isShowing() && current().isPlaying());

        // A tap on the window opens the player again, which takes the same playback back.
        ((View) playerLayout.getParent()).performClick();
        // The reopening intent is started from the application context, so it is read from the
        // application's shadow.
        ActivityController<ActivityPlayer> back = Robolectric.buildActivity(ActivityPlayer.class,
                shadowOf(app).getNextStartedActivity()).setup();
        assertFalse(PlayerFloatCtrl.getInstance().isShowing());
        // assertSame proves the layout was moved rather than recreated; the single entry in
        // players proves no new stream was opened.
        assertSame(back.get().findViewById(R.id.player_layout), playerLayout.getParent());
        assertTrue(current().isPlaying() && players.size() == 1);

        // Leaving the player (not closing it) also floats; coming back ends the window.
        back.pause().stop();
        assertTrue(PlayerFloatCtrl.getInstance().isShowing() && current().isPlaying());
        back.start().resume();
        assertFalse(PlayerFloatCtrl.getInstance().isShowing());
        back.get().onBackPressed();
        back.pause().stop().destroy();
        // After back and destroy nothing floats, so the shared player must have stopped.
        assertFalse(current().isPlaying());
    }

    @Test
    public void discoveryStartsWithTheAppAndThePickedRendererGetsThePlayUrl() {
        // Two renderers; only the first is on the network when discovery starts.
        Device tv = Device.createMediaRenderer("uuid:tv-1", "Living room TV");
        Device box = Device.createMediaRenderer("uuid:box-2", "TV box");
        ControlPoint.addNetworkDevice(tv);
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<ActivityMain> main = Robolectric.buildActivity(ActivityMain.class).setup();
        Intent started;
        // ActivityMain may start other services first; they are skipped until the DLNAService
        // intent turns up.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (!DLNAService.class.getName().equals(started.getComponent().getClassName()));
        // The system's part: it runs the service the app asked for.
        ServiceController<DLNAService> service = Robolectric.buildService(DLNAService.class, started).create().startCommand(0, 1);
        try {
            // Discovery finishes off the main thread, so the container is polled until it lists
            // the one device.
            StandIn.waitFor(() -> DLNAContainer.getInstance().getDevices().size() == 1);
            // Wi-Fi coming on makes it search again.
            ControlPoint.addNetworkDevice(box);
            // A wifi_state of 3 is WifiManager.WIFI_STATE_ENABLED, which must trigger a second
            // search that finds the box.
            app.sendBroadcast(new Intent("android.net.wifi.WIFI_STATE_CHANGED").putExtra("wifi_state", 3));
            StandIn.waitFor(() -> DLNAContainer.getInstance().getDevices().size() == 2);

            ActivityController<ActivityPlayer> c = play(video("v3", 2));
            c.get().findViewById(R.id.player_dlna_toggle).performClick();
            idle(100);
            ListView list = c.get().findViewById(R.id.player_dlna_list);
            // Labels are numbered from 1, so row index 1 reads as the second device.
            assertEquals("2. TV box", ((TextView) list.getChildAt(1).findViewById(R.id.cyber_list_text)).getText().toString());
            shadowOf(list).performItemClick(1);
            // Sending to the renderer is asynchronous; the success toast marks that it is done.
            StandIn.waitFor(() -> c.get().getString(R.string.player_dlna_success).equals(ShadowToast.getTextOfLatestToast()));
            Service avt = box.getService("urn:schemas-upnp-org:service:AVTransport:1");
            // The renderer receives the first part's URL and a Play at speed 1, while local
            // playback is expected to be paused.
            assertEquals("http://127.0.0.1/media/v3_0.mp4", avt.getAction("SetAVTransportURI").getArgumentValue("CurrentURI"));
            assertEquals("1", avt.getAction("Play").getArgumentValue("Speed"));
            assertFalse(current().isPlaying());
            c.get().onBackPressed();
            c.pause().stop().destroy();
        } finally {
            service.destroy();
            main.pause().stop().destroy();
            ControlPoint.removeNetworkDevice(tv);
            ControlPoint.removeNetworkDevice(box);
        }
    }

    @Test
    public void webPlayerOpensTheVideosMobilePage() {
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // start takes only a video id; the loaded URL must carry that id unchanged inside the
        // mobile page path.
        ActivityPlayerWeb.start(caller, "XMTIzNDU2");
        ActivityPlayerWeb web = Robolectric.buildActivity(ActivityPlayerWeb.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        WebView page = web.findViewById(R.id.player_web_view);
        assertEquals("https://m.youku.com/video/id_XMTIzNDU2.html", shadowOf(page).getLastLoadedUrl());
        // Back on the web player must finish it.
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }
}
