/*
 * In-app browser that also serves as the sign-in page. initViews works out the URL from the extras
 * and loads it with a client that checks every navigation. handleLoginCallback runs from both
 * shouldOverrideUrlLoading and onPageStarted, so the callback is caught on either path, and
 * loginDone turns the second call into a no-op. A callback carrying both a token and an expiry
 * saves the login with the current time, opens the destination route if one was given and closes
 * the screen.
 */
package com.lorririo.lolvideostation;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.lorririo.ads.AdPolicy;
import com.lorririo.api.ApiUrls;
import com.lorririo.application.App;
import com.lorririo.model.UserInfo;

/**
 * In-app browser. Shows the "url" extra under the "title" extra; a news item that carries only an
 * "id" shows the news page of that id. The ad banner shows unless "banner" is false.
 * It is also the sign-in page: when the page reaches the login callback URL, the token is saved,
 * the "_destination" route (if any) is opened and the screen closes.
 */
public class ActivityWebView extends BaseActivity {

	private WebView webView;
	/** Set once the login callback was handled, so it is not handled twice. */
	private boolean loginDone = false;

	/**
	 * shouldOverrideUrlLoading returns true only for a callback URL, so the WebView does not load
	 * it.
	 */
	private WebViewClient webViewClient = new WebViewClient() {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return handleLoginCallback(url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			handleLoginCallback(url);
		}
	};

	/**
	 * The callback URL is getLoginCallbackUrl()?access_token=..&expires_in=.. (seconds).
	 */
	private boolean handleLoginCallback(String url) {
		String callbackUrl = ApiUrls.getLoginCallbackUrl();
		// Any other URL, or an empty callback setting, is left for the WebView to load.
		if (url == null || TextUtils.isEmpty(callbackUrl) || !url.startsWith(callbackUrl)) {
			return false;
		}
		if (loginDone) {
			// Already handled: the repeat is swallowed without saving again.
			return true;
		}
		Uri uri = Uri.parse(url);
		String token = uri.getQueryParameter("access_token");
		String expiresIn = uri.getQueryParameter("expires_in");
		if (TextUtils.isEmpty(token) || TextUtils.isEmpty(expiresIn)) {
			// A callback missing either value is loaded as a normal page, and no login is saved.
			return false;
		}
		loginDone = true;
		// The current time in milliseconds is stored with the token and the expiry string.
		App.getInstance().saveLoginState(new UserInfo(token, expiresIn, System.currentTimeMillis()));

		String destination = getIntent().getStringExtra("_destination");
		if (!TextUtils.isEmpty(destination)) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(destination)));
		}
		finish();
		return true;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentLayout(R.layout.activity_webview);
		super.onCreate(savedInstanceState);
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void initViews() {
		super.initViews();
		initTitleBar();

		titleView.setText(getIntent().getStringExtra("title"));
		headerButton.setVisibility(View.VISIBLE);

		// The banner is on by default; only an explicit false extra turns it off.
		if (getIntent().getBooleanExtra("banner", true)) {
			AdPolicy.showBanner(this, (LinearLayout) findViewById(R.id.banner_layout));
		}

		String url = getIntent().getStringExtra("url");
		String id = getIntent().getStringExtra("id");
		// News from the tagged lists carry no url, only their id.
		if (TextUtils.isEmpty(url) && !TextUtils.isEmpty(id)) {
			// The id fills the news detail URL format.
			url = String.format(ApiUrls.getNewsDetailUrl(), id);
		}

		webView = (WebView) findViewById(R.id.webview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(webViewClient);
		// With neither url nor id, nothing is loaded and the page stays blank.
		if (!TextUtils.isEmpty(url)) {
			webView.loadUrl(url);
		}
	}
}
