/*
 * Keeps one shared player alive across screens: a singleton that inflates a layout holding a
 * PlayerView, handles its buffering, info, completion and error callbacks, and moves the layout
 * between a host FrameLayout and the float window. setPlayerInfo must run before startPlay,
 * because it restores the saved item index and position that startPlay passes to the first
 * setPlayerPath. While playing, savePlayPosition writes progress to the "player_record"
 * preferences at most once every five seconds and may also save a PNG cover frame. stopPlay clears
 * the view, info and listener, so the next startPlay builds a fresh layout.
 */
package com.lorririo.videostationlib;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.lorririo.application.BaseApplication;
import com.lorririo.common.CommonUtils2;
import com.floatview.permission.util.FloatPermissionUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 播放控制类，处理播放时的各种回调
 */
public class PlayerService implements PlayerView.OnPlayerBufferingListener, PlayerView.OnPlayerCompletionListener,
        PlayerView.OnPlayerErrorListener, PlayerView.OnPlayerInfoListener {
    /**
     * Callbacks to the host: checkDownloadNodeValid decides whether a non-http item with a vid may
     * be played, and onPlayerCompleted fires just before stopPlay when playback ends or cannot go
     * on.
     */
    public interface PlayerServiceListener {
        boolean checkDownloadNodeValid(PlayerInfo playerInfo);
        void onPlayerCompleted();
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once and lazily, when instance() first touches
     * Holder.
     */
    private static class Holder {
        private static final PlayerService INSTANCE = new PlayerService();
    }

    /**
     * Runs the delayed float show and the error retry on the main thread; stopPlay removes every
     * pending one at once.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    private FrameLayout playerLayout;
    private PlayerView playerView;
    private PlayerServiceListener serviceListener;
    private String saveCoverImagePath;
    private View videoLoadingView;
    private View floatLoadingView;
    private PlayerInfo playerInfo;
    private boolean isLivePlaying = false;// 是否是直播播放，true：直播播放，false：播放平台视频
    /**
     * Offset in ms within the current item: the resume point set by setPlayerInfo, later
     * overwritten with the live position by savePlayPosition.
     */
    private long playPosition;
    /**
     * Zero means nothing has been saved in this session. The first savePlayPosition call only
     * stamps the time, so the earliest write happens more than five seconds later. stopPlay resets
     * it to zero.
     */
    private long lastSavePositionTime = 0;

    private PlayerService() {
    }

    /**
     * http URLs and items without a vid always pass. Otherwise the listener's download check
     * decides, and with no listener the item passes. Expects playerInfo and its current item to be
     * non-null.
     */
    private boolean canPlayCurrentItem() {
        if (playerInfo.getCurPlayItem().url.startsWith("http")) {
            return true;
        } else if (TextUtils.isEmpty(playerInfo.getVid())) {// 直播播放
            return true;
        } else if (serviceListener != null) {
            return serviceListener.checkDownloadNodeValid(playerInfo);
        }

        return true;
    }

    /**
     * Every record read and write uses the private "player_record" preferences. Missing keys read
     * as 0, so a video never played starts at index 0 and position 0.
     */
    private long getRecordPositionSetting(String vid, int resType) {
        SharedPreferences sf = BaseApplication.getInstance().getSharedPreferences("player_record", Context.MODE_PRIVATE);
        return sf.getLong(vid + "_" + resType + "_position", 0);
    }

    private int getRecordSetting(String vid, int resType) {
        SharedPreferences sf = BaseApplication.getInstance().getSharedPreferences("player_record", Context.MODE_PRIVATE);
        return sf.getInt(vid + "_" + resType, 0);
    }

    /**
     * The bare vid key holds either a single-item position or a whole-timeline position, depending
     * on the layout that wrote it.
     */
    private long getRecordSetting(String vid) {
        SharedPreferences sf = BaseApplication.getInstance().getSharedPreferences("player_record", Context.MODE_PRIVATE);
        return sf.getLong(vid, 0);
    }

    public static PlayerService instance() {
        return Holder.INSTANCE;
    }

    /**
     * Removes all three key forms, whichever layout was written. Each removal is a separate
     * asynchronous apply.
     */
    private void removeRecordSetting(String vid, int resType) {
        SharedPreferences sf = BaseApplication.getInstance().getSharedPreferences("player_record", Context.MODE_PRIVATE);
        sf.edit().remove(vid + "_" + resType + "_position").apply();
        sf.edit().remove(vid + "_" + resType).apply();
        sf.edit().remove(vid).apply();
    }

    /**
     * Encodes the bitmap as PNG on a new thread, then recycles it whether or not the write
     * succeeded, so the caller must not use the bitmap after this call.
     */
    private void saveCoverImageToSDCard(final File file, final Bitmap bitmap) {
        //保存截取的bitmap图片
        new Thread(new Runnable() {
            @Override
            public void run() {
                FileOutputStream fOutputStream = null;
                try {
                    fOutputStream = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fOutputStream);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (!bitmap.isRecycled()) {
                        bitmap.recycle();
                    }
                    if (fOutputStream != null) {
                        try {
                            fOutputStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }).start();
    }

    /**
     * Called from the buffering and info callbacks, so it limits itself: it writes only when more
     * than 5000 ms have passed since the last write, the player reports a non-zero position and
     * the video has a vid.
     */
    private void savePlayPosition() {
        if (lastSavePositionTime == 0) {
            lastSavePositionTime = System.currentTimeMillis();
            return;
        }

        if (playerView == null || playerView.getPlayerPosition() == 0) {
            return;
        }

        if (playerInfo.getVid() == null) {
            return;
        }

        // Example: with the last write at t=10000 ms, a call at 14000 does nothing, and a call at
        // 15001 saves and moves the stamp to 15001.
        if (System.currentTimeMillis() - lastSavePositionTime > 5000) {
            lastSavePositionTime = System.currentTimeMillis();
            playPosition = playerView.getPlayerPosition();

            // 播放视频时，保存封面
            if (playerInfo.getDefinition() < 0 && playerView.isPlayerPlaying() && playPosition > 3000
                    && !TextUtils.isEmpty(saveCoverImagePath)) {
                // Reached only for a negative definition, with the video actually playing past
                // 3000 ms and a cover path set. The file name is that path prefix with the vid
                // appended.
                File file = new File(saveCoverImagePath + playerInfo.getVid());
                // A missing file, or one under 100 bytes, counts as having no cover, so the
                // capture is retried on later saves until a large enough file exists.
                if (!file.exists() || file.length() < 100) {
                    Bitmap bitmap = playerView.getBitmap();
                    if (bitmap != null) {
                        saveCoverImageToSDCard(file, bitmap);
                    }
                }
            }

            // There are three record layouts. With a total length, the vid key holds the position
            // plus getPlayStartMillis(). A single-item list stores the plain position under the vid
            // key. Otherwise the index and the position are stored per definition, e.g. vid "a",
            // definition 2 gives keys "a_2" and "a_2_position".
            if (playerInfo.getTotalMillis() > 0) {
                // Example: an item offset of 12000 with getPlayStartMillis 60000 stores 72000.
                // setPlayerInfo later splits this value back into an index and an offset with
                // calPlayIndex.
                setRecordSetting(playerInfo.getVid(), playPosition + playerInfo.getPlayStartMillis());
            } else if (playerInfo.getPlayList().size() == 1) {
                setRecordSetting(playerInfo.getVid(), playPosition);
            } else {
                setRecordPositionSetting(playerInfo.getVid(), playerInfo.getDefinition(), playPosition);
                setRecordSetting(playerInfo.getVid(), playerInfo.getDefinition(), playerInfo.getPlayIndex());
            }
        }
    }

    /**
     * Pairs with the index stored under vid_definition; both are read back in the multi-video
     * branch of setPlayerInfo.
     */
    private void setRecordPositionSetting(String vid, int resType, long pos) {
        SharedPreferences sf = BaseApplication.getInstance().getSharedPreferences("player_record", Context.MODE_PRIVATE);
        sf.edit().putLong(vid + "_" + resType + "_position", pos).apply();
    }

    private void setRecordSetting(String vid, int resType, int index) {
        SharedPreferences sf = BaseApplication.getInstance().getSharedPreferences("player_record", Context.MODE_PRIVATE);
        sf.edit().putInt(vid + "_" + resType, index).apply();
    }

    private void setRecordSetting(String vid, long position) {
        SharedPreferences sf = BaseApplication.getInstance().getSharedPreferences("player_record", Context.MODE_PRIVATE);
        sf.edit().putLong(vid, position).apply();
    }

    /**
     * Detaches the host without stopping playback; after this, completion stops the player without
     * notifying anyone.
     */
    public void clearServiceListener() {
        this.serviceListener = null;
    }

    /**
     * Returns true only when the overlay permission is already granted; the float window then
     * shows the shared layout after 500 ms. Without the permission it starts the request and
     * returns false, so the caller has to retry later.
     */
    public boolean enterFloatPlay(Activity activity) {
        if (FloatPermissionUtils.checkPermission(activity)) {
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PlayerFloatCtrl.getInstance().show(playerLayout);
                }
            }, 500);
            return true;
        } else {
            FloatPermissionUtils.requestPermission(activity);
        }

        return false;
    }

    /**
     * Returns null when no info or no current item is set, for example after stopPlay.
     */
    public String getCurPlayUrl() {
        if (playerInfo != null && playerInfo.getCurPlayItem() != null) {
            return playerInfo.getCurPlayItem().url;
        }

        return null;
    }

    /**
     * startPlay sets the view and both loading views together, and stopPlay clears them together,
     * so the playerView check also covers the loading views.
     */
    public void hideLoadingView() {
        if (playerView == null || playerInfo == null) {
            return;
        }

        videoLoadingView.setVisibility(View.GONE);
        floatLoadingView.setVisibility(View.GONE);
    }

    /**
     * True whenever a player view exists or the float window shows, including while playback is
     * paused.
     */
    public boolean isPlaying() {
        return playerView != null || PlayerFloatCtrl.getInstance().isShowing();
    }

    @Override
    public void onBuffering(int percent) {
        // Buffering updates act as a periodic tick for the limited position save.
        savePlayPosition();
    }

    @Override
    public void onCompletion() {
        // Ignores callbacks that arrive after stopPlay has cleared the shared state.
        if (playerView == null || playerInfo == null) {
            return;
        }

        // When a next item exists (getNextPlayItem moves to it) or the stream is live, the
        // current item's URL is loaded from 0. At the real end, the saved record is removed so the next start is not resumed
        // near the end.
        if (playerInfo.getNextPlayItem() != null || isLivePlaying) {
            // When the host reports the item unavailable, a toast is shown, the host is told
            // playback is complete and everything is torn down.
            if (canPlayCurrentItem()) {
                playerView.setPlayerPath(playerInfo.getCurPlayItem().url, 0);
                showLoadingView();
            } else {
                CommonUtils2.showToastResId(R.string.player_downing_finish);
                if (serviceListener != null) {
                    serviceListener.onPlayerCompleted();
                }
                stopPlay();
            }
        } else {
            removeRecordSetting(playerInfo.getVid(), playerInfo.getDefinition());
            if (serviceListener != null) {
                serviceListener.onPlayerCompleted();
            }
            stopPlay();
        }
    }

    /**
     * Shows loading and reloads the current item from 0 after 3000 ms. The runnable checks the
     * state again because stopPlay may run in between. Every error schedules another retry. The
     * false result is not read by PlayerView.
     */
    @Override
    public boolean onError(int errorCode, int extra) {
        if (playerView == null || playerInfo == null) {
            return false;
        }

        showLoadingView();
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (playerView != null && playerInfo != null) {
                    playerView.setPlayerPath(playerInfo.getCurPlayItem().url, 0);
                }
            }
        }, 3000);
        return false;
    }

    /**
     * Video start and buffering end hide the overlay, and buffering start shows it. Every info
     * event, whatever its code, also triggers the limited save. PlayerView discards the true
     * result.
     */
    @Override
    public boolean onInfo(int what, int extra) {
        if (playerView == null || playerInfo == null) {
            return false;
        }

        switch (what) {
            case PlayerView.PLAYER_INFO_VIDEO_START:
                hideLoadingView();
                break;

            case PlayerView.PLAYER_INFO_BUFFERING_START:
                showLoadingView();
                break;

            case PlayerView.PLAYER_INFO_BUFFERING_END:
                hideLoadingView();
                break;
        }
        savePlayPosition();
        return true;
    }

    /**
     * With isFloat and the permission, playback moves to the float window instead of pausing;
     * otherwise it pauses only if actually playing. Unlike enterFloatPlay, this shows at once and
     * never requests the permission.
     */
    public void pausePlay(boolean isFloat) {
        if (isFloat && FloatPermissionUtils.checkPermission(BaseApplication.getInstance())) {
            PlayerFloatCtrl.getInstance().show(playerLayout);
            return;
        }

        if (playerView != null && playerView.isPlayerPlaying()) {
            playerView.pausePlayer();
        }
    }

    /**
     * Does nothing until startPlay has built the layout. Resumes playback, hides the float window
     * and inserts the layout at index 0, below the host's other children.
     */
    public void resumePlay(FrameLayout parentView) {
        if (parentView == null || playerLayout == null || playerView == null) {
            return;
        }

        if (!playerView.isPlayerPlaying()) {
            playerView.resumePlayer();
        }

        if (PlayerFloatCtrl.getInstance().isShowing()) {
            PlayerFloatCtrl.getInstance().hide();
        }

        // A view can have only one parent, so it must be removed first; addView on a child that
        // still has a parent throws.
        FrameLayout parent = (FrameLayout) playerLayout.getParent();
        if (parent != null) {
            parent.removeView(playerLayout);
        }
        parentView.addView(playerLayout, 0);
    }

    public void saveCoverPath(String coverPath) {
        saveCoverImagePath = coverPath;
    }

    /**
     * Seeks on the whole multi-item timeline. A target at or past the total is clamped to 3000 ms
     * before the end; with a total of 100000, a target of 120000 becomes 97000. Within the same
     * item it seeks; otherwise it switches the index and loads that item's URL at the offset.
     */
    public void seekToBack(long position) {
        if (playerView == null || playerInfo == null) {
            return;
        }

        if (position >= playerInfo.getTotalMillis()) {
            position = playerInfo.getTotalMillis() - 3000;
        }

        PlayerInfo.PlayIndex playIndex = playerInfo.calPlayIndex(position);
        if (playIndex.index == playerInfo.getPlayIndex()) {
            playerView.seekPlayerTo(playIndex.pos);
        } else {
            playerInfo.setPlayIndex(playIndex.index);
            playerView.setPlayerPath(playerInfo.getCurPlayItem().url, playIndex.pos);
        }
        showLoadingView();
    }

    /**
     * Resets playPosition, then picks the resume point from the saved record.
     */
    public void setPlayerInfo(PlayerInfo playerInfo) {
        this.playerInfo = playerInfo;
        playPosition = 0;

        // Restores the saved position using the same three layouts savePlayPosition writes. A
        // saved index beyond the current list falls back to the first item at 0. Without a vid
        // (a live room) it starts at 0.
        if (playerInfo.getPlayList().size() == 1 && playerInfo.getVid() != null) {
            playPosition = getRecordSetting(playerInfo.getVid());
            playerInfo.setPlayIndex(0);
        } else if (playerInfo.getTotalMillis() > 0 && playerInfo.getVid() != null) {// 连播
            long pos = getRecordSetting(playerInfo.getVid());
            // Example: total 100000 with a saved 100000 resumes at 97000 rather than at the very
            // end.
            if (pos >= playerInfo.getTotalMillis()) {
                pos = playerInfo.getTotalMillis() - 3000;
            }

            PlayerInfo.PlayIndex playIndex = playerInfo.calPlayIndex(pos);
            playerInfo.setPlayIndex(playIndex.index);
            playPosition = playIndex.pos;
        } else if (playerInfo.getVid() != null) {// 多视频播放
            int index = getRecordSetting(playerInfo.getVid(), playerInfo.getDefinition());
            if (index >= playerInfo.getPlayList().size()) {
                playerInfo.setPlayIndex(0);
                playPosition = 0;
            } else {
                playerInfo.setPlayIndex(index);
                playPosition = getRecordPositionSetting(playerInfo.getVid(), playerInfo.getDefinition());
            }
        }

        // Live means no vid but a scHost is set; in live mode onCompletion reloads the current URL
        // instead of finishing.
        if (playerInfo.getVid() != null || playerInfo.scHost == null) {
            isLivePlaying = false;
        } else {
            isLivePlaying = true;
        }
    }

    public void setServiceListener(PlayerServiceListener listener) {
        this.serviceListener = listener;
    }

    /**
     * Picks the overlay that matches where the layout is shown: the float one while the float
     * window is up, the in-page one otherwise.
     */
    public void showLoadingView() {
        if (playerView == null || playerInfo == null) {
            return;
        }

        if (PlayerFloatCtrl.getInstance().isShowing()) {
            videoLoadingView.setVisibility(View.GONE);
            floatLoadingView.setVisibility(View.VISIBLE);
        } else {
            videoLoadingView.setVisibility(View.VISIBLE);
            floatLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the layout only on the first call after a stop: it inflates the layout, registers
     * this service for all four callbacks and loads the current item at the restored playPosition.
     * Later calls only attach the new controller, so a video already playing carries on. The
     * controller is flagged live when there is no vid.
     */
    public void startPlay(PlayerController ctrl) {
        if (ctrl == null || playerInfo == null) {
            return;
        }

        ctrl.setParams(playerInfo, playerInfo.getVid() == null);
        if (playerLayout == null || playerView == null) {
            playerLayout = (FrameLayout) LayoutInflater.from(BaseApplication.getInstance())
                    .inflate(R.layout.player_service, null);
            videoLoadingView = playerLayout.findViewById(R.id.video_loading);
            floatLoadingView = playerLayout.findViewById(R.id.float_loading);

            playerView = (PlayerView) playerLayout.findViewById(R.id.surface_view);
            playerView.setOnPlayerCompletionListener(this);
            playerView.setOnPlayerErrorListener(this);
            playerView.setOnPlayerInfoListener(this);
            playerView.setOnPlayerBufferingListener(this);
            playerView.setPlayerPath(playerInfo.getCurPlayItem().url, playPosition);
        }

        playerView.setPlayerController(ctrl);
    }

    /**
     * Hides the float window, cancels pending delayed runnables, resets the save limit and drops
     * the listener, views and info before stopping the player. setPlayerInfo must be called again
     * before the next startPlay.
     */
    public void stopPlay() {
        PlayerFloatCtrl.getInstance().hide();

        mainHandler.removeCallbacksAndMessages(null);
        lastSavePositionTime = 0;
        serviceListener = null;
        videoLoadingView = null;
        floatLoadingView = null;
        playerLayout = null;
        playerInfo = null;

        if (playerView != null) {
            playerView.stopPlayer();
            playerView = null;
        }
    }
}
