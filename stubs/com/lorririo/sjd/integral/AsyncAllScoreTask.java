/*
 * Stand-in for AsyncAllScoreTask of the JD points-wall SDK (package com.lorririo.sjd.integral,
 * missing from the tree): asks for the total points off the main thread and gives them to the
 * listener (on this worker thread).
 */
package com.lorririo.sjd.integral;

import android.content.Context;

import com.lorririo.sjd.callback.JdTotalScoreListenter;

public class AsyncAllScoreTask extends Thread {
	private final JdTotalScoreListenter listener;
	private final Context context;

	public AsyncAllScoreTask(JdTotalScoreListenter listener, Context context) {
		this.listener = listener;
		this.context = context;
	}

	@Override
	public void run() {
		int score = JdAdManager.getAllscore(this.context);
		if (this.listener != null)
			this.listener.jdGetTotalSore(score);
	}
}
