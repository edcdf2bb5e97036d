/*
 * Preloads the ad scene page in a hidden WebView built on the application context and stores it,
 * with a new ActivityJsBridge, in GalveDexPreLoadWebViewActivity. The first complete load of a URL
 * containing /dist/baltan marks the SDK initialized and calls onInitSuccess, once for each sk in
 * the given set. handleUrl sends store links, other non-web schemes and downloads to outside apps.
 * preloadOnMain moves the setup onto the main thread.
 */
package app.util;

import app.ad.PlacementReporter;

import app.web.ActivityJsBridge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.DownloadListener;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.galvedex.sdk.GalveDexSDK;
import com.galvedex.sdk.activity.GalveDexPreLoadWebViewActivity;

import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public final class WebPreloader {
    /**
     * Returns true when the URL is handled outside the WebView. Plain http and https links that
     * are not store pages return false, so the WebView loads them.
     */
    public static boolean handleUrl(String url) {
        if (StringUtils.startsWith(url, "market:") || StringUtils.startsWith(url, "https://play.google.com/store/") || StringUtils.startsWith(url, "http://play.google.com/store/")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // NEW_TASK is needed because the context may be the Application rather than an
            // activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ContextProvider.getContext().startActivity(intent);
            return true;
        } else if (StringUtils.startsWith(url, "http://") || StringUtils.startsWith(url, "https://")) {
            return false;
        } else {
            Context context = ContextProvider.getContext();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            // resolveActivityInfo gives null when no app handles the scheme, and the resulting
            // exception is caught in shouldOverrideUrlLoading, which then blocks the load. A
            // handler that is not exported is not started, but true is still returned, so the URL
            // is not loaded either.
            if (intent.resolveActivityInfo(context.getPackageManager(), 0).exported) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
            return true;
        }
    }

    public static void loadWebView(final Set<String> initKeys, final String sk, final String deviceId) {
        WebView webView = new WebView(ContextProvider.getApplication());
        GalveDexPreLoadWebViewActivity.jsBridge = new ActivityJsBridge(ContextProvider.getApplication());
        webView.addJavascriptInterface(GalveDexPreLoadWebViewActivity.jsBridge, "GalveDexActivityInterface");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String url = webResourceRequest.getUrl().toString();
                    try {
                        if (handleUrl(url)) {
                            return true;
                        }
                    } catch (Throwable e) {
                        return true;
                    }
                }
                return super.shouldOverrideUrlLoading(webView, webResourceRequest);
            }

            @Override
            public final void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                // onPageFinished can fire before a page has fully loaded, so only a load at
                // progress 100 counts.
                if (webView.getProgress() < 100) {
                    return;
                }
                if (StringUtils.contains(url, "/dist/baltan")) {
                    try {
                        // initKeys is owned by the caller, so whether onInitSuccess fires again
                        // depends on the set it passes in.
                        if (!initKeys.contains(sk)) {
                            initKeys.add(sk);
                            GalveDexSDK.setSDKInit(true);
                            GalveDexSDK.getListener().onInitSuccess();
                        }
                    } catch (Throwable th) {
                    }
                }
            }
        });

        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ContextProvider.getContext().startActivity(intent);
            }
        });

        WebSettings settings = webView.getSettings();
        // Copies the WebView's user agent so that placement requests and reports send the same
        // one.
        PlacementReporter.userAgent = settings.getUserAgentString();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // Uses the same URL form as the fallback link in PlacementManager.preload.
        String url = String.format(PlacementReporter.apiBase + "/scene?sk=%s&lzdid=%s&preload=1", sk, deviceId);
        webView.loadUrl(url);
        // The static field keeps the WebView alive after this method returns.
        GalveDexPreLoadWebViewActivity.webView = webView;
    }

    /**
     * getCurrentActivity can throw InitError here, before anything is posted. With no activity,
     * the main Looper still runs the setup on the main thread.
     */
    public static void preloadOnMain(final Set<String> initKeys, final String sk, final String gaid) {
        Activity currentActivity = ContextProvider.getCurrentActivity();
        if (currentActivity != null) {
            currentActivity.runOnUiThread(() -> loadWebView(initKeys, sk, gaid));
        } else {
            new Handler(Looper.getMainLooper()).post(() -> WebPreloader.loadWebView(initKeys, sk, gaid));
        }
    }
}
