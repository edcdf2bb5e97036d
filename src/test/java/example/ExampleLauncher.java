package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.ad.PlacementReporter;

import com.galvedex.sdk.GalveDexSDKTest;
import com.selvinor.plugin.PluginTest;

import example.adplatform.AdPlatformStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Plays the hosts' part: starts ExampleActivity under Robolectric against the stand-ins and prints what came back.
// Run alone: mvn -B test -Dtest=ExampleLauncher
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GalveDexSDKTest.LoadedWebView.class, PluginTest.PlayServicesAdvertisingId.class},
        instrumentedPackages = "com.google.android.gms.ads.identifier")
public class ExampleLauncher {
    @Test
    public void run() throws Exception {
        AdPlatformStub platform = new AdPlatformStub();
        PlacementReporter.apiBase = platform.baseUrl();
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

        GalveDexSDKTest.finishPreloadedPage("/dist/baltan");
        // Idling the main looper runs the callbacks that finishing the page posted there, before
        // the wait below starts.
        shadowOf(Looper.getMainLooper()).idle();
        // The run waits for at least two event reports and two Unity messages, since both arrive
        // after the page finishes rather than at once.
        GalveDexSDKTest.await(() -> platform.reports.size() >= 2 && PluginTest.unityMessages().size() >= 2);

        System.out.println("== Device facts\n" + activity.deviceFacts);
        System.out.println("== Listener callbacks\n" + String.join("\n", activity.callbacks));
        System.out.println("== Messages to Unity");
        PluginTest.unityMessages().forEach(System.out::println);
        System.out.println("== Events at the ad platform stand-in\n" + String.join("\n", platform.reports));
        // This takes the intent for the next activity the test activity started, which
        // openInteractiveAds is expected to have launched with a url extra.
        Intent started = shadowOf(activity).getNextStartedActivity();
        System.out.println("== Started by openInteractiveAds\n" + started.getComponent().getClassName() + " " + started.getStringExtra("url"));
        platform.stop();
    }
}
