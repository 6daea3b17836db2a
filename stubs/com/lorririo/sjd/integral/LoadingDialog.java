/*
 * Stand-in for LoadingDialog of the JD points-wall SDK (package com.lorririo.sjd.integral, missing
 * from the tree; not the app's com.lorririo.lolvideostation.LoadingDialog): a plain Dialog that
 * keeps the view it holds.
 */
package com.lorririo.sjd.integral;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

public class LoadingDialog extends Dialog {
	private View innerView;

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
	}

	public void setInnerView(View view) {
		this.innerView = view;
	}
}
