/*
 * Stand-in for BackKeyListener of the JD points-wall SDK (package com.lorririo.sjd.integral, missing
 * from the tree): back on the loading dialog closes it and the screen.
 */
package com.lorririo.sjd.integral;

import android.content.DialogInterface;
import android.view.KeyEvent;

public class BackKeyListener implements DialogInterface.OnKeyListener {
	private final ShowJdActivity activity;

	public BackKeyListener(ShowJdActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return false;
		if (event.getAction() == KeyEvent.ACTION_UP) {
			dialog.dismiss();
			this.activity.finish();
		}
		return true;
	}
}
