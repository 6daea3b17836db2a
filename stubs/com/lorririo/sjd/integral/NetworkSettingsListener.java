/*
 * Stand-in for NetworkSettingsListener of the JD points-wall SDK (package com.lorririo.sjd.integral,
 * missing from the tree): the "设置网络" button opens the system's network settings.
 */
package com.lorririo.sjd.integral;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

public class NetworkSettingsListener implements View.OnClickListener {
	private final ShowJdActivity activity;

	public NetworkSettingsListener(ShowJdActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		try {
			this.activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
		} catch (Exception e) {
		}
	}
}
