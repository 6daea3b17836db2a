/*
 * Stand-in for NetworkSettingsListener of the JD points-wall SDK (package com.lorririo.sjd.integral,
 * missing from the tree): the "设置网络" button of the network-error screen. Plain stand-in: it does
 * nothing.
 */
package com.lorririo.sjd.integral;

import android.view.View;

public class NetworkSettingsListener implements View.OnClickListener {

	public NetworkSettingsListener(ShowJdActivity activity) {
	}

	@Override
	public void onClick(View v) {
	}
}
