/*
 * Tests the two WebView activities and their JavaScript bridge under Robolectric, with no platform
 * involved. GalveDexWebViewActivity is opened by an intent with a url extra, while
 * GalveDexPreLoadWebViewActivity takes over the static WebView created by SDK init. setUp clears
 * ContextProvider.application and sets a new Recorder, so each test sees only its own callbacks.
 * request builds a main-frame request so the URL override client can be called directly, and
 * ShadowWebView history entries and goBack counts let the tests check navigation without
 * rendering.
 */
package com.galvedex.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import app.util.ContextProvider;
import app.web.ActivityJsBridge;

import com.galvedex.R;
import com.galvedex.sdk.GalveDexSDK;
import com.galvedex.sdk.GalveDexSDKTest;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivitiesTest {
    /**
     * Used as the url extra in most tests and as the first history entry; it has the same host
     * that openInteractiveAds uses for non-preloaded placements.
     */
    private static final String URL = "https://scene.example/scene?sk=sk1&lzdid=id1&preload=1";

    private final GalveDexSDKTest.Recorder listener = new GalveDexSDKTest.Recorder();

    @Before
    public void setUp() {
        ContextProvider.application = null;
        GalveDexSDK.setListener(listener);
    }

    /**
     * setup runs onCreate through resume, so the WebView has already been given the url extra when
     * the test inspects it.
     */
    private static GalveDexWebViewActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalveDexWebViewActivity.class).putExtra("url", url);
        return Robolectric.buildActivity(GalveDexWebViewActivity.class, intent).setup().get();
    }

    /**
     * Only getUrl varies; every other answer describes a user-tapped main-frame GET with no
     * redirect and no headers.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return true;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    @Test
    public void webViewActivityLoadsTheUrlWithTheBridge() {
        GalveDexWebViewActivity activity = open(URL);
        WebView webView = activity.findViewById(R.id.webview);
        assertSame(activity.webView, webView);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertSame(activity, ((ActivityJsBridge) shadowOf(webView).getJavascriptInterface("GalveDexActivityInterface")).activity);

        shadowOf(webView).getDownloadListener().onDownloadStart("https://cdn.example/app.apk", "", "", "", 1);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://cdn.example/app.apk", download.getDataString());
    }

    @Test
    public void urlOverrideClientSendsStoreAndAppLinksOutAndKeepsWebLinks() {
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(dialer).exported = true;
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("tel");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(dialer, filter);

        GalveDexWebViewActivity activity = open(URL);
        WebViewClient client = shadowOf(activity.webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("market://details?id=com.example.game")));
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=com.example.game", store.getDataString());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, store.getFlags());

        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://scene.example/next")));
        assertNull(shadowOf(activity).getNextStartedActivity());

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:123")));
        assertEquals("tel:123", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void closeAndBackStepBackInHistoryAndCloseOnTheLastPage() {
        GalveDexWebViewActivity activity = open(URL);
        ShadowWebView webView = shadowOf(activity.webView);
        // With three entries and the last one current, back and close each go back once, leaving
        // the first entry current; the next close then finishes and calls onPlacementClose.
        webView.pushEntryToHistory(URL);
        webView.pushEntryToHistory("https://scene.example/game");
        webView.pushEntryToHistory("https://scene.example/game/2");
        activity.onBackPressed();
        activity.closeButton.performClick();
        assertEquals(2, webView.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.closeButton.performClick();
        assertEquals(List.of("onPlacementClose"), listener.calls);
        assertTrue(activity.isFinishing());

        // On a page at /dist/baltan, close finishes at once and calls goBack zero times, even
        // though there is history to return to.
        GalveDexWebViewActivity last = open(URL);
        shadowOf(last.webView).pushEntryToHistory(URL);
        shadowOf(last.webView).pushEntryToHistory("https://scene.example/dist/baltan");
        last.webView.loadUrl("https://scene.example/dist/baltan");
        last.closeButton.performClick();
        assertEquals(0, shadowOf(last.webView).getGoBackInvocations());
        assertTrue(last.isFinishing());
    }

    @Test
    public void preloadActivityShowsTheSharedWebViewAndPutsItBackOnClose() {
        Robolectric.buildActivity(android.app.Activity.class).setup();
        GalveDexSDK.init("pre-sk");
        WebView webView = GalveDexPreLoadWebViewActivity.webView;
        GalveDexPreLoadWebViewActivity activity = Robolectric.buildActivity(GalveDexPreLoadWebViewActivity.class).setup().get();
        assertSame(activity, ((View) webView.getParent()).getContext());
        assertSame(activity, GalveDexPreLoadWebViewActivity.jsBridge.activity);
        Button close = activity.findViewById(R.id.pre_load_close_btn);
        assertSame(activity.closeButton, close);

        close.performClick();
        assertEquals(List.of("onPlacementClose"), listener.calls);
        assertTrue(activity.isFinishing());
        // On a device Activity.onBackPressed ends in finish(); Robolectric's shadow marks it finished directly
        activity.finish();
        // After finish, the shared WebView reloads getPreloadPlacementUrl formatted with the init
        // sk and the GAID, so the page is ready for the next open.
        assertEquals(String.format(GalveDexSDK.getPreloadPlacementUrl(), "pre-sk", GalveDexSDK.getGAID()), shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void bridgeShowsAndHidesTheCloseButtonAndReportsInteraction() {
        GalveDexWebViewActivity activity = open(URL);
        ActivityJsBridge bridge = (ActivityJsBridge) shadowOf(activity.webView).getJavascriptInterface("GalveDexActivityInterface");
        bridge.onInitView();
        assertEquals(View.INVISIBLE, activity.closeButton.getVisibility());
        bridge.onInitData();
        assertEquals(View.VISIBLE, activity.closeButton.getVisibility());

        GalveDexSDK.setCurrentPlacement("placement-1");
        bridge.onUserInteraction("game");
        assertEquals(List.of("onUserInteraction placement-1 game"), listener.calls);
    }
}
