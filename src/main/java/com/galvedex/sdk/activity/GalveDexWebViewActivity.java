/*
 * Full-screen activity that loads the URL from its "url" intent extra into its own WebView, with
 * JavaScript and DOM storage turned on. It adds a JS bridge named GalveDexActivityInterface and
 * lets UrlOverrideClient decide which navigations stay in the view. Downloads are handed to
 * another app through a view intent. Back and close walk the page history before closing, and
 * close notifies the SDK listener.
 */
package com.galvedex.sdk.activity;

import app.ui.FullScreenActivity;

import app.web.ActivityJsBridge;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;

import com.galvedex.R;
import com.galvedex.sdk.GalveDexSDK;

import org.apache.commons.lang3.StringUtils;

public class GalveDexWebViewActivity extends FullScreenActivity {

    public WebView webView;

    public Button closeButton;

    private void hideCloseButton() {
        closeButton.setVisibility(View.INVISIBLE);
    }

    private void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Same rule as the preload activity: a URL containing "/baltan" closes at once; otherwise the
     * button goes back while history exists, then notifies onPlacementClose and closes through
     * Activity's default back handling.
     */
    private void onCloseClicked(View v) {
        if (webView != null) {
            if (StringUtils.contains(webView.getUrl(), "/baltan")) {
                GalveDexSDK.getListener().onPlacementClose();
                super.onBackPressed();
                return;
            } else if (webView.canGoBack()) {
                webView.goBack();
                return;
            }
        }
        GalveDexSDK.getListener().onPlacementClose();
        super.onBackPressed();
    }

    @Override
    public final void onInitData() {
        if (closeButton != null) {
            runOnUiThread(this::showCloseButton);
        }
    }

    @Override
    public final void onInitView() {
        if (closeButton != null) {
            runOnUiThread(this::hideCloseButton);
        }
    }

    /**
     * The hardware back button only steps through history and does not notify the listener when it
     * finally closes.
     */
    @Override
    public final void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Only the URL is used. ACTION_VIEW lets the system pick a handler, and startActivity throws
     * ActivityNotFoundException when no app can open it.
     */
    private void openDownload(String url, String userAgent, String contentDisposition,
            String mimetype, long contentLength) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_luck_web_view);

        webView = findViewById(R.id.webview);
        closeButton = findViewById(R.id.close_btn);
        closeButton.setOnClickListener(this::onCloseClicked);
        // The bridge gets this activity; pages can reach it under the name
        // GalveDexActivityInterface.
        webView.addJavascriptInterface(new ActivityJsBridge(this), "GalveDexActivityInterface");
        webView.setWebViewClient(new UrlOverrideClient());
        webView.setDownloadListener(this::openDownload);
        WebSettings webSet = webView.getSettings();
        webSet.setJavaScriptEnabled(true);
        webSet.setDomStorageEnabled(true);

        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url);
    }
}
