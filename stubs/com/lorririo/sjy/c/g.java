/*
 * Stand-in for com.lorririo.sjy.c.g of the JY offer-wall SDK (an obfuscated class missing from the
 * tree), the engine every JY call passes through as a(Context, {component, event, args...}).
 * Plain: it shows no wall and binds nothing (a() returns null). So that the JYOfferActivity shell
 * can be left, back (1, 2) finishes it; points queries (4) and spends (5) answer onError(-1), as
 * there is no service to ask.
 */
package com.lorririo.sjy.c;

import android.app.Activity;
import android.content.Context;

import com.lorririo.sjy.lner.CheckPointListener;

public enum g {
	INSTANCE;

	private Activity offerActivity;

	/**
	 * Whether the wall may not be shown now; the stand-in never blocks it.
	 */
	public static boolean h(Context context) {
		return false;
	}

	public Object a(Context context, Object[] params) {
		int component = (Integer) params[0];
		if (component == 1) {
			int event = (Integer) params[1];
			if (event == 0) {
				this.offerActivity = (Activity) params[2];
			} else if (event == 1) {
				this.offerActivity = null;
			} else if (event == 2 && this.offerActivity != null) {
				this.offerActivity.finish();
			}
		} else if (component == 4 || component == 5) {
			CheckPointListener listener = (CheckPointListener) params[params.length - 1];
			if (listener != null)
				listener.onError(-1);
		}
		return null;
	}
}
