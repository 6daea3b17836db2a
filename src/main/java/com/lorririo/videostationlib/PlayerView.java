/*
 * Wraps the base video view behind the controller's MediaPlayerControl interface and a small
 * status machine. The constructors register internal media-player listeners that update playStatus
 * and pass events on to the optional listener fields set by the owner. setPlayerPath marks
 * PREPARING and stores a start offset, which the prepared callback applies as a seek. Pause,
 * resume, seek and stop are skipped while IDLE, the state after completion or an error.
 */
package com.lorririo.videostationlib;

import android.content.Context;
import android.util.AttributeSet;

import com.lorririo.common.CommonUtils2;
import com.baidu.cloud.media.player.IMediaPlayer;

/**
 * 该类屏蔽对BDCloudVideoView的访问
 * 职责：
 * --- 对播放类进行一次封装
 * --- 屏蔽下层的接口调用
 */
public class PlayerView extends BDCloudVideoView implements PlayerController.MediaPlayerControl {

    public enum PlayStatus {
        IDLE,
        PREPARING,
        PREPARED,
        CHANGE,
        DESTROY
    }

    public interface OnPlayerBufferingListener {
        void onBuffering(int percent);
    }

    public interface OnPlayerPreparedListener {
        void onPrepared();
    }

    public interface OnPlayerCompletionListener {
        void onCompletion();
    }

    public interface OnPlayerErrorListener {
        boolean onError(int what, int extra);
    }

    public interface OnPlayerInfoListener {
        boolean onInfo(int what, int extra);
    }

    /**
     * Values of onInfo's what argument that PlayerService acts on.
     */
    public static final int PLAYER_INFO_VIDEO_START = 3;
    public static final int PLAYER_INFO_BUFFERING_START = 701;
    public static final int PLAYER_INFO_BUFFERING_END = 702;

    private PlayStatus playStatus = PlayStatus.IDLE;
    /**
     * Start offset in ms, held until the prepared callback, where it is applied as a seek and
     * cleared; 0 means no seek.
     */
    private int seekToPosition = 0;
    private OnPlayerBufferingListener bufferingListener;
    private OnPlayerCompletionListener completionListener;
    private OnPlayerErrorListener errorListener;
    private OnPlayerInfoListener infoListener;
    private OnPlayerPreparedListener preparedListener;

    public PlayerView(Context context) {
        super(context);
        initListeners();
    }

    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initListeners();
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initListeners();
    }

    /**
     * Marks PREPARED before notifying, so isPlayerPlaying can report true from then on, then
     * applies any pending offset once.
     */
    private IMediaPlayer.OnPreparedListener onPreparedListener = new IMediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(IMediaPlayer mp) {
            CommonUtils2.logDebug("PlayerView onPrepared");
            playStatus = PlayStatus.PREPARED;
            if (preparedListener != null) {
                preparedListener.onPrepared();
            }

            if (seekToPosition > 0) {
                seekTo(seekToPosition);
                seekToPosition = 0;
            }
        }
    };

    /**
     * Forwards to the owner, but always returns false to the underlying player, whatever the owner
     * returns.
     */
    private IMediaPlayer.OnInfoListener onInfoListener = new IMediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(IMediaPlayer mp, int what, int extra) {
            CommonUtils2.logDebug("PlayerView onInfo: " + what + ", " + extra);
            if (infoListener != null) {
                infoListener.onInfo(what, extra);
            }
            return false;
        }
    };

    /**
     * Sets status back to IDLE before notifying, so controls that check IDLE are skipped until the
     * next setPlayerPath.
     */
    private IMediaPlayer.OnCompletionListener onCompletionListener = new IMediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(IMediaPlayer mp) {
            CommonUtils2.logDebug("PlayerView onCompletion");
            playStatus = PlayStatus.IDLE;
            if (completionListener != null) {
                completionListener.onCompletion();
            }
        }
    };

    /**
     * Same IDLE reset as on completion; the owner's return value is not passed on.
     */
    private IMediaPlayer.OnErrorListener onErrorListener = new IMediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(IMediaPlayer mp, int what, int extra) {
            CommonUtils2.logDebug("PlayerView onError: " + what + ", " + extra);
            playStatus = PlayStatus.IDLE;
            if (errorListener != null) {
                errorListener.onError(what, extra);
            }
            return false;
        }
    };

    private IMediaPlayer.OnBufferingUpdateListener bufferingUpdateListener = new IMediaPlayer.OnBufferingUpdateListener() {

        @Override
        public void onBufferingUpdate(IMediaPlayer mp, int percent) {
            CommonUtils2.logDebug("PlayerView onBufferingUpdate: " + percent);
            if (bufferingListener != null) {
                bufferingListener.onBuffering(percent);
            }
        }
    };

    /**
     * Runs from every constructor, so every instance routes player events through the fields
     * above. Also sets the access key and hides the cache info display.
     */
    private void initListeners() {
        setAK("YOUR_BAIDU_CLOUD_AK");
        setOnInfoListener(onInfoListener);
        setOnErrorListener(onErrorListener);
        setOnPreparedListener(onPreparedListener);
        setOnCompletionListener(onCompletionListener);
        setOnBufferingUpdateListener(bufferingUpdateListener);
        showCacheInfo(false);
    }

    @Override
    public long getPlayerDuration() {
        return getDuration();
    }

    @Override
    public long getPlayerPosition() {
        return getCurrentPosition();
    }

    /**
     * Needs both PREPARED and the base view's isPlaying, so it reports false while PREPARING,
     * after an error and after stop.
     */
    @Override
    public boolean isPlayerPlaying() {
        return (playStatus == PlayStatus.PREPARED && isPlaying());
    }

    @Override
    public void pausePlayer() {
        if (playStatus == PlayStatus.IDLE) {
            return;
        }

        if (isPlaying()) {
            pause();
        }
    }

    @Override
    public void resumePlayer() {
        if (playStatus == PlayStatus.IDLE) {
            return;
        }
        if (!isPlaying()) {
            start();
        }
    }

    @Override
    public void seekPlayerTo(long pos) {
        if (playStatus == PlayStatus.IDLE) {
            return;
        }

        // The offset is cast to int ms for the base seekTo; values past Integer.MAX_VALUE would
        // wrap.
        seekTo((int) pos);
    }

    public void setOnPlayerBufferingListener(OnPlayerBufferingListener listener) {
        this.bufferingListener = listener;
    }

    public void setOnPlayerCompletionListener(OnPlayerCompletionListener listener) {
        this.completionListener = listener;
    }

    public void setOnPlayerErrorListener(OnPlayerErrorListener listener) {
        this.errorListener = listener;
    }

    public void setOnPlayerInfoListener(OnPlayerInfoListener listener) {
        this.infoListener = listener;
    }

    public void setOnPlayerPreparedListener(OnPlayerPreparedListener listener) {
        this.preparedListener = listener;
    }

    @Override
    public void setPlaybackSpeed(float speed) {
        setSpeed(speed);
    }

    /**
     * Hands the controller this view as its media-player control and builds its controls; a null
     * controller is ignored.
     */
    public void setPlayerController(PlayerController ctrl) {
        if (ctrl != null) {
            ctrl.setMediaPlayer(this);
            ctrl.initControllerView();
        }
    }

    /**
     * Loads a new source: sets PREPARING, stores the offset for the prepared callback, then
     * starts. PlayerService calls this with 0 to restart an item after completion or an error.
     */
    @Override
    public void setPlayerPath(String url, long pos) {
        CommonUtils2.logDebug("PlayerView setPlayerPath: " + url);
        playStatus = PlayStatus.PREPARING;
        seekToPosition = (int) pos;
        setVideoPath(url);
        start();
    }

    /**
     * A player that finished or failed is already IDLE and is not stopped again; otherwise the
     * status becomes DESTROY before stopPlayback.
     */
    @Override
    public void stopPlayer() {
        if (playStatus == PlayStatus.IDLE) {
            return;
        }

        playStatus = PlayStatus.DESTROY;
        stopPlayback();
    }
}
