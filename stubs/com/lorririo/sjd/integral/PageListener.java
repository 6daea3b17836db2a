/*
 * Stand-in for PageListener of the JD points-wall SDK (package com.lorririo.sjd.integral, missing
 * from the tree): page events from JsWebView. Plain stand-in: the members ShowJdActivity implements.
 */
package com.lorririo.sjd.integral;

public interface PageListener {

	void onReady();

	void onPageSelected(String jsData);

	void onItemClosed(String jsData);

	void openUrl(String url);
}
