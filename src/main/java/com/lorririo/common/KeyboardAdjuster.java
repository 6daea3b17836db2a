/*
 * Resizes an activity's content view so it fits above the soft keyboard. A global layout listener
 * compares the bottom of the visible window frame with the root height. It then sets the content
 * height to the visible part, or back to the height recorded at the first layout. The instance is
 * kept alive only by that listener, and attach does nothing below KitKat.
 */
package com.lorririo.common;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

public class KeyboardAdjuster {

	private View contentView;
	private boolean firstLayout = true;
	private int lastVisibleBottom;
	private int fullHeight;
	private FrameLayout.LayoutParams contentParams;

	private KeyboardAdjuster(Activity activity) {
		// Assumes the content FrameLayout already has a child view, so call it after
		// setContentView.
		FrameLayout parent = (FrameLayout) activity.findViewById(android.R.id.content);
		contentView = parent.getChildAt(0);
		contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				if (firstLayout) {
					// Recorded on the first layout pass, before any keyboard is shown, and used to
					// restore the height.
					fullHeight = contentView.getHeight();
					firstLayout = false;
				}
				adjustLayout();
			}
		});
		contentParams = (FrameLayout.LayoutParams) contentView.getLayoutParams();
	}

	private void adjustLayout() {
		int visibleBottom = getVisibleBottom();
		// Acts only when the bottom moves. The requestLayout below fires the listener again, and
		// this check stops that from looping.
		if (visibleBottom != lastVisibleBottom) {
			int screenHeight = contentView.getRootView().getHeight();
			int diff = screenHeight - visibleBottom;
			// A quarter of the screen marks the keyboard. For example, with a screen of 1920 and a
			// visible bottom of 1100, diff is 820, which is over 480, so the height becomes 1100.
			if (diff > screenHeight / 4) { // 键盘出现
				// 设置当前可见高度
				contentParams.height = screenHeight - diff;
			} else { // 键盘收起
				contentParams.height = fullHeight;
			}
			contentView.requestLayout();
			lastVisibleBottom = visibleBottom;
		}
	}

	public static void attach(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			new KeyboardAdjuster(activity);
		}
	}

	private int getVisibleBottom() {
		Rect visibleRect = new Rect();
		contentView.getWindowVisibleDisplayFrame(visibleRect);
		return visibleRect.bottom;
	}
}
