package com.lorririo.common;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorririo.lolvideostation.LoadingDialogManager;
import com.lorririo.model.JsonUtils;
import com.lorririo.model.JsonUtils.StreamType;
import com.lorririo.model.PlaySource;

import java.io.ByteArrayInputStream;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Loads the mobile video page in an off-screen WebView and captures the stream info request the
 * page makes. The result reaches the listener on the main thread. The finished flag allows at most
 * one of onSuccess or onFailure per start.
 */
public class YoukuVideoFetcher implements DialogInterface.OnCancelListener {

    public interface FetchListener {
        void onSuccess(PlaySource playSource);

        void onFailure();
    }

    private Activity activity;
    private Handler handler = new Handler(Looper.getMainLooper());
    private AtomicBoolean finished = new AtomicBoolean(false);
    private WebView webView;

    public YoukuVideoFetcher(Activity activity) {
        this.activity = activity;
        setupWebView(activity);
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView(Context context) {
        webView = new WebView(context);
        CommonUtils.clearWebViewBridge(webView);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setAppCacheEnabled(true);
        // webViewClient is a field initializer, so it is already set when the constructor calls
        // this method.
        webView.setWebViewClient(webViewClient);
    }

    /**
     * finished is set first so that any success or timeout runnable already queued returns without
     * calling the listener.
     */
    public void stop() {
        finished.set(true);
        webView.stopLoading();
        handler.removeCallbacksAndMessages(null);
        LoadingDialogManager.dismissLoading();
    }

    public void start(String vid, JsonUtils.StreamType streamType, final FetchListener listener) {
        // shouldInterceptRequest with a WebResourceRequest only exists from API 21, so older
        // devices fail at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (listener != null) {
                listener.onFailure();
            }
            return;
        }

        // The stream type and listener must be set before loading, because the interceptor reads
        // them. The page gets 15 s to produce streams.
        finished.set(false);
        this.streamType = streamType;
        this.listener = listener;
        String pageUrl = String.format("https://m.youku.com/video/id_%s.html", vid);
        webView.loadUrl(pageUrl);
        handler.postDelayed(timeoutTask, 15000);
        LoadingDialogManager.showLoading(activity, this);
    }

    private StreamType streamType;
    private FetchListener listener;

    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            handler.cancel();
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            String jsonUrl = request.getUrl().toString();
            // The page's stream info request is fetched here so its response can be parsed
            if (jsonUrl.contains("ups.youku.com/ups/get.json")) {
                String json;
                if (jsonUrl.startsWith("https://")) {
                    json = HttpUtils.requestHttps(jsonUrl, request.getRequestHeaders());
                } else {
                    json = HttpUtils.requestHttp(jsonUrl, request.getRequestHeaders());
                }
                final PlaySource source = JsonUtils.parseStreams(json, streamType);
                if (source != null && source.getItems().size() > 0) {
                    handler.removeCallbacks(timeoutTask);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (finished.get()) {
                                return;
                            }
                            stop();
                            if (listener != null) {
                                listener.onSuccess(source);
                            }
                        }
                    });
                } else {
                    // When no streams are parsed, the deadline shrinks to 1 s. A later request can
                    // still succeed before failure is reported.
                    handler.removeCallbacks(timeoutTask);
                    handler.postDelayed(timeoutTask, 1000);
                }
                // The fetched JSON is handed back as the response, so the page still receives its
                // data.
                return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(json == null ? new byte[0] : json.getBytes()));
            } else if (jsonUrl.contains("atm.youku.com")) {
                // Requests to this host get a response with no body.
                return new WebResourceResponse("text/html", "UTF-8", null);
            }
            return null;
        }
    };

    private Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            if (finished.get()) {
                return;
            }
            stop();
            if (listener != null) {
                listener.onFailure();
            }
        }
    };

    /**
     * Dismissing the loading dialog stops the fetch, so no callback follows.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        stop();
    }
}
