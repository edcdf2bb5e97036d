package com.galvedex.sdk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import com.galvedex.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivitiesTest {
    private static final String URL = "https://scene.example/scene?sk=sk1&lzdid=id1&preload=1";

    @Test
    public void webViewActivityLoadsTheUrlOfItsIntent() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalveDexWebViewActivity.class).putExtra("url", URL);
        GalveDexWebViewActivity activity = Robolectric.buildActivity(GalveDexWebViewActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(activity.webView, webView);
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
    }
}
