/*
 * Loads a page in an off-screen WebView and runs the request's script to find a URL starting with
 * "http", then reports it through Callback. The script is injected through the js_method bridge
 * when the page finishes and when progress passes 80. Each injection restarts a 3-second timer.
 * When the timer fires, the script runs once more via evaluateJavascript on KitKat and later; if
 * that still gives no URL, onFailed is called. The finished flag lets only one outcome through,
 * and load resets it so one loader can be reused.
 */
package com.lorririo.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorririo.model.PlayRequest;

import java.util.concurrent.atomic.AtomicBoolean;

public class PlayUrlLoader {
	private AtomicBoolean finished = new AtomicBoolean(false);
	private Handler mainHandler;
	private WebView webView;
	private Callback callback;
	private PlayRequest request;

	private WebViewClient pageClient = new WebViewClient() {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			CommonUtils.debugPrint("---> onPageFinished: " + url);

			if (!finished.get()) {
				// The script is placed as the argument of showSource, so its value comes back
				// through the bridge.
				view.loadUrl("javascript:window.js_method.showSource(" + request.script + ");");
				mainHandler.removeCallbacks(timeoutTask);
				mainHandler.postDelayed(timeoutTask, 3000L);
			}
		}
	};

	private WebChromeClient chromeClient = new WebChromeClient() {
		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			CommonUtils.debugPrint("---> onProgressChanged: " + newProgress);

			// This can fire several times per page; each time the script is injected again and the
			// timeout is pushed back.
			if (newProgress > 80 && !finished.get()) {
				view.loadUrl("javascript:window.js_method.showSource(" + request.script + ");");
				mainHandler.removeCallbacks(timeoutTask);
				mainHandler.postDelayed(timeoutTask, 3000L);
			}
		}
	};

	class JavaScriptLocalObject implements KeepUtil {
		@JavascriptInterface
		@SuppressWarnings("unused")
		public void showSource(String value) {
			CommonUtils.debugPrint("---> showSource: " + value);
			handleResult(value);
		}
	}

	private Runnable timeoutTask = new Runnable() {
		@Override
		public void run() {
			if (!finished.get()) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					webView.evaluateJavascript(request.script, new ValueCallback<String>() {
						@Override
						public void onReceiveValue(String value) {
							CommonUtils.debugPrint("---> onReceiveValue: " + value);

							// evaluateJavascript gives a JSON-encoded value; handleResult strips
							// its quotes. Failure is reported only if no other path has finished
							// first.
							if (!handleResult(value)) {
								if (!finished.get()) {
									finished.set(true);
									webView.stopLoading();
									if (callback != null)
										callback.onFailed();
								}
							}
						}
					});
				} else {
					finished.set(true);
					webView.stopLoading();
					if (callback != null)
						callback.onFailed();
				}
			}
		}
	};

	@SuppressLint("SetJavaScriptEnabled")
	public PlayUrlLoader(Context context, Callback callback) {
		this.mainHandler = new Handler(Looper.getMainLooper());
		this.callback = callback;

		webView = new WebView(context);
		CommonUtils.clearWebViewBridge(webView);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setAllowFileAccess(true);

		webView.addJavascriptInterface(new JavaScriptLocalObject(), "js_method");
		webView.setWebViewClient(pageClient);
		webView.setWebChromeClient(chromeClient);
	}

	private boolean handleResult(String value) {
		if (!TextUtils.isEmpty(value) && !finished.get()) {
			final String url = value.replaceAll("\"([^\"]*)\"", "$1");
			// compareAndSet lets only one caller win when the bridge thread and the main thread
			// both find a URL.
			if (url.startsWith("http") && finished.compareAndSet(false, true)) {
				mainHandler.removeCallbacks(timeoutTask);
				// Success is always delivered on the main thread.
				if (Looper.myLooper() == Looper.getMainLooper()) {
					webView.stopLoading();
					if (callback != null)
						callback.onSuccess(url, request);
				} else {
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							webView.stopLoading();
							if (callback != null)
								callback.onSuccess(url, request);
						}
					});
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Also clears every pending post, including the timeout, so nothing fires after cancelling.
	 */
	public void cancel() {
		finished.set(true);
		webView.stopLoading();
		mainHandler.removeCallbacksAndMessages(null);
		request = null;
	}

	/**
	 * The page events that read request.script arrive later on the main thread, after request has
	 * been assigned.
	 */
	public void load(PlayRequest request) {
		finished.set(false);
		webView.loadUrl(request.pageUrl);
		this.request = request;
	}

	public interface Callback {
		void onFailed();

		void onSuccess(String playurl, PlayRequest request);
	}
}
