/*
 * Exposes three methods to JavaScript in the page. Two pass page setup signals to the hosting
 * full-screen activity. The third reports a user interaction to the SDK listener, together with
 * the current placement.
 */
package app.web;

import app.ui.FullScreenActivity;

import android.content.Context;
import android.webkit.JavascriptInterface;

import com.galvedex.sdk.GalveDexSDK;

// Added to the WebView as "GalveDexActivityInterface": how the page reaches the activity and the listener
public final class ActivityJsBridge {
    public FullScreenActivity activity;

    public ActivityJsBridge(Context context) {
        // If the context is any other type, activity stays null and the two init calls do nothing.
        if (context instanceof FullScreenActivity) {
            activity = (FullScreenActivity) context;
        }
    }

    @JavascriptInterface
    public void onInitData() {
        if (activity != null) {
            activity.onInitData();
        }
    }

    @JavascriptInterface
    public void onInitView() {
        if (activity != null) {
            activity.onInitView();
        }
    }

    @JavascriptInterface
    public void onUserInteraction(String sk) {
        // Needs no activity, since it uses the SDK's static listener and placement.
        GalveDexSDK.getListener().onUserInteraction(GalveDexSDK.getCurrentPlacement(), sk);
    }
}
