/*
 * A dialog in the CustomLoadingDialog style whose content is the layout_loading_dialog view,
 * inflated from the given activity in the constructor.
 */
package com.lorririo.lolvideostation;

import android.app.Activity;
import android.app.Dialog;
import android.view.LayoutInflater;

public class LoadingDialog extends Dialog {

	public LoadingDialog(Activity activity) {
		super(activity, R.style.CustomLoadingDialog);		
		inflateLayout(activity);
	}
	
	private void inflateLayout(Activity activity) {	
		setContentView(LayoutInflater.from(activity).inflate(R.layout.layout_loading_dialog, null));
	}
}
