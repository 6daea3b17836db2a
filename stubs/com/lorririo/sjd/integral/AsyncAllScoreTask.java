/*
 * Stand-in for AsyncAllScoreTask of the JD points-wall SDK (package com.lorririo.sjd.integral,
 * missing from the tree): gets the total points for JdAdManager.getAsyncAllScore. Plain stand-in:
 * there is no service to ask, so start() gives the listener 0 at once, on no thread of its own.
 */
package com.lorririo.sjd.integral;

import android.content.Context;

import com.lorririo.sjd.callback.JdTotalScoreListenter;

public class AsyncAllScoreTask {
	private final JdTotalScoreListenter listener;

	public AsyncAllScoreTask(JdTotalScoreListenter listener, Context context) {
		this.listener = listener;
	}

	public void start() {
		if (this.listener != null)
			this.listener.jdGetTotalSore(0);
	}
}
