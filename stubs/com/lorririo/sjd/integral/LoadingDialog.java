/*
 * Stand-in for LoadingDialog of the JD points-wall SDK (package com.lorririo.sjd.integral, missing
 * from the tree; not the app's com.lorririo.lolvideostation.LoadingDialog). Plain stand-in: a Dialog;
 * setInnerView does nothing.
 */
package com.lorririo.sjd.integral;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	public void setInnerView(View view) {
	}
}
