/*
 * Stand-in for com.lorririo.sjy.c.g of the JY offer-wall SDK (an obfuscated class missing from the
 * tree), the engine every JY call passes through as a(Context, {component, event, args...}).
 * Plain stand-in: it shows no wall and binds nothing (a() returns null). JYOfferActivity hands it
 * the back key and has no other way out, so back (1, 2) finishes that activity; points queries (4)
 * and spends (5) answer onError(-1), as there is no service to ask.
 */
package com.lorririo.sjy.c;

import android.app.Activity;
import android.content.Context;

import com.lorririo.sjy.lner.CheckPointListener;

public enum g {
	INSTANCE;

	/**
	 * Whether the wall may not be shown now; the stand-in never blocks it.
	 */
	public static boolean h(Context context) {
		return false;
	}

	public Object a(Context context, Object[] params) {
		int component = (Integer) params[0];
		if (component == 1 && (Integer) params[1] == 2 && context instanceof Activity) {
			((Activity) context).finish();
		} else if (component == 4 || component == 5) {
			CheckPointListener listener = (CheckPointListener) params[params.length - 1];
			if (listener != null)
				listener.onError(-1);
		}
		return null;
	}
}
