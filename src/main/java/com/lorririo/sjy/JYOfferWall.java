/*
 * Offers the public entry point as a lazily created singleton. init hands the identifiers to e and
 * d, while the point, sign-out and show calls send arrays with the leading codes 4, 5, 6 and 0 to
 * g.INSTANCE.a. The name and title setters persist strings through c and skip the write when
 * nothing changed.
 */
package com.lorririo.sjy;

import android.content.Context;
import android.text.TextUtils;

import com.lorririo.sjy.c.e;
import com.lorririo.sjy.c.g;
import com.lorririo.sjy.lner.CheckPointListener;
import com.lorririo.sjy.lner.SignOutListener;
import com.lorririo.sjy.t.b;
import com.lorririo.sjy.t.c;
import com.lorririo.sjy.t.d;

import java.io.Serializable;

public class JYOfferWall implements Serializable {
	private static JYOfferWall instance;
	private Context mContext = null;

	private JYOfferWall(Context context) {
		this.mContext = context;
	}

	/**
	 * Repeats the d.INSTANCE.a call that init ends with.
	 */
	private static void prepare(Context context) {
		d.INSTANCE.a(context, b.k(context));
	}

	/**
	 * Only the first caller's context is kept; later callers get that same instance even if they
	 * pass another context.
	 */
	public static JYOfferWall getInstance(Context context) {
		if (instance == null)
			instance = new JYOfferWall(context);
		return instance;
	}

	/**
	 * On deserialization, the existing singleton is returned, or one is built from the read
	 * context, rather than a second copy.
	 */
	private Object readResolve() {
		return getInstance(mContext);
	}

	public void checkPoints(CheckPointListener listener) {
		// Does nothing when the singleton was created with a null context.
		if (mContext != null) {
			Object[] parameters = new Object[]{4, mContext, listener};
			g.INSTANCE.a(mContext, parameters);
		}
	}

	public void consumePoints(int points, CheckPointListener listener) {
		if (mContext != null) {
			Object[] parameters = new Object[]{5, mContext, Integer.valueOf(points), listener};
			g.INSTANCE.a(mContext, parameters);
		}
	}

	public void init(Context context, String appId, String appKey, String channel) {
		init(context, appId, appKey, channel, null);
	}

	public void init(Context context, String appId, String appKey, String channel, String extras) {
		// Unlike the activities and service, init overwrites e's context unconditionally with the
		// application context.
		e.INSTANCE.setContext(context.getApplicationContext());
		e.INSTANCE.a(context, appId, appKey, channel, extras);
		d.INSTANCE.a(context, b.k(context));
	}

	public void setActivityName(String pageName, String className, String initClassName) {
		// All three names must be non-empty. The stored values are trimmed but compared with
		// untrimmed input, so a name with surrounding spaces never matches and is rewritten on
		// each call.
		if (TextUtils.isEmpty(pageName) || TextUtils.isEmpty(className) || TextUtils.isEmpty(initClassName))
			return;
		String storedPage = c.b(mContext, "0x111160", "");
		String storedClass = c.b(mContext, "0x111161", "");
		String storedInitClass = c.b(mContext, "0x111159", "");
		if (pageName.equals(storedPage) && className.equals(storedClass) && initClassName.equals(storedInitClass))
			return;
		c.a(mContext, "0x111160", pageName.trim());
		c.a(mContext, "0x111161", className.trim());
		c.a(mContext, "0x111159", initClassName.trim());
	}

	public void setOnSignOutListener(SignOutListener listener) {
		if (mContext != null) {
			Object[] parameters = new Object[]{6, mContext, listener};
			g.INSTANCE.a(mContext, parameters);
		}
	}

	public void setTitle(String title) {
		if (TextUtils.isEmpty(title))
			return;
		// Here the stored title is trimmed before the comparison, but the new title is saved as
		// given.
		if (title.equals(c.b(mContext, "JYTitle", "").trim()))
			return;
		c.a(mContext, "JYTitle", title);
	}

	public void showOfferWall(Context context) {
		// The show request is sent only when g.h(context) returns false.
		if (!g.h(context)) {
			Object[] parameters = new Object[]{0, context};
			g.INSTANCE.a(context, parameters);
		}
	}
}
