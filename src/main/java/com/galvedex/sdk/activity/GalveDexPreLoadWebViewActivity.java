/*
 * Full-screen activity that shows a WebView shared through static fields instead of one it
 * creates, so a page loaded ahead of time can appear at once. onCreate detaches that WebView from
 * any earlier parent, points the static jsBridge at this activity, and places the WebView and a
 * close button in a new ConstraintLayout. Back and close walk the WebView history before closing.
 * finish reloads the preload URL so the shared view is ready for the next opening.
 */
package com.galvedex.sdk.activity;

import app.ui.FullScreenActivity;

import app.web.ActivityJsBridge;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Button;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.galvedex.R;
import com.galvedex.sdk.GalveDexSDK;

import org.apache.commons.lang3.StringUtils;

public class GalveDexPreLoadWebViewActivity extends FullScreenActivity {

    /**
     * Must be set before onCreate, which writes to it without a null check.
     */
    public static ActivityJsBridge jsBridge;

    /**
     * Must be non-null before onCreate, onBackPressed and finish, which use it without a check.
     */
    public static WebView webView;

    public Button closeButton;

    private void hideCloseButton() {
        closeButton.setVisibility(View.INVISIBLE);
    }

    private void showCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }
    /**
     * A page whose URL contains "/baltan" closes at once. Otherwise the button steps back through
     * history, and closes with onPlacementClose only when no history is left. super.onBackPressed
     * skips this class's override, which would step back instead of closing.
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

    /**
     * The null check skips the call until onCreate has built the button; runOnUiThread lets this
     * run from any thread.
     */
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
     * Every close path reaches this, because Activity's default back handling calls finish. It
     * reuses the preload key and GAID stored by GalveDexSDK.init.
     */
    @Override
    public final void finish() {
        // Put the shared WebView back on the preload page before closing
        webView.loadUrl(String.format(GalveDexSDK.getPreloadPlacementUrl(), GalveDexSDK.getPreloadSk(), GalveDexSDK.getGAID()));
        super.finish();
    }

    @Override
    public final void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A View can have only one parent, so addView below would throw if the WebView were still
        // attached to an earlier activity's layout.
        if (webView != null) {
            ViewParent parent = webView.getParent();
            if (parent != null && parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(webView);
            }
        }
        // The bridge object outlives each activity, so it is pointed at the current one on every
        // creation.
        jsBridge.activity = this;
        ConstraintLayout cl = new ConstraintLayout(this);
        setContentView(cl);


        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        webView.setLayoutParams(params);
        cl.addView(webView);

        closeButton = new Button(this);
        closeButton.setBackgroundResource(R.drawable.close);
        closeButton.setText("Close");
        closeButton.setTextSize(8);
        closeButton.setOnClickListener(this::onCloseClicked);

        int width = getResources().getDimensionPixelSize(R.dimen.close_btn_width);
        ConstraintLayout.LayoutParams lp = new ConstraintLayout.LayoutParams(width, width);
        lp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        lp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        // The chained assignment gives the top margin and the start margin the same
        // close_btn_margin value.
        lp.setMarginStart(lp.topMargin
                = getResources().getDimensionPixelSize(R.dimen.close_btn_margin));
        closeButton.setLayoutParams(lp);
        closeButton.setId(R.id.pre_load_close_btn);
        cl.addView(closeButton);
    }
}
