package com.galvedex.sdk.activity;

import app.util.WebPreloader;

import android.os.Build;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Returning true cancels the navigation in the WebView. Otherwise the default handling applies.
 */
public final class UrlOverrideClient extends WebViewClient {

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // The WebResourceRequest overload is only invoked from API 21 upward. Older levels keep
        // the default behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String url = request.getUrl().toString();
            // URLs handled by the preloader, or that make it fail, are kept out of the WebView
            try {
                if (WebPreloader.handleUrl(url)) {
                    return true;

                }
            } catch (Throwable e) {
                return true;
            }
        }
        return super.shouldOverrideUrlLoading(view, request);
    }


}
