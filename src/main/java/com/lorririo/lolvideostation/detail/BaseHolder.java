/*
 * Base class for holders that keep an activity and a root view, and find child views and strings
 * through them.
 */
package com.lorririo.lolvideostation.detail;

import android.app.Activity;
import android.view.View;

abstract public class BaseHolder<T> {
	private Activity activity;
	private View view;

	public BaseHolder(Activity activity, View view) {
		this.activity = activity;
		this.view = view;
		// onInit runs before the subclass constructor body and its field initializers, so a
		// subclass field with an initializer would overwrite any value onInit gave it.
		onInit();
	}

	protected final View findView(int id) {
		return view.findViewById(id);
	}

	protected final String getString(int resId, Object... formatArgs) {
		return activity.getString(resId, formatArgs);
	}

	abstract protected void onInit();

	protected final Activity getActivity() {
		return activity;
	}

	protected final View getView() {
		return view;
	}
}
