/*
 * Shows an app driving the SDK and the plugin from one activity. onCreate registers the activity
 * as SDK listener and starts init, then, separately, hands itself to AppManager, starts the GAID
 * and install-referrer requests and joins device facts into deviceFacts. The SDK callbacks chain
 * the next steps: onInitSuccess loads example-placement at 160 by 160, and onPlacementLoadSuccess
 * shows the entrance at (40, 300) and opens the ads for that sk. Every callback is also appended
 * to callbacks.
 */
package example;

import android.app.Activity;
import android.os.Bundle;

import com.galvedex.sdk.GalveDexSDK;
import com.selvinor.plugin.AppManager;
import com.selvinor.plugin.AttributeTool;
import com.selvinor.plugin.DeviceUtil;

import java.util.ArrayList;
import java.util.List;

// An app that integrates the GalveDex SDK, and what a Unity game's C# side asks of the Selvinor plugin
public class ExampleActivity extends Activity implements GalveDexSDK.GalveDexSDKListener {
    public final List<String> callbacks = new ArrayList<>();
    public String deviceFacts;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The listener must be set before init, which throws Error without one.
        GalveDexSDK.setListener(this);
        GalveDexSDK.init("example-preload");

        AppManager.SetActivity(this);
        DeviceUtil.GetGAID();
        AttributeTool.GetGoogleInstallInfo();
        deviceFacts = DeviceUtil.GetBundleID() + ", " + DeviceUtil.GetLanguage() + ", " + DeviceUtil.GetSystemModel()
                + ", Android " + DeviceUtil.GetSystemVersion() + ", UUID " + DeviceUtil.GetUUID();
    }

    public void onInitFailed(Error error) {
        callbacks.add("onInitFailed " + error.getMessage());
    }

    public void onInitSuccess() {
        callbacks.add("onInitSuccess");
        GalveDexSDK.loadPlacement("example-placement", "h5", 160, 160);
    }

    public void onPlacementClose() {
        callbacks.add("onPlacementClose");
    }

    public void onPlacementLoadSuccess(String sk) {
        callbacks.add("onPlacementLoadSuccess " + sk);
        GalveDexSDK.showInteractiveEntrance(this, sk, 40f, 300f);
        GalveDexSDK.openInteractiveAds(sk);
    }

    public void onUserInteraction(String placement, String sk) {
        callbacks.add("onUserInteraction " + placement + " " + sk);
    }
}
