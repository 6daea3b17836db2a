/*
 * Forwards each lifecycle and back-key event of this activity to g.INSTANCE.a as an Object array
 * that starts with 1, followed by an event code: 0 on create, 1 on destroy and 2 on back. onCreate
 * must run first, because it sets mContext, which every later call passes along.
 */
package com.lorririo.sjy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;

import com.lorririo.sjy.c.e;
import com.lorririo.sjy.c.g;

public class JYOfferActivity extends Activity {
	private Context mContext = null;

	@Override
	public void onBackPressed() {
		Object[] parameters = new Object[]{1, 2};
		g.INSTANCE.a(mContext, parameters);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Only the create array carries the activity itself as a third element; e's context is
		// filled only while it is still null.
		Object[] parameters = new Object[]{1, 0, this};
		mContext = JYOfferActivity.this;
		if (e.INSTANCE.getContext() == null)
			e.INSTANCE.setContext(JYOfferActivity.this);
		g.INSTANCE.a(mContext, parameters);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Object[] parameters = new Object[]{1, 1};
		g.INSTANCE.a(mContext, parameters);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = false;
		// For the back key, super is skipped and false is returned, so the default handling does
		// not run; the same {1, 2} array as onBackPressed is sent instead.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Object[] parameters = new Object[]{1, 2};
			g.INSTANCE.a(mContext, parameters);
		} else
			flag = super.onKeyDown(keyCode, event);
		return flag;
	}
}
