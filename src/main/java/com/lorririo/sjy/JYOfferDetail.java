/*
 * Forwards this activity's lifecycle to g.INSTANCE.a as arrays that start with 2, followed by an
 * event code: 0 create, 1 resume, 2 pause, 3 destroy. mContext is set in onCreate and reused by
 * each later callback, so the create call must precede the others.
 */
package com.lorririo.sjy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lorririo.sjy.c.e;
import com.lorririo.sjy.c.g;

public class JYOfferDetail extends Activity {
	private Context mContext = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Object[] parameters = new Object[]{2, 0, this};
		mContext = JYOfferDetail.this;
		// The first activity or service to start fills e's context; later ones leave it unchanged.
		if (e.INSTANCE.getContext() == null)
			e.INSTANCE.setContext(JYOfferDetail.this);
		g.INSTANCE.a(mContext, parameters);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		Object[] parameters = new Object[]{2, 3};
		g.INSTANCE.a(mContext, parameters);
	}

	@Override
	protected void onPause() {
		super.onPause();

		Object[] parameters = new Object[]{2, 2};
		g.INSTANCE.a(mContext, parameters);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Object[] parameters = new Object[]{2, 1};
		g.INSTANCE.a(mContext, parameters);
	}
}
