/*
 * Base activity that makes its window immersive full screen and copies the screen orientation of
 * the SDK's start activity. Subclasses supply onInitData and onInitView.
 */
package app.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.galvedex.sdk.GalveDexSDK;

public abstract class FullScreenActivity extends Activity {
    public abstract void onInitData();

    public abstract void onInitView();

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        try {
            Window window = getWindow();
            if (window != null) {
                // setSystemUiVisibility replaces the whole flag set, so the call below sets new
                // flags rather than adding to this one.
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR); // 状态栏使用浅色模式
                // setStatusBarColor exists only from API 21.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    window.setStatusBarColor(Color.BLACK);
                }
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // 沉浸式全屏，隐藏状态栏和导航栏
                // Copying the start activity's requested orientation keeps this screen in the same
                // orientation as the host app.
                if (GalveDexSDK.getStartActivity() != null) {
                    int screenOrientation = GalveDexSDK.getStartActivity().getRequestedOrientation();
                    setRequestedOrientation(screenOrientation);
                }
            }
        } catch (Throwable ignored) {
        }
    }
}
