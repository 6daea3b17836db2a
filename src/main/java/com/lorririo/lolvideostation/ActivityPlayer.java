/*
 * Full-screen landscape player over the shared PlayerService. onCreate either hands a new
 * PlayerInfo to the service or, when none is given, stays only if something is already playing. It
 * then connects the controller's callbacks to this activity and starts playback into the
 * controller. onResume and onPause move playback between this layout and the floating window, and
 * onDestroy either only detaches the listener, so floating playback goes on, or stops playback.
 * DLNAManager shows a device list, and picking a device runs CastTask, which sends the current URL
 * to that device and pauses local playback on success.
 */
package com.lorririo.lolvideostation;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lorririo.application.App;
import com.lorririo.application.BaseActivity;
import com.lorririo.common.BackgroundTask;
import com.lorririo.common.CommonUtils;
import com.lorririo.config.Config;
import com.lorririo.cyberlink.AVTransportController;
import com.lorririo.cyberlink.DLNAContainer;
import com.lorririo.cyberlink.DLNAManager;
import com.lorririo.model.CacheManager;
import com.lorririo.model.DownloadTask;
import com.lorririo.videostationlib.PlayerController;
import com.lorririo.videostationlib.PlayerFloatCtrl;
import com.lorririo.videostationlib.PlayerInfo;
import com.lorririo.videostationlib.PlayerService;

import org.cybergarage.upnp.Device;

/**
 * 播放界面：PlayerService 的播放布局放在 player_layout 中，PlayerController 在其上层。
 * Started with a PlayerInfo; the "player" route brings none and returns to the playback that
 * is running (e.g. from the floating window).
 */
public class ActivityPlayer extends BaseActivity implements PlayerController.OnCallBackListener,
        PlayerService.PlayerServiceListener, DLNAManager.ItemSelectListener {
    /**
     * Intent key for the PlayerInfo that start puts in and onCreate reads back with
     * getSerializableExtra.
     */
    private static final String EXTRA_PLAYER_INFO = "player_info";

    /**
     * A singleton, so playback can outlive this activity when it floats.
     */
    private PlayerService playerService;
    private PlayerController playerController;
    private FrameLayout playerLayout;
    private DLNAManager dlnaManager;
    // 最小化后在悬浮窗中继续播放，退出时不停止播放
    private boolean isFloatPlay = false;

    /**
     * The PlayerInfo travels in the intent, so what onCreate receives is the copy read back from
     * the extras.
     */
    public static void start(Activity activity, PlayerInfo playerInfo) {
        Intent intent = new Intent(activity, ActivityPlayer.class);
        intent.putExtra(EXTRA_PLAYER_INFO, playerInfo);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locked to landscape, either way round according to the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_player);

        playerService = PlayerService.instance();
        PlayerInfo playerInfo = (PlayerInfo) getIntent().getSerializableExtra(EXTRA_PLAYER_INFO);
        if (playerInfo != null) {
            // startPlay keeps a player that is already there, so the one before is stopped first.
            playerService.stopPlay();
            playerService.setPlayerInfo(playerInfo);
            playerService.saveCoverPath(Config.THUMB_PATH);
        } else if (!playerService.isPlaying()) {
            // Nothing to show: finishing here happens before any view is bound, so
            // playerController stays null and onDestroy skips its teardown.
            finish();
            return;
        }

        playerLayout = (FrameLayout) findViewById(R.id.player_layout);
        playerController = (PlayerController) findViewById(R.id.player_controller);
        // The controller starts with the saved bullet-comment and multi-play switches;
        // onMultiToggle writes the multi-play choice back.
        playerController.setDanmakuSwitch(App.getSettings().isDanmakuSwitch());
        playerController.setMultiPlay(App.getSettings().isPlaymultiSetting());
        playerController.setOnCallBackListener(this);
        // Registers this activity for the service's callbacks; onDestroy removes it again with
        // clearServiceListener or stopPlay.
        playerService.setServiceListener(this);
        playerService.startPlay(playerController);
        playerController.show();

        // The adapter shows the container's own list, the one DLNAManager indexes by position.
        dlnaManager = new DLNAManager(findViewById(R.id.player_dlna_layout), findViewById(R.id.player_dlna_list),
                new CyberDeviceAdapter(this, DLNAContainer.getInstance().getDevices()));
        // onItemSelected is called once a device is chosen from the list.
        dlnaManager.setSelectListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Takes the player layout back, also from the floating window.
        playerService.resumePlay(playerLayout);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Leaving the player keeps playing in the floating window when the setting and the
        // overlay permission allow it; otherwise playback pauses.
        if (!isFinishing()) {
            // Skipped while finishing, because onDestroy then decides whether playback stops or
            // keeps floating.
            playerService.pausePlay(App.getSettings().isPlayerFloat());
        }
    }

    @Override
    protected void onDestroy() {
        if (playerController != null) {
            playerController.destroy();
            // Floating playback keeps running after this screen; only the service's link to this
            // destroyed activity is removed.
            if (isFloatPlay || PlayerFloatCtrl.getInstance().isShowing()) {
                playerService.clearServiceListener();
            } else {
                // Otherwise playback ends together with the screen.
                playerService.stopPlay();
            }
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back first closes an open device list and only leaves the player when no list is shown.
        if (dlnaManager != null && dlnaManager.isVisible()) {
            dlnaManager.hide();
            return;
        }
        super.onBackPressed();
    }

    /**
     * A part of a video still downloading can be played once it is on disk: the task is finished
     * (3) or its download has gone past the part (getState is the part being downloaded).
     */
    @Override
    public boolean checkDownloadNodeValid(PlayerInfo playerInfo) {
        DownloadTask task = CacheManager.getInstance().getTask(playerInfo.getVid());
        // A video with no download task counts as playable. Example: with getCurrentPart 4, play
        // indices 0 to 3 pass and index 4 does not until the download moves on.
        return task == null || task.getStatus() == 3 || playerInfo.getPlayIndex() < task.getCurrentPart();
    }

    @Override
    public void onPlayerCompleted() {
        // Ends the screen; onDestroy then stops playback, unless the floating window is showing.
        finish();
    }

    @Override
    public void onPauseBack() {
    }

    @Override
    public void onResumeBack() {
    }

    @Override
    public void onSectionSelect() {
        // Shows the service's loading view when another section is chosen.
        playerService.showLoadingView();
    }

    @Override
    public void onFinishBack() {
        finish();
    }

    @Override
    public void onSeekToBack(long pos) {
        playerService.seekToBack(pos);
    }

    /**
     * There is no bullet-comment server here, so the switch only changes the buttons.
     */
    @Override
    public void onDanmakuToggle(boolean open) {
    }

    @Override
    public void onDanmakuSend() {
    }

    @Override
    public void onMultiToggle(boolean toggle) {
        // Saved so the next player starts with the same choice, through setMultiPlay in onCreate.
        App.getSettings().setPlaymultiSetting(toggle);
    }

    @Override
    public void onDLNAToggle() {
        if (dlnaManager.isVisible()) {
            dlnaManager.hide();
        } else {
            dlnaManager.show();
        }
    }

    @Override
    public void onMinimizeClick() {
        // When enterFloatPlay refuses, the player stays open. isFloatPlay is set before finish so
        // that onDestroy keeps playback running.
        if (playerService.enterFloatPlay(this)) {
            isFloatPlay = true;
            finish();
        }
    }

    @Override
    public void onItemSelected() {
        dlnaManager.hide();
        // The URL is read here on the main thread, and the target is the device DLNAContainer
        // holds as selected.
        new CastTask(playerService.getCurPlayUrl()).execute(DLNAContainer.getInstance().getSelectedDevice());
    }

    /**
     * 投屏：把当前播放地址交给选中的设备播放
     */
    private class CastTask extends BackgroundTask<Device, Void, Boolean> {
        private String url;

        public CastTask(String url) {
            this.url = url;
        }

        @Override
        protected Boolean doInBackground(Device... devices) {
            // A null device, meaning nothing is selected, fails without any call to the
            // controller.
            return devices[0] != null && AVTransportController.getInstance().setUriAndPlay(devices[0], url);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // The television plays it now, so it pauses here.
                playerService.pausePlay(false);
                CommonUtils.showToastResId(R.string.player_dlna_success);
            } else {
                CommonUtils.showToastResId(R.string.player_dlna_fail);
            }
        }
    }
}
