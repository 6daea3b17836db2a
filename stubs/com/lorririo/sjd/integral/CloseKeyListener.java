/*
 * Stand-in for CloseKeyListener of the JD points-wall SDK (package com.lorririo.sjd.integral, missing
 * from the tree): keys on the item dialog. Plain stand-in: it takes none, so the dialog's own
 * handling applies.
 */
package com.lorririo.sjd.integral;

import android.content.DialogInterface;
import android.view.KeyEvent;

public class CloseKeyListener implements DialogInterface.OnKeyListener {

	public CloseKeyListener(ShowJdActivity activity) {
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return false;
	}
}
