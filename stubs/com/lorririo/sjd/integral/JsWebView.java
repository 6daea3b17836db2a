/*
 * Stand-in for JsWebView of the JD points-wall SDK (package com.lorririo.sjd.integral, missing from
 * the tree): the WebView of the service's pages, with the JsCall bridge. Plain stand-in: a bare
 * WebView; no bridge, no listener.
 */
package com.lorririo.sjd.integral;

import android.content.Context;
import android.webkit.WebView;

public class JsWebView extends WebView {

	public JsWebView(Context context, JsCall jsCall, PageListener listener, String tag) {
		super(context);
	}
}
