/*
 * Stand-in for BackClickListener of the JD points-wall SDK (package com.lorririo.sjd.integral,
 * missing from the tree): the "返回" button of the network-error screen. Plain stand-in: it does
 * nothing (the back key still leaves the screen).
 */
package com.lorririo.sjd.integral;

import android.view.View;

public class BackClickListener implements View.OnClickListener {

	public BackClickListener(ShowJdActivity activity) {
	}

	@Override
	public void onClick(View v) {
	}
}
