/*
 * Opens the video's mobile web page in a WebView for a video whose stream address could not be
 * found; start passes the video id in the intent. Back walks the page history before leaving, and
 * the WebView is destroyed with the activity.
 */
package com.lorririo.lolvideostation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lorririo.application.BaseActivity;
import com.lorririo.common.CommonUtils;

/**
 * 网页播放：取不到视频地址时，在 WebView 中打开该视频的手机网页播放
 */
public class ActivityPlayerWeb extends BaseActivity {
    private static final String EXTRA_VID = "vid";

    private WebView webView;

    public static void start(Activity activity, String vid) {
        Intent intent = new Intent(activity, ActivityPlayerWeb.class);
        intent.putExtra(EXTRA_VID, vid);
        activity.startActivity(intent);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player_web);

        webView = (WebView) findViewById(R.id.player_web_view);
        // Done before JavaScript is switched on and before any page loads.
        CommonUtils.clearWebViewBridge(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open in this view, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        // The same mobile page YoukuVideoFetcher reads the stream list from.
        webView.loadUrl(String.format("https://m.youku.com/video/id_%s.html", getIntent().getStringExtra(EXTRA_VID)));
    }

    @Override
    public void onBackPressed() {
        // Back steps through the pages opened in this view and only closes the screen at the first
        // page.
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Destroyed before super.onDestroy, so the view must not be touched after this.
        webView.destroy();
        super.onDestroy();
    }
}
