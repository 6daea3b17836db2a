/*
 * Stand-in for BackClickListener of the JD points-wall SDK (package com.lorririo.sjd.integral,
 * missing from the tree): the "返回" button closes the screen.
 */
package com.lorririo.sjd.integral;

import android.view.View;

public class BackClickListener implements View.OnClickListener {
	private final ShowJdActivity activity;

	public BackClickListener(ShowJdActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		this.activity.finish();
	}
}
