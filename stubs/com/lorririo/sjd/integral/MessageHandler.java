/*
 * Stand-in for MessageHandler of the JD points-wall SDK (package com.lorririo.sjd.integral, missing
 * from the tree): ShowJdActivity's messages on the main thread. It does what the screen's own
 * methods offer (load and show the offers, the item page, the loading dialog, toasts, closing);
 * the service's steps (7, 20009 activation polling, 50000, 50004, 50006, 50008) are not in the tree
 * and are left alone.
 */
package com.lorririo.sjd.integral;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

public class MessageHandler extends Handler {
	private final ShowJdActivity activity;

	public MessageHandler(ShowJdActivity activity) {
		super(Looper.getMainLooper());
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		ShowJdActivity a = this.activity;
		switch (msg.what) {
		case 10:
			a.loadOffers();
			break;
		case 40000:
			a.loadAd(a.offerId);
			break;
		case 50001:
			a.showItemUrl(a.pageItemData);
			break;
		case 50002:
			a.hideLoading();
			break;
		case 50003:
			a.itemDialog.dismiss();
			break;
		case 50005:
			Toast.makeText(a, a.toastMessage, Toast.LENGTH_SHORT).show();
			break;
		case 50007:
			Toast.makeText(a, msg.getData().getString("error"), Toast.LENGTH_SHORT).show();
			break;
		case 50009:
			a.showDialog();
			break;
		case 50010:
			if (a.spinnerDialog != null)
				a.spinnerDialog.dismiss();
			if (a.itemDialog != null)
				a.itemDialog.dismiss();
			a.finish();
			break;
		case 300000:
			Toast.makeText(a, a.alertMessage, Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
