/*
 * Moves an existing player layout out of its parent into a small overlay window added through the
 * system WindowManager, and removes that window again. One shared instance holds the window
 * manager, the wrapping layout and a showing flag, so show and hide must alternate: show does
 * nothing while a window is up, and hide does nothing while none is. Both the wrapper and its
 * close button report to the same onClick, which tells them apart by view id.
 */
package com.lorririo.videostationlib;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.lorririo.application.BaseApplication;
import com.lorririo.common.CommonUtils2;

/**
 * 悬浮窗播放：把播放布局移到一个悬浮在其他应用之上的小窗口里继续播放
 * A tap on the window opens the "player" route again, which takes the layout back; the close
 * button ends playback.
 */
public class PlayerFloatCtrl implements View.OnClickListener {
    /**
     * Created lazily by the synchronized getInstance, so every caller shares one window and one
     * isShowing flag.
     */
    private static PlayerFloatCtrl instance;

    private WindowManager windowManager;
    private FrameLayout floatLayout;
    private boolean isShowing = false;

    private PlayerFloatCtrl() {
    }

    public static synchronized PlayerFloatCtrl getInstance() {
        if (instance == null) {
            instance = new PlayerFloatCtrl();
        }
        return instance;
    }

    public void show(FrameLayout playerLayout) {
        // A second show while the window is up is ignored, so the layout is never added to two
        // wrappers.
        if (playerLayout == null || isShowing) {
            return;
        }

        // Uses the application context, so neither the inflated views nor the window manager hold
        // an activity.
        Context context = BaseApplication.getInstance();
        // A view can have only one parent, and addView throws for a view that still has one, so
        // the layout is detached first.
        ViewGroup parent = (ViewGroup) playerLayout.getParent();
        if (parent != null) {
            parent.removeView(playerLayout);
        }
        floatLayout = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.player_float, null);
        // Index 0 keeps the close button above the video.
        floatLayout.addView(playerLayout, 0);
        floatLayout.setOnClickListener(this);
        floatLayout.findViewById(R.id.float_close).setOnClickListener(this);

        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        // TYPE_APPLICATION_OVERLAY is required for overlay windows from API 26 (O); older versions
        // use TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        params.format = PixelFormat.RGBA_8888;
        // FLAG_NOT_FOCUSABLE lets key input go to whatever lies beneath, while touches on the
        // window still reach the click listeners.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        params.gravity = Gravity.END | Gravity.BOTTOM;
        // 240 by 135 dp is a 16:9 box, kept in the bottom-end corner by the gravity above.
        params.width = CommonUtils2.dpToPx(240);
        params.height = CommonUtils2.dpToPx(135);
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.addView(floatLayout, params);
        // Set only after addView returns, so a failing addView leaves the flag false.
        isShowing = true;
    }

    /**
     * Removes the window; the player layout stays in it until resumePlay moves it back.
     */
    public void hide() {
        if (!isShowing) {
            return;
        }
        // Cleared before removeView, so a later show is not blocked even if removal throws.
        isShowing = false;
        windowManager.removeView(floatLayout);
        // Dropping the wrapper makes the next show inflate a fresh one.
        floatLayout = null;
    }

    public boolean isShowing() {
        return isShowing;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.float_close) {
            // stopPlay also hides this window.
            PlayerService.instance().stopPlay();
        } else {
            BaseApplication app = BaseApplication.getInstance();
            Intent intent = app.resolveIntent(new Intent(Intent.ACTION_VIEW, CommonUtils2.buildUri("player")));
            // NEW_TASK is required when starting from a non-activity context; REORDER_TO_FRONT
            // brings an existing player activity forward rather than stacking another.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            app.startActivity(intent);
        }
    }
}
