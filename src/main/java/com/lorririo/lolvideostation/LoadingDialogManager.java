/*
 * Keeps one loading dialog in a static field: showLoading dismisses any current one before
 * creating, configuring and showing a new dialog, and dismissLoading closes it and clears the
 * field.
 */
package com.lorririo.lolvideostation;

import android.app.Activity;
import android.content.DialogInterface;

public class LoadingDialogManager {
	
	private static LoadingDialog dialog = null;
	
	public static void showLoading(Activity activity, DialogInterface.OnCancelListener cancelListener) {
		if (activity == null) {
			return;
		}
		
		dismissLoading();		
		
		dialog = new LoadingDialog(activity);
		dialog.setCanceledOnTouchOutside(false);
		if (cancelListener != null) {
			dialog.setOnCancelListener(cancelListener);
		}
		dialog.show();
	}	
	
	public static void dismissLoading() {	
		if (dialog != null && dialog.isShowing()) {
		  try {
			dialog.dismiss();
		  }
		  catch (Exception e) {
			e.printStackTrace();
		  }
		}
		dialog = null;
	}

}
