/*
 * Stand-in for OfferLoadTask of the JD points-wall SDK (package com.lorririo.sjd.integral, missing
 * from the tree): loads offers from the service. Plain stand-in: there is no service; execute()
 * tells the callback at once that the load failed.
 */
package com.lorririo.sjd.integral;

import android.content.Context;

import com.lorririo.sjd.callback.ActionCallback;

public class OfferLoadTask {
	private final boolean startShow;
	private ActionCallback callback;

	public OfferLoadTask(Context context, String adState, String url, int start, String pageType,
			String pageExtra, boolean startShow) {
		this.startShow = startShow;
	}

	public void setCallback(ActionCallback callback) {
		this.callback = callback;
	}

	public void execute(String... params) {
		if (this.callback != null)
			this.callback.onOfferResult("", false, -1, "加载失败，请稍后再试", "", this.startShow);
	}
}
