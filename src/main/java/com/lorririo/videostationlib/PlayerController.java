/*
 * Draws a video player's control overlay (top bar, bottom bar, speed options and a playlist) over
 * a player that it drives through MediaPlayerControl, and reports user actions to an
 * OnCallBackListener. The constructor registers a battery receiver, which destroy removes.
 * setParams, setMediaPlayer and the optional setters must run before initControllerView, which
 * inflates the layout once and reads PlayerInfo. show and hide use a Handler that refreshes
 * progress about once a second and fades the bars after a timeout. Drag gestures seek, change
 * music volume or change window brightness, and the seek is applied when the finger lifts. When
 * PlayerInfo has a list total and multi mode is off, the bar and seeks cover the whole playlist
 * rather than the current item.
 */
package com.lorririo.videostationlib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorririo.common.CommonUtils2;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Class-level suppressions cover the null-parent row inflation in the adapter and the touch
 * handling in onTouchEvent, which has no performClick call.
 */
@SuppressLint({"InflateParams", "ClickableViewAccessibility"})
public class PlayerController extends FrameLayout implements View.OnClickListener, AdapterView.OnItemClickListener {
    // Player operations the controller calls. Positions and durations are in milliseconds, because
    // generateTime divides them by 1000 to get seconds.
    public interface MediaPlayerControl {
        long getPlayerDuration();

        boolean isPlayerPlaying();

        long getPlayerPosition();

        void seekPlayerTo(long pos);

        /**
         * Loads a new source and starts it at the seek offset in milliseconds. It is used when a
         * playlist row or a whole-list seek changes the current item.
         */
        void setPlayerPath(String path, long seek);

        /**
         * Receives the multiplier taken from mSpeedArray.
         */
        void setPlaybackSpeed(float multiplier);

        /**
         * Receives the mode value that MyGestureListener toggles on a double tap. The value is
         * passed through unchanged.
         */
        void setVideoScalingMode(int mode);

        void pausePlayer();

        void resumePlayer();

        void stopPlayer();
    }

    // 播放器回调
    public interface OnCallBackListener {
        void onPauseBack();

        void onResumeBack();

        /**
         * Fired after a playlist row switches the current item.
         */
        void onSectionSelect();

        void onFinishBack();

        /**
         * Receives a whole-list position in whole-list mode. In that mode the controller does not
         * seek by itself, so without a listener the drag has no effect.
         */
        void onSeekToBack(long pos);

        void onDanmakuToggle(boolean open);

        void onDanmakuSend();

        /**
         * Receives the new isMultiPlay value after the multi button toggles it.
         */
        void onMultiToggle(boolean toggle);

        void onDLNAToggle();

        void onMinimizeClick();
    }

    // Auto-hide delay in milliseconds, used by show() and after every click or seek-bar release.
    private static final int sDefaultTimeout = 5000;
    // Handler message codes: FADE_OUT hides the bars and SHOW_PROGRESS refreshes the progress.
    private static final int FADE_OUT = 1;
    private static final int SHOW_PROGRESS = 2;

    private MediaPlayerControl playerControl;
    private OnCallBackListener callBackListener;
    // Set by setParams. initControllerView, setProgress, the seek listener and the click handlers
    // dereference it, so setParams must come first.
    private PlayerInfo playInfo;

    private PlayListAdapter mPlayListAdapter;

    private Context mContext;
    private GestureDetector mGestureDetector;
    private ListView mPlayList;
    private LinearLayout mPlayListLayout, mPlayerOption, mPlayerBottomBar;
    private FrameLayout mPlayerOperation;
    private RelativeLayout mPlayerTopbar;
    private AudioManager mAudioManager;
    private Button minimizeButton, dlnaButton, danmakuToggleButton, danmakuSendButton;
    private ImageButton mPauseButton, mPlayerBack;
    private ImageButton mPlayerSpeedUp, mPlayerSpeedDown;
    private ImageView mPlayerOperationBg, mPlayerOperationFull, mPlayerOperationPercent, mPlayerBravoReplay, mPlayerBatteryView,
            mPlayerMoreView;
    private SeekBar mProgress;
    private TextView mEndTime, mCurrentTime, mPlayerSpeedTxt, mPlayerTitle, mPlayerTime, multiButton, multiSelect;
    private View mRootView, heartView;

    // Bar length in milliseconds, saved by the last setProgress. The seek listener maps the 0–1000
    // progress onto it, so it is the list total in whole-list mode.
    private long mDuration;
    // The lock flag blocks the back button, double tap and scroll gestures. The replay flag is
    // true while a replay runs toward mBravoReplayPosition.
    private volatile boolean mPlayerLockFlag, mBravoReplayFlag;
    // isShowing tracks whether the bars are visible. mDragging stops setProgress and the progress
    // loop from moving the thumb while the user holds it.
    private boolean isLive = false, isShowing, mDragging, isDanmakuSwitch = false, isMultiPlay = false;
    // Holds whether the gesture detector consumed the previous touch event. onTouchEvent reads it
    // before updating it, so on ACTION_UP it describes the last move.
    private boolean isGesture = false;
    // viewOptionState is 0 for no panel, 1 for the option panel and 2 for the playlist, and
    // setVisibility restores that panel when the bars reappear. mBatteryPercent stays at 100 until
    // the first battery broadcast.
    private int screenWidth, screenHeight, viewOptionState, mMaxVolume, mBatteryPercent = 100;

    // Horizontal drag as a fraction of screen width, measured from the down point. It is applied
    // as a seek on ACTION_UP and then reset.
    private float percentSeekValue = 0f;
    // The value -1 means no baseline has been captured yet. The first vertical scroll of a gesture
    // stores the current brightness or volume, and ACTION_UP resets both to -1.
    private float brightness = -1f;
    private int volumeChange = -1;
    private long mBravoReplayPosition;
    // Length of the replay jump-back: 10000 ms, that is 10 seconds.
    private final int mBravoReplayMillis = 10000;
    // 速度播放对应值
    private float[] mSpeedArray = {0.5f, 0.8f, 1f, 1.2f, 1.5f, 1.9f};
    private int mSpeedPos = 2;

    // 控制栏显示
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case FADE_OUT:
                    hide();
                    break;
                case SHOW_PROGRESS:
                    // The loop stops once the bars are hidden or a drag starts, and show()
                    // restarts it.
                    if (!mDragging && isShowing) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        // Schedules the next tick for the next whole second of playback. For
                        // example, at position 12345 the delay is 1000 − 345 = 655 ms, so the
                        // seconds label changes on the boundary.
                        sendMessageDelayed(msg, 1000 - (setProgress() % 1000));
                        updatePausePlay();
                    }
                    break;
            }
        }
    };

    // 播放进度调整事件
    private SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // setProgress's own setProgress calls also reach this method. Ignoring them avoids
            // rewriting the label from a rounded value.
            if (!fromuser) {
                return;
            }
            if (null != mCurrentTime) {
                // Example: mDuration 600000 and progress 250 give 150000 ms, shown as "02:30".
                long newposition = (mDuration * progress) / 1000L;
                mCurrentTime.setText(generateTime(newposition));
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            mDragging = true;
            // A one-hour timeout keeps the bars from fading in the middle of a long drag.
            show(3600000);
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // With no list total, or in multi mode, the value is a position inside the current
            // item and can be sought directly. Otherwise it is a whole-list position that the
            // listener must resolve.
            if (playInfo.getTotalMillis() == 0 || isMultiPlay) {
                playerControl.seekPlayerTo((mDuration * bar.getProgress()) / 1000L);
            } else {
                if (null != callBackListener) {
                    callBackListener.onSeekToBack((mDuration * bar.getProgress()) / 1000L);
                }
            }
            // The SHOW_PROGRESS that show() queues is handled only after this method returns, so
            // mDragging is already false when it runs.
            show(sDefaultTimeout);
            mDragging = false;
        }
    };

    // One Toast is reused so that quick messages replace each other instead of queuing.
    private Toast toast = null;

    // This is the only constructor, the layout-inflation one. It registers a receiver, so the
    // owner must call destroy.
    public PlayerController(Context context, AttributeSet attrs) {
        super(context, attrs);
        initController(context);
    }

    // Polls every 500 ms while a replay runs. When playback reaches the saved position, it clears
    // the replay and restores speed index 2. Polling stops if the flag is cleared elsewhere or
    // playerControl is null.
    private void checkBravoReplayFinish() {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (null != playerControl && mBravoReplayFlag) {
                    if (playerControl.getPlayerPosition() >= mBravoReplayPosition) {
                        mBravoReplayPosition = 0;
                        mBravoReplayFlag = false;
                        setPlayerSpeedFunction(2);
                        showToast(R.string.player_ctrl_replay_end);
                    } else {
                        checkBravoReplayFinish();
                    }
                }
            }
        }, 500);
    }

    // Chooses pause or resume from the player's current state, tells the listener, and then
    // refreshes the button icon. playerControl must already be set.
    private void doPauseResume() {
        if (playerControl.isPlayerPlaying()) {
            playerControl.pausePlayer();
            if (null != callBackListener) {
                callBackListener.onPauseBack();
            }
        } else {
            playerControl.resumePlayer();
            if (null != callBackListener) {
                callBackListener.onResumeBack();
            }
        }
        updatePausePlay();
    }

    // Converts milliseconds to mm:ss without wrapping into hours. For example, 3725000 ms is 3725
    // s, shown as "62:05".
    private String generateTime(long position) {
        int totalSeconds = (int) (position / 1000);

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60);
        return String.format(Locale.getDefault(), "%02d:%02d", minutes, seconds);
    }

    private String getCurrentSystemTime() {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm", Locale.getDefault());
        return sdf.format(new Date());
    }

    /***
     * 获取系统亮度
     */
    private float getScreenBrightness() {
        // The system setting ranges from 0 to 255 and is scaled to the 0–1 window range, so 128
        // gives about 0.502. If the setting is missing, the result is 0.
        ContentResolver cr = mContext.getContentResolver();
        int screenBrightness = 0;
        try {
            screenBrightness = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return screenBrightness / 255.0f;
    }

    private void initController(Context ctx) {
        // 注册广播
        ctx.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        mAudioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mGestureDetector = new GestureDetector(ctx, new MyGestureListener());
        // Screen size is read once at construction. The scroll fractions divide by these values.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        mContext = ctx;
    }

    // Looks up and wires every child view of the inflated layout, and sets the initial visibility
    // from playInfo and the flags set beforehand.
    private void initControllerView(View v) {
        // List Operation=============
        mPlayListLayout = (LinearLayout) v.findViewById(R.id.player_ctrl_list);
        // The adapter wraps playInfo's item list and starts with the current play index
        // highlighted.
        mPlayListAdapter = new PlayListAdapter(mContext, playInfo.getPlayList());
        mPlayListAdapter.setSelectItem(playInfo.getPlayIndex());
        mPlayList = (ListView) v.findViewById(R.id.player_ctrl_content);
        mPlayList.setOnItemClickListener(this);
        mPlayList.setAdapter(mPlayListAdapter);


        // 播放器选项栏操作
        mPlayerOption = (LinearLayout) v.findViewById(R.id.player_ctrl_option);
        // 加速播放
        mPlayerSpeedUp = (ImageButton) v.findViewById(R.id.player_ctrl_speed_up);
        mPlayerSpeedUp.setOnClickListener(this);
        // 减速播放
        mPlayerSpeedDown = (ImageButton) v.findViewById(R.id.player_ctrl_speed_down);
        mPlayerSpeedDown.setOnClickListener(this);
        // 显示框
        mPlayerSpeedTxt = (TextView) v.findViewById(R.id.player_ctrl_speed_txt);
        mPlayerSpeedTxt.setText(mSpeedPos == 5 ? "x2.0" : "x" + mSpeedArray[mSpeedPos]);
        // 布拉沃复读
        mPlayerBravoReplay = (ImageView) v.findViewById(R.id.player_ctrl_bravo_replay);
        mPlayerBravoReplay.setOnClickListener(this);

        // 播放器操作栏操作
        // 播放器操作栏
        mPlayerOperation = (FrameLayout) v.findViewById(R.id.player_ctrl_operation);
        // 音量、亮度、滑动seek的图标
        mPlayerOperationBg = (ImageView) findViewById(R.id.player_ctrl_operation_bg);
        // 进度条框架
        mPlayerOperationFull = (ImageView) findViewById(R.id.player_ctrl_operation_full);
        // 进度条
        mPlayerOperationPercent = (ImageView) findViewById(R.id.player_ctrl_operation_percent);

        // 播放器顶部栏操作
        // 播放器顶部栏
        mPlayerTopbar = (RelativeLayout) v.findViewById(R.id.player_ctrl_topbar);
        // 后退按钮
        mPlayerBack = (ImageButton) v.findViewById(R.id.player_ctrl_back);
        mPlayerBack.setOnClickListener(this);
        // 标题
        mPlayerTitle = (TextView) v.findViewById(R.id.player_ctrl_title);
        mPlayerTitle.setText(playInfo.getTitle());
        mPlayerTitle.setOnClickListener(this);
        // 系统时间
        mPlayerTime = (TextView) v.findViewById(R.id.player_ctrl_time);
        mPlayerTime.setText(getCurrentSystemTime());
        // 电池
        mPlayerBatteryView = (ImageView) v.findViewById(R.id.player_ctrl_battery);
        // 更多按钮
        mPlayerMoreView = (ImageView) v.findViewById(R.id.player_ctrl_more);
        mPlayerMoreView.setOnClickListener(this);
        // DLNA
        dlnaButton = (Button) v.findViewById(R.id.player_dlna_toggle);
        dlnaButton.setOnClickListener(this);
        // DLNA, and below it danmaku, are offered only when playInfo has a vid or an scHost.
        if (playInfo.getVid() == null && playInfo.scHost == null) {
            dlnaButton.setVisibility(GONE);
        } else {
            dlnaButton.setVisibility(VISIBLE);
        }
        // 最小化按钮
        minimizeButton = (Button) v.findViewById(R.id.player_ctrl_minimize);
        minimizeButton.setOnClickListener(this);
        // 开启关闭弹幕按钮
        danmakuToggleButton = (Button) v.findViewById(R.id.player_danmaku_toggle);
        // The toggle button starts hidden, and the branches below either hide it again or leave it
        // hidden.
        danmakuToggleButton.setVisibility(View.GONE);
        danmakuToggleButton.setOnClickListener(this);
        // 发送弹幕按钮
        danmakuSendButton = (Button) v.findViewById(R.id.player_danmaku_send);
        danmakuSendButton.setOnClickListener(this);
        if (playInfo.getVid() == null && playInfo.scHost == null) {
            danmakuToggleButton.setVisibility(GONE);
            danmakuSendButton.setVisibility(GONE);
        } else if (isDanmakuSwitch) {
            danmakuSendButton.setVisibility(View.VISIBLE);
            danmakuToggleButton.setSelected(true);
        } else {
            danmakuSendButton.setVisibility(View.GONE);
        }

        // 底部操作栏
        // 播放器底部栏
        mPlayerBottomBar = (LinearLayout) v.findViewById(R.id.player_ctrl_bombar);
        // 暂停按钮
        mPauseButton = (ImageButton) v.findViewById(R.id.player_ctrl_pause);
        mPauseButton.setOnClickListener(this);
        // 播放进度
        mProgress = (SeekBar) v.findViewById(R.id.player_ctrl_seekbar);
        mProgress.setOnSeekBarChangeListener(mSeekListener);
        // Live streams cannot be sought from the bar.
        mProgress.setEnabled(!isLive);
        // 播放总时间
        mEndTime = (TextView) v.findViewById(R.id.player_ctrl_time_total);
        // 当前时间
        mCurrentTime = (TextView) v.findViewById(R.id.player_ctrl_time_current);
        heartView = v.findViewById(R.id.player_ctrl_heart);
        multiButton = (TextView) v.findViewById(R.id.player_ctrl_multi);
        multiButton.setOnClickListener(this);
        multiSelect = (TextView) v.findViewById(R.id.player_ctrl_select);
        multiSelect.setOnClickListener(this);
        // A positive list total means whole-list playback is available. The multi button label
        // then shows which mode is active.
        if (playInfo.getTotalMillis() > 0) {
            if (isMultiPlay) {
                multiButton.setVisibility(VISIBLE);
                multiButton.setText(R.string.player_ctrl_total);
                multiSelect.setVisibility(VISIBLE);
                // Returning early keeps multiSelect visible in multi mode and skips the GONE
                // below.
                return;
            } else {
                multiButton.setVisibility(VISIBLE);
                multiButton.setText(R.string.player_ctrl_multi);
            }
        } else {
            // Without a list total, neither the heart view nor the multi button applies.
            heartView.setVisibility(GONE);
            multiButton.setVisibility(GONE);

        }
        multiSelect.setVisibility(GONE);
    }

    /***
     * 设置亮度过程
     */
    private void setBrightnessOperation(float percent) {
        // Adjusts window brightness during a vertical drag on the left half. The context must be
        // an Activity because of the casts below.
        if (mRootView == null || mPlayerOperation == null)
            return;
        // The baseline is taken once per gesture. A non-positive window value means no override is
        // set, so the system setting is used instead, with a floor of 0.02.
        if (brightness < 0) {
            brightness = ((Activity) mContext).getWindow().getAttributes().screenBrightness;
            if (brightness <= 0.0f) {
                brightness = getScreenBrightness();
            }
            if (brightness < 0.02f) {
                brightness = 0.02f;
            }
            //设置底部图标为亮度图标
            mPlayerOperationBg.setImageResource(R.drawable.player_brightness_bg);
            mPlayerOperation.setVisibility(View.VISIBLE);
        }
        WindowManager.LayoutParams lpa = ((Activity) mContext).getWindow().getAttributes();
        // The drag fraction is added to the baseline. For example, a baseline of 0.5 with a drag
        // up of 30% of the screen height gives 0.8, and the result is clamped to the range 0.02–1.
        lpa.screenBrightness = brightness + (percent);
        if (lpa.screenBrightness > 1.0f) {
            lpa.screenBrightness = 1.0f;
        } else if (lpa.screenBrightness < 0.02f) {
            lpa.screenBrightness = 0.02f;
        }
        ((Activity) mContext).getWindow().setAttributes(lpa);
        ViewGroup.LayoutParams lp = mPlayerOperationPercent.getLayoutParams();
        // The indicator fill is the full bar width scaled by the new brightness.
        lp.width = (int) (mPlayerOperationFull.getLayoutParams().width * lpa.screenBrightness);
        mPlayerOperationPercent.setLayoutParams(lp);
    }

    /***
     * 速度播放功能实现，速度值可调
     *
     * @param position speedArray数组的索引位置
     */
    private void setPlayerSpeedFunction(int position) {
        // Out-of-range indexes are ignored, so speed-up at the fastest entry and speed-down at the
        // slowest do nothing.
        if (position < 0 || position >= mSpeedArray.length) {
            return;
        }
        if (playerControl == null) {
            return;
        }
        mSpeedPos = position;
        mPlayerSpeedTxt.setText(mSpeedPos == 5 ? "x2.0" : ("x" + mSpeedArray[mSpeedPos]));
        playerControl.setPlaybackSpeed(mSpeedArray[mSpeedPos]);
    }

    /***
     * 进度条设置
     */
    private long setProgress() {
        // Returns the position used by the handler to align its next tick. It returns 0 without
        // touching the bar while the user drags or before the player and layout exist.
        if (playerControl == null || mRootView == null || mDragging) {
            return 0;
        }
        long length = playerControl.getPlayerDuration();
        long position = playerControl.getPlayerPosition();
        // In whole-list mode the player's position within the current item is offset by
        // getPlayStartMillis. The bar length becomes the list total in the same unit, so the bar spans
        // all items.
        if (playInfo.getTotalMillis() > 0 && !isMultiPlay) {
            position += playInfo.getPlayStartMillis();
            length = playInfo.getTotalMillis();
        }
        // The length check avoids dividing by zero. For example, position 90000 over length 360000
        // sets the progress to 250.
        if (length > 0 && !isLive) {
            long pos = 1000L * position / length;
            mProgress.setProgress((int) pos);
        }
        mCurrentTime.setText(generateTime(position));
        mEndTime.setText(generateTime(length));
        // mDuration is saved in the same unit as the bar, so the seek listener maps drags back to
        // the same kind of position.
        mDuration = length;
        return position;
    }

    /***
     * 滑动的ui设置
     */
    private void setSeekOperation(float percent, boolean effect) {
        // Called with effect false during scrolling, where nothing happens, and with effect true
        // on finger-up, where it seeks. It works only while the player is playing.
        if (playerControl == null) {
            return;
        }
        if (!playerControl.isPlayerPlaying()) {
            return;
        }
        // The drag fraction becomes a multiple of 10 seconds, truncated. For example, 0.37 gives
        // (long)7.4 = 7, times 10 = 70 s. Drags under 5% of the width give 0, so no seek happens.
        long step = Math.abs((long) (20 * percent) * 10);
        if (step == 0) {
            return;
        }
        if (!effect) {
            return;
        }
        long curPos = playerControl.getPlayerPosition();
        // In whole-list mode the position is shifted to the list scale, clamped, and then split
        // back into an item index and an offset by calPlayIndex.
        if (playInfo.getTotalMillis() != 0 && !isMultiPlay) {
            long seekPos = curPos + playInfo.getPlayStartMillis();
            if (percent > 0) {
                seekPos += step * 1000L;
                long total = playInfo.getTotalMillis();
                // Forward seeks stop 3 seconds before the end instead of at or past it.
                if (seekPos >= total)
                    seekPos = total - 3000L;
            } else {
                seekPos -= step * 1000L;
                if (seekPos < 0) {
                    seekPos = 0L;
                }
            }
            PlayerInfo.PlayIndex pIndex = playInfo.calPlayIndex(seekPos);
            // If the target is in the same item, only a seek is needed. Otherwise the index
            // changes and the item's URL is loaded at the offset.
            if (pIndex.index == playInfo.getPlayIndex()) {
                playerControl.seekPlayerTo(pIndex.pos);
            } else {
                playInfo.setPlayIndex(pIndex.index);
                playerControl.setPlayerPath(playInfo.getCurPlayItem().url, pIndex.pos);
            }
            return;
        }
        if (percent > 0) {
            curPos += step * 1000L;
            long dur = playerControl.getPlayerDuration();
            // Same 3-second end clamp, this time against the current item's duration.
            if (curPos >= dur)
                curPos = dur - 3000L;
        } else {
            curPos -= step * 1000L;
            if (curPos < 0) {
                curPos = 0L;
            }
        }
        playerControl.seekPlayerTo(curPos);
    }

    /***
     * 音量的ui设置
     */
    private void setVolumeOperation(float percent) {
        // Adjusts music-stream volume during a vertical drag on the right half. The baseline
        // volume is captured once per gesture.
        if (mRootView == null || mAudioManager == null) {
            return;
        }
        if (volumeChange == -1) {
            volumeChange = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volumeChange < 0) {
                volumeChange = 0;
            }
            // 显示
            //设置底部图标为音量图标
            mPlayerOperationBg.setImageResource(R.drawable.player_volumn_bg);
            mPlayerOperation.setVisibility(View.VISIBLE);
        }
        // The drag fraction of the screen height is scaled to volume steps. For example, with max
        // 15, baseline 5 and a drag of 0.4: (int)6.0 + 5 = 11, clamped to the range 0 to max.
        int index = (int) (percent * mMaxVolume) + volumeChange;
        if (index > mMaxVolume) {
            index = mMaxVolume;
        } else if (index < 0) {
            index = 0;
        }
        // Flag 0 sets the volume without showing the system volume UI.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, index, 0);
        ViewGroup.LayoutParams lp = mPlayerOperationPercent.getLayoutParams();
        lp.width = mPlayerOperationFull.getLayoutParams().width * index / mMaxVolume;
        mPlayerOperationPercent.setLayoutParams(lp);
    }

    /***
     * 提示
     */
    private void showToast(int res) {
        showToast(mContext.getText(res));
    }

    /***
     * 提示
     */
    private void showToast(CharSequence text) {
        // Empty text is ignored.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        if (null == toast) {
            toast = Toast.makeText(mContext, text, Toast.LENGTH_SHORT);
        } else {
            toast.setText(text);
        }
        toast.show();
    }

    /***
     * 改变播放、暂停状态
     */
    private void updatePausePlay() {
        // Once the layout exists this reads playerControl, so setMediaPlayer must be called before
        // the bars are shown.
        if (mRootView == null || mPauseButton == null)
            return;
        if (playerControl.isPlayerPlaying()) {
            mPauseButton.setImageResource(R.drawable.player_ctrl_btn_pause);
        } else {
            mPauseButton.setImageResource(R.drawable.player_ctrl_btn_play);
        }
    }

    /***
     * 更新电池和时间
     */
    private void updateSystemBatteryTime() {
        if (mPlayerTime == null || mPlayerBatteryView == null) {
            return;
        }
        // 设置系统时间
        mPlayerTime.setText(getCurrentSystemTime());
        // 设置电池
        if (mBatteryPercent > 90) {
            mPlayerBatteryView.setImageResource(R.drawable.player_ctrl_battery_100);
        } else if (mBatteryPercent > 60) {
            mPlayerBatteryView.setImageResource(R.drawable.player_ctrl_battery_75);
        } else if (mBatteryPercent > 40) {
            mPlayerBatteryView.setImageResource(R.drawable.player_ctrl_battery_50);
        } else if (mBatteryPercent > 10) {
            mPlayerBatteryView.setImageResource(R.drawable.player_ctrl_battery_25);
        } else {
            mPlayerBatteryView.setImageResource(R.drawable.player_ctrl_battery_0);
        }
    }

    /***
     * 注销电池广播
     */
    public void destroy() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // must run only once.
        if (null != mContext) {
            mContext.unregisterReceiver(batteryReceiver);
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_SPACE
                || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            // A press sends a key-down and a key-up; only the first key-down toggles.
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                doPauseResume();
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
            hide();
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    /***
     * 隐藏控制栏
     */
    public void hide() {
        // Stops the progress loop. A FADE_OUT still in the queue just returns early, because
        // isShowing is already false.
        if (mRootView == null)
            return;
        if (!isShowing)
            return;
        isShowing = false;
        mHandler.removeMessages(SHOW_PROGRESS);
        // Calls the overridden setVisibility, which hides only the inner bars. The FrameLayout
        // itself stays visible and keeps receiving touches that can show the bars again.
        setVisibility(View.GONE);
    }

    /***
     * 初始化controller的布局
     */
    public void initControllerView() {
        // Inflates only once, so later calls do nothing. The layout is attached directly to this
        // view.
        if (mRootView != null) {
            return;
        }
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(mContext);
        mRootView = inflater.inflate(R.layout.player_controller, this);
        initControllerView(mRootView);
    }

    /***
     * 是否锁定了controller
     */
    public boolean isLocked() {
        return mPlayerLockFlag;
    }

    /***
     * controller是否显示
     */
    public boolean isShowing() {
        return isShowing;
    }

    @Override
    public void onClick(View v) {
        // Any click restarts the auto-hide timer before its action runs.
        show(sDefaultTimeout);
        if (v.getId() == R.id.player_ctrl_back) {
            if (!mPlayerLockFlag) {
                if (null != callBackListener) {
                    callBackListener.onFinishBack();
                } else {
                    ((Activity) mContext).finish();
                }
            }
        } else if (v.getId() == R.id.player_ctrl_speed_up) {
            setPlayerSpeedFunction(mSpeedPos + 1);
        } else if (v.getId() == R.id.player_ctrl_speed_down) {
            setPlayerSpeedFunction(mSpeedPos - 1);
        } else if (v.getId() == R.id.player_ctrl_bravo_replay) {
            if (null == playerControl) {
                return;
            }
            // Replay is ignored before playback has advanced.
            if (playerControl.getPlayerPosition() <= 0) {
                return;
            }
            // Pressing again during a replay ends it early: speed goes back to 1x and playback
            // jumps to the saved point. If the flag is still set but the position has already
            // passed that point, the press does nothing and the poller finishes the replay.
            if (mBravoReplayFlag && playerControl.getPlayerPosition() < mBravoReplayPosition) {
                setPlayerSpeedFunction(2);
                showToast(R.string.player_ctrl_replay_end);
                playerControl.seekPlayerTo(mBravoReplayPosition);
                mBravoReplayPosition = 0;
                mBravoReplayFlag = false;
            } else if (!mBravoReplayFlag) {
                // Saves the current position, jumps back 10 s (or to 0 when at most 10 s have
                // played) and slows to 0.5x. For example, at 45000 ms it seeks to 35000 ms and the
                // replay ends at 45000 ms.
                mBravoReplayFlag = true;
                mBravoReplayPosition = playerControl.getPlayerPosition();
                if (mBravoReplayPosition <= mBravoReplayMillis) {
                    playerControl.seekPlayerTo(0);
                } else {
                    playerControl.seekPlayerTo(mBravoReplayPosition - mBravoReplayMillis);
                }
                showToast(R.string.player_ctrl_replay_start);
                setPlayerSpeedFunction(0);
                checkBravoReplayFinish();
            }

        } else if (v.getId() == R.id.player_dlna_toggle) {
            if (null != callBackListener) {
                callBackListener.onDLNAToggle();
            }
        } else if (v.getId() == R.id.player_ctrl_minimize) {
            if (null != callBackListener) {
                callBackListener.onMinimizeClick();
            }
        } else if (v.getId() == R.id.player_danmaku_toggle) {
            if (isDanmakuSwitch) {
                isDanmakuSwitch = false;
                danmakuToggleButton.setSelected(false);
                danmakuSendButton.setVisibility(View.GONE);
                showToast(R.string.player_danmaku_toggle_false);
            } else {
                isDanmakuSwitch = true;
                danmakuToggleButton.setSelected(true);
                danmakuSendButton.setVisibility(View.VISIBLE);
                showToast(R.string.player_danmaku_toggle_true);
            }
            if (null != callBackListener) {
                callBackListener.onDanmakuToggle(isDanmakuSwitch);
            }
        } else if (v.getId() == R.id.player_danmaku_send) {
            if (null != callBackListener) {
                callBackListener.onDanmakuSend();
            }
        } else if (v.getId() == R.id.player_ctrl_more) {
            // Opening the option panel closes the playlist, and viewOptionState records which
            // panel to restore on the next show.
            if (mPlayerOption.getVisibility() != GONE) {
                mPlayerOption.setVisibility(View.GONE);
                viewOptionState = 0;
            } else {
                viewOptionState = 1;
                mPlayerOption.setVisibility(View.VISIBLE);
                mPlayListLayout.setVisibility(View.GONE);
            }
        } else if (v.getId() == R.id.player_ctrl_multi) {
            // Leaving multi mode also closes the playlist, which is reached only through
            // multiSelect.
            if (isMultiPlay) {
                multiButton.setText(R.string.player_ctrl_multi);
                multiSelect.setVisibility(View.GONE);
                isMultiPlay = false;
                if (mPlayListLayout.getVisibility() == VISIBLE) {
                    mPlayListLayout.setVisibility(View.GONE);
                    viewOptionState = 0;
                }
            } else {
                multiButton.setText(R.string.player_ctrl_total);
                multiSelect.setVisibility(View.VISIBLE);
                isMultiPlay = true;
            }
            if (null != callBackListener) {
                callBackListener.onMultiToggle(isMultiPlay);
            }
        } else if (v.getId() == R.id.player_ctrl_select) {
            // Opening the playlist highlights the current item and scrolls to it.
            if (mPlayListLayout.getVisibility() == View.GONE) {
                viewOptionState = 2;
                mPlayerOption.setVisibility(View.GONE);
                mPlayListLayout.setVisibility(View.VISIBLE);
                mPlayListAdapter.setSelectItem(playInfo.getPlayIndex());
                mPlayListAdapter.notifyDataSetChanged();
                mPlayList.setSelection(playInfo.getPlayIndex());
            } else {
                viewOptionState = 0;
                mPlayListLayout.setVisibility(View.GONE);
            }
        } else if (v.getId() == R.id.player_ctrl_pause) {
            doPauseResume();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
        // A click on the current item is ignored. Any other item is loaded from position 0.
        if (playInfo.getPlayIndex() == index)
            return;
        playInfo.setPlayIndex(index);
        playerControl.setPlayerPath(playInfo.getCurPlayItem().url, 0);
        mPlayListAdapter.setSelectItem(index);
        mPlayListAdapter.notifyDataSetChanged();
        if (null != callBackListener) {
            callBackListener.onSectionSelect();
        }
    }

    /***
     * 触摸了播放控制区域
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While inflated, every event is consumed, so the whole touch stream arrives here.
        if (mRootView != null && mGestureDetector != null) {
            // Finger-up ends the gesture: it hides the indicator, applies any pending horizontal
            // seek and resets the baselines. A preceding gesture, or bars already visible, leads
            // to a hide; otherwise the bars are shown.
            if (ev.getAction() == MotionEvent.ACTION_UP) {
                mPlayerOperation.setVisibility(View.GONE);
                setSeekOperation(percentSeekValue, true);
                percentSeekValue = 0f;
                volumeChange = -1;
                brightness = -1f;
                if (isGesture || isShowing) {
                    hide();
                } else {
                    show(sDefaultTimeout);
                }
            }
            if (mGestureDetector.onTouchEvent(ev)) {
                isGesture = true;
                return true;
            } else {
                isGesture = false;
                return true;
            }
        } else {
            return super.onTouchEvent(ev);
        }
    }

    // Read by initControllerView, so it takes effect only if called before inflation.
    public void setDanmakuSwitch(boolean danmakuSwitch) {
        isDanmakuSwitch = danmakuSwitch;
    }

    @Override
    public void setEnabled(boolean enabled) {
        if (null != mPauseButton) {
            mPauseButton.setEnabled(enabled);
        }
        super.setEnabled(enabled);
    }

    /***
     * 设置播放器
     */
    public void setMediaPlayer(MediaPlayerControl player) {
        playerControl = player;
        updatePausePlay();
    }

    // Sets the starting mode, which initControllerView uses for the multi button.
    public void setMultiPlay(boolean multiPlay) {
        isMultiPlay = multiPlay;
    }

    public void setOnCallBackListener(OnCallBackListener callBackListener) {
        this.callBackListener = callBackListener;
    }

    // Must precede initControllerView, which reads both values.
    public void setParams(PlayerInfo play, boolean isLive) {
        this.isLive = isLive;
        playInfo = play;
    }

    /**
     * 设置播放控制栏的显示
     */
    @Override
    public void setVisibility(int visibility) {
        if (mRootView == null)
            return;
        if (visibility == View.VISIBLE) {
            mPlayerTopbar.setVisibility(View.VISIBLE);
            mPlayerBottomBar.setVisibility(View.VISIBLE);
            switch (viewOptionState) {
                case 1:
                    mPlayerOption.setVisibility(VISIBLE);
                    break;
                case 2:
                    mPlayListLayout.setVisibility(View.VISIBLE);
                    mPlayListAdapter.setSelectItem(playInfo.getPlayIndex());
                    mPlayListAdapter.notifyDataSetChanged();
                    mPlayList.setSelection(playInfo.getPlayIndex());
                    break;
            }
        } else {
            mPlayerTopbar.setVisibility(View.GONE);
            mPlayerBottomBar.setVisibility(View.GONE);
            mPlayerOption.setVisibility(GONE);
            mPlayListLayout.setVisibility(View.GONE);
            mPlayerOperation.setVisibility(View.GONE);
        }
    }

    /**
     * 显示播放控制栏及底部栏
     */
    public void show() {
        show(sDefaultTimeout);
    }

    /**
     * 显示播放控制栏及底部栏
     *
     * @param timeout 持续时间
     */
    public void show(int timeout) {
        // The view's visibility changes only on the transition to shown. Removing SHOW_PROGRESS
        // before sending it keeps a single progress loop.
        if (!isShowing) {
            setVisibility(View.VISIBLE);
            isShowing = true;
        }
        updatePausePlay();
        updateSystemBatteryTime();
        mHandler.removeMessages(SHOW_PROGRESS);
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
        // A timeout of 0 schedules no fade-out, but a FADE_OUT already in the queue still fires.
        if (timeout != 0) {
            mHandler.removeMessages(FADE_OUT);
            Message msg = mHandler.obtainMessage(FADE_OUT);
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }

    // Stores the battery percent only. The icon updates the next time show() calls
    // updateSystemBatteryTime.
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra("level", -1);
                int scale = intent.getIntExtra("scale", -1);
                // Invalid extras keep the last value. For example, level 45 and scale 50 give 90%,
                // which shows the 75 icon.
                if (level >= 0 && scale > 0) {
                    mBatteryPercent = (level * 100) / scale;
                }
            }
        }
    };

    // Turns a double tap into a scaling-mode toggle and a scroll into a seek, volume or brightness
    // change.
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Flips between 1 and 3 on each double tap, starting from 1.
         */
        private int mode = 1;

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (!mPlayerLockFlag && null != playerControl) {
                mode = mode == 1 ? 3 : 1;
                playerControl.setVideoScalingMode(mode);
            }
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // A locked controller, or a scroll missing its start event, falls back to the default
            // handling.
            if (mPlayerLockFlag || e1 == null || e2 == null) {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
            float mOldX = e1.getX(), mOldY = e1.getY();
            float newX = e2.getX(), newY = e2.getY();
            float differX = newX - mOldX;
            // A drag is horizontal when |dx| > |dy| and there is no scHost. Otherwise, including
            // any drag when scHost is set, it counts as vertical. e1 is the down event, so every
            // value is measured from the touch start.
            if (Math.abs(differX) > Math.abs(newY - mOldY) && playInfo.scHost == null) {// 水平滑动
                // Drags that start within 30 dp of the right edge are excluded from seeking.
                if (mOldX < screenWidth - CommonUtils2.dpToPx(30.0F)) {// 排除右边
                    percentSeekValue = (differX / screenWidth);
                    setSeekOperation(percentSeekValue, false);
                }
            } else {
                // Upward movement gives a positive fraction. The right half of the screen controls
                // volume and the left half controls brightness.
                if (mOldX > screenWidth / 2) {// 右边，控制声音
                    float percent = (mOldY - newY) / screenHeight;
                    setVolumeOperation(percent);
                } else {
                    float percent = (mOldY - newY) / screenHeight;
                    setBrightnessOperation(percent);
                }
            }
            return true;
        }
    }

    // Lists playlist items as numbered rows and colours the selected row. Rows are recycled
    // through a holder stored in the view tag.
    private class PlayListAdapter extends ArrayAdapter<PlayerInfo.PlayItem> {
        private LayoutInflater mInflater;
        private int selectItem = 0;
        private ViewHolder viewHolder;

        public PlayListAdapter(Context context, List<PlayerInfo.PlayItem> playlist) {
            super(context, R.layout.player_list_row, playlist);
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.player_list_row, null);
                viewHolder = new ViewHolder();
                viewHolder.textView = (TextView) convertView.findViewById(R.id.play_list_text);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            if (position == selectItem) {
                convertView.setBackgroundColor(getResources().getColor(R.color.item_select));
            } else {
                convertView.setBackgroundColor(getResources().getColor(R.color.loading_bg));
            }
            // Rows are numbered from 1, so position 0 is labelled with 1.
            viewHolder.textView.setText(getResources().getString(R.string.player_ctrl_list_item_txt, position + 1));
            return convertView;
        }

        /**
         * Only stores the index, so callers must call notifyDataSetChanged to repaint.
         */
        public void setSelectItem(int selectItem) {
            this.selectItem = selectItem;
        }

        private class ViewHolder {
            TextView textView;
        }
    }
}
