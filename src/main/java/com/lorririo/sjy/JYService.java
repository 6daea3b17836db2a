/*
 * Forwards this service's lifecycle to g.INSTANCE.a as arrays that start with 3, followed by an
 * event code: 0 create, 1 start command, 2 destroy, 3 bind. onCreate sets mContext for the later
 * calls.
 */
package com.lorririo.sjy;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.lorririo.sjy.c.e;
import com.lorririo.sjy.c.g;

public class JYService extends Service {
	private Context mContext = null;

	@Override
	public IBinder onBind(Intent intent) {
		Object[] parameters = new Object[]{3, 3, intent};
		// The binder returned to clients is whatever g returns for {3, 3, intent}, cast to
		// IBinder.
		return (IBinder) g.INSTANCE.a(mContext, parameters);
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Object[] parameters = new Object[]{3, 0, this};
		mContext = JYService.this;
		if (e.INSTANCE.getContext() == null)
			e.INSTANCE.setContext(JYService.this);
		g.INSTANCE.a(mContext, parameters);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Object[] parameters = new Object[]{3, 2};
		g.INSTANCE.a(mContext, parameters);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Flags and startId are boxed into the array, but the return value still comes from super.
		Object[] parameters = new Object[]{3, 1, intent, Integer.valueOf(flags), Integer.valueOf(startId)};
		g.INSTANCE.a(mContext, parameters);
		return super.onStartCommand(intent, flags, startId);
	}
}
