/*
 * Stand-in for OfferLoadTask of the JD points-wall SDK (package com.lorririo.sjd.integral, missing
 * from the tree): posts the request built by JdAdManager.buildRequestAdParamString to the offers URL
 * and hands the answer to the callback. The answer's shape is not in the tree: a readable answer is
 * passed on whole as the offers (no next page), anything else as an error.
 */
package com.lorririo.sjd.integral;

import android.content.Context;
import android.os.AsyncTask;

import com.lorririo.sjd.callback.ActionCallback;
import com.lorririo.sjd.util.StringUtil;

public class OfferLoadTask extends AsyncTask<String, Void, String> {
	private final Context context;
	private final String adState;
	private final String url;
	private final int start;
	private final String pageType;
	private final String pageExtra;
	private final boolean startShow;
	private ActionCallback callback;

	public OfferLoadTask(Context context, String adState, String url, int start, String pageType,
			String pageExtra, boolean startShow) {
		this.context = context;
		this.adState = adState;
		this.url = url;
		this.start = start;
		this.pageType = pageType;
		this.pageExtra = pageExtra;
		this.startShow = startShow;
	}

	public void setCallback(ActionCallback callback) {
		this.callback = callback;
	}

	@Override
	protected String doInBackground(String... params) {
		try {
			return HttpClient.post(this.context, this.url, JdAdManager.buildRequestAdParamString(
					this.context, this.start, this.adState, this.pageType, this.pageExtra));
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(String response) {
		if (this.callback == null)
			return;
		if (StringUtil.isValid(response))
			this.callback.onOfferResult(response, true, -1, "light", "", this.startShow);
		else
			this.callback.onOfferResult("", false, -1, "加载失败，请稍后再试", "", this.startShow);
	}
}
