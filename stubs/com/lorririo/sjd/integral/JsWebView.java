/*
 * Stand-in for JsWebView of the JD points-wall SDK (package com.lorririo.sjd.integral, missing from
 * the tree): a WebView with JavaScript on and the JsCall bridge added. The name the service's pages
 * use for the bridge is not in the tree; the stand-in names it "JsCall". A finished page is told to
 * onReady, a link the page opens goes to openUrl.
 */
package com.lorririo.sjd.integral;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class JsWebView extends WebView {

	/**
	 * @param tag the page's name ("mainpage" or ""); not used by the stand-in
	 */
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public JsWebView(Context context, JsCall jsCall, final PageListener listener, String tag) {
		super(context);
		getSettings().setJavaScriptEnabled(true);
		addJavascriptInterface(jsCall, "JsCall");
		setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				listener.openUrl(url);
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				listener.onReady();
			}
		});
	}
}
