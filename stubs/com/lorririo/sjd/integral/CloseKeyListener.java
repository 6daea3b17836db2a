/*
 * Stand-in for CloseKeyListener of the JD points-wall SDK (package com.lorririo.sjd.integral, missing
 * from the tree): back on the item dialog closes it.
 */
package com.lorririo.sjd.integral;

import android.content.DialogInterface;
import android.view.KeyEvent;

public class CloseKeyListener implements DialogInterface.OnKeyListener {
	private final ShowJdActivity activity;

	public CloseKeyListener(ShowJdActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		if (keyCode != KeyEvent.KEYCODE_BACK)
			return false;
		if (event.getAction() == KeyEvent.ACTION_UP)
			this.activity.itemDialog.dismiss();
		return true;
	}
}
