/*
 * Exercises the SDK under Robolectric against an AdPlatformStub, covering init, placement loading
 * and caching, the entrance overlay, opening ads and event reporting. Each test gets a new
 * platform, and PlacementReporter.apiBase is pointed at its baseUrl. setUp also clears the static
 * init flag and ContextProvider.application so one test's SDK state does not carry into the next,
 * and tearDown stops the platform. The LoadedWebView shadow reports full progress for every
 * WebView, while finishPreloadedPage calls the preload WebView's client directly, so each test
 * chooses when and at which path the preloaded page finishes. Recorder turns listener callbacks
 * into strings in call order, and initSdk, finishPreloadedPage and await are public static so
 * other test classes reuse them.
 */
package com.galvedex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import app.ad.PlacementExecutor;
import app.ad.PlacementManager;
import app.ad.PlacementReporter;
import app.util.ContextProvider;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvedex.sdk.activity.GalveDexPreLoadWebViewActivity;
import com.galvedex.sdk.activity.GalveDexWebViewActivity;
import com.galvedex.sdk.server.dto.PlacementDtoV2;

import example.adplatform.AdPlatformStub;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The class-level Config installs LoadedWebView for every test here, so any WebView the SDK
 * creates answers getProgress with 100.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GalveDexSDKTest.LoadedWebView.class)
public class GalveDexSDKTest {
    // Stands in for the renderer: every page has finished loading
    @Implements(WebView.class)
    public static class LoadedWebView extends ShadowWebView {
        /**
         * Fixed at 100 whatever was loaded, so a progress check sees a completed load as soon as a
         * test fires onPageFinished.
         */
        @Implementation
        protected int getProgress() {
            return 100;
        }
    }

    /**
     * Each callback becomes one string: the name, then any arguments separated by spaces, so
     * onUserInteraction("placement-1", "game") gives "onUserInteraction placement-1 game". The
     * list is only appended to, so tests can assert the exact order and count of calls.
     */
    public static class Recorder implements GalveDexSDK.GalveDexSDKListener {
        public final List<String> calls = new ArrayList<>();

        /**
         * Only the fact of failure is recorded, not the error or its message.
         */
        public void onInitFailed(Error error) {
            calls.add("onInitFailed");
        }

        public void onInitSuccess() {
            calls.add("onInitSuccess");
        }

        public void onPlacementClose() {
            calls.add("onPlacementClose");
        }

        public void onPlacementLoadSuccess(String sk) {
            calls.add("onPlacementLoadSuccess " + sk);
        }

        public void onUserInteraction(String placement, String sk) {
            calls.add("onUserInteraction " + placement + " " + sk);
        }
    }

    /**
     * Replaced in setUp and again mid-test after a stop; apiBase must be repointed each time so
     * reports reach the live instance.
     */
    private AdPlatformStub platform;
    private final Recorder listener = new Recorder();

    @Before
    public void setUp() throws Exception {
        platform = new AdPlatformStub();
        // apiBase is static, so it must be set before any SDK call builds a URL or posts a report
        // from it.
        PlacementReporter.apiBase = platform.baseUrl();
        // Clearing the static application and the init flag gives each test an uninitialised SDK;
        // otherwise init state from an earlier test would carry over.
        ContextProvider.application = null;
        GalveDexSDK.setSDKInit(false);
    }

    @After
    public void tearDown() {
        platform.stop();
    }

    // Starts an app activity and inits the SDK from it; the preloaded page then finishes at /dist/baltan
    public static Activity initSdk(String preloadSk, GalveDexSDK.GalveDexSDKListener listener) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GalveDexSDK.setListener(listener);
        GalveDexSDK.init(preloadSk);
        // Only a finish at /dist/baltan completes init;
        // initStoresTheDeviceIdPreloadsTheSceneAndSucceedsOnce shows a finish at /scene leaves
        // isSDKInit false.
        finishPreloadedPage("/dist/baltan");
        return activity;
    }

    // Stands in for the renderer finishing the preloaded page at path on the ad platform
    public static void finishPreloadedPage(String path) {
        // The preload WebView is a static field of the activity class, so it exists only after
        // init has been called.
        WebView webView = GalveDexPreLoadWebViewActivity.webView;
        // The finished URL is built from the current apiBase, so path must be the part after the
        // platform's base.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PlacementReporter.apiBase + path);
    }

    /**
     * Polls up to 500 times with 10 ms sleeps, about 5 s in all, stopping as soon as the condition
     * holds. The final assertTrue checks once more, so a timeout fails the test instead of
     * returning quietly. It only sleeps and never runs the main looper, so it can only wait for
     * work done on other threads.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Parses every body the platform received, in order of receipt, and keeps those whose event
     * field equals the argument.
     */
    private List<JSONObject> reports(String event) {
        return platform.reports.stream().map(JSON::parseObject)
                .filter(r -> event.equals(r.getString("event"))).collect(Collectors.toList());
    }

    @Test
    public void initStoresTheDeviceIdPreloadsTheSceneAndSucceedsOnce() {
        Robolectric.buildActivity(Activity.class).setup();
        GalveDexSDK.setListener(listener);
        GalveDexSDK.init("init-sk");
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("galveDex_properties", 0);
        String id = prefs.getString("galveDex_2020_gaid", null);
        assertNotNull(id);
        assertEquals(id, GalveDexSDK.getGAID());
        assertEquals(platform.baseUrl() + "/scene?sk=init-sk&lzdid=" + id + "&preload=1",
                shadowOf(GalveDexPreLoadWebViewActivity.webView).getLastLoadedUrl());

        // A finish at /scene is not enough; init completes only after the /dist/baltan finish
        // below.
        finishPreloadedPage("/scene");
        assertFalse(GalveDexSDK.isSDKInit());
        finishPreloadedPage("/dist/baltan");
        assertTrue(GalveDexSDK.isSDKInit());

        // A second init with the same sk must keep the stored id and must not call onInitSuccess
        // again, so calls holds exactly one entry.
        GalveDexSDK.init("init-sk");
        finishPreloadedPage("/dist/baltan");
        assertEquals(id, GalveDexSDK.getGAID());
        assertEquals(List.of("onInitSuccess"), listener.calls);
    }

    @Test
    public void initFromABackgroundThreadPreloadsOnTheMainThread() throws Exception {
        GalveDexSDK.setListener(listener);
        Thread thread = new Thread(() -> GalveDexSDK.init("background-sk"));
        thread.start();
        thread.join();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(GalveDexPreLoadWebViewActivity.webView).getLastLoadedUrl().contains("sk=background-sk"));
        finishPreloadedPage("/dist/baltan");
        assertEquals(List.of("onInitSuccess"), listener.calls);
    }

    @Test
    public void initNeedsAListenerAndTheOtherCallsNeedInit() {
        GalveDexSDK.setListener(null);
        assertThrows(Error.class, () -> GalveDexSDK.init("no-listener"));
        GalveDexSDK.setListener(listener);
        assertThrows(Error.class, () -> GalveDexSDK.loadPlacement("early", "h5", 100, 100));
        assertThrows(Error.class, () -> GalveDexSDK.openInteractiveAds("early"));
        assertFalse(GalveDexSDK.isPlacementReady("early"));
    }

    @Test
    public void loadPlacementIsReadyAtOnceThenFetchedAndCached() throws Exception {
        initSdk("load-preload", listener);
        GalveDexSDK.loadPlacement("load", "h5", 120, 80);
        assertTrue(GalveDexSDK.isPlacementReady("load"));
        assertEquals(listener.calls.get(listener.calls.size() - 1), "onPlacementLoadSuccess load");

        // The load state is set from another thread, hence polling rather than idling the looper.
        await(() -> PlacementManager.loadStates.get("load") == PlacementManager.LoadState.LOADED);
        PlacementDtoV2 placement = GalveDexSDK.getPlacementInCache("load");
        assertEquals(platform.baseUrl() + "/scene?sk=load&lzdid=" + GalveDexSDK.getGAID(), placement.getLink());
        assertEquals(120, placement.getWidth());
        assertEquals(80, placement.getHeight());
        assertEquals(3, placement.getCreatives().size());
        await(() -> RuntimeEnvironment.getApplication().getSharedPreferences("galveDex_properties", 0)
                .getString("galveDex_2020_Placement_load", "").contains(placement.getLink()));
    }

    @Test
    public void aFailedFetchKeepsTheDefaultsAndACachedPlacementServesTheNextStart() throws Exception {
        initSdk("retry-preload", listener);
        platform.stop();
        GalveDexSDK.loadPlacement("retry", "h5", 100, 100);
        await(() -> PlacementManager.loadStates.get("retry") == PlacementManager.LoadState.NONE);
        assertEquals(PlacementManager.defaultCreatives.size(), GalveDexSDK.getPlacementInCache("retry").getCreatives().size());

        // The new platform has its own base URL, so apiBase is repointed before the retry.
        platform = new AdPlatformStub();
        PlacementReporter.apiBase = platform.baseUrl();
        GalveDexSDK.loadPlacement("retry", "h5", 100, 100);
        await(() -> PlacementManager.loadStates.get("retry") == PlacementManager.LoadState.LOADED);
        String link = GalveDexSDK.getPlacementInCache("retry").getLink();
        assertTrue(link.startsWith(platform.baseUrl()));

        // The next start of the app, with the ad platform out of reach
        PlacementManager.placements.clear();
        PlacementManager.loadStates.clear();
        platform.stop();
        GalveDexSDK.loadPlacement("retry", "h5", 100, 100);
        assertEquals(link, GalveDexSDK.getPlacementInCache("retry").getLink());
    }

    @Test
    public void entranceShowsEachCreativeInTurnAndATapOpensTheAds() throws Exception {
        Activity activity = initSdk("entrance-preload", listener);
        GalveDexSDK.loadPlacement("entrance", "h5", 120, 80);
        await(() -> PlacementManager.loadStates.get("entrance") == PlacementManager.LoadState.LOADED);

        // The image should sit at x 10 and y 20 and take the placement's 120 by 80 as its layout
        // size.
        GalveDexSDK.showInteractiveEntrance(activity, "entrance", 10f, 20f);
        // The overlay is added on the main thread, so the looper idles before overlayLayouts is
        // read; it maps sk to a map keyed by activity.
        shadowOf(Looper.getMainLooper()).idle();
        FrameLayout overlay = PlacementManager.overlayLayouts.get("entrance").get(activity);
        ImageView image = (ImageView) overlay.getChildAt(0);
        assertEquals(10f, image.getX(), 0f);
        assertEquals(20f, image.getY(), 0f);
        assertEquals(120, image.getLayoutParams().width);
        assertEquals(80, image.getLayoutParams().height);

        // A new creative every 30 s; after all three the first comes again, and is not reported twice
        List<String> ids = new ArrayList<>();
        for (PlacementDtoV2.Creative creative : GalveDexSDK.getPlacementInCache("entrance").getCreatives()) {
            ids.add(creative.getId().toString());
        }
        // Each pass waits for the nth creative's show key, "entrance_" plus its id, then moves the
        // main looper 30 s on to the next creative. After the third pass the first creative is
        // back, but its key is already recorded, so the show reports stay at three ids in creative
        // order.
        for (int shown = 1; shown <= 3; shown++) {
            final int n = shown;
            await(() -> PlacementReporter.reportedKeys.contains("entrance_" + ids.get(n - 1)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        }
        assertEquals(ids, reports("show").stream().map(r -> r.getString("creativeId")).collect(Collectors.toList()));

        // A tap while the first creative shows reports a click with that creative's id and starts
        // GalveDexWebViewActivity, without adding another show report.
        image.performClick();
        await(() -> reports("click").size() == 1);
        assertEquals(ids.get(0), reports("click").get(0).getString("creativeId"));
        assertEquals(GalveDexWebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(3, reports("show").size());
    }

    @Test
    public void openInteractiveAdsOpensThePreloadedPageOrTheSceneAndReportsAClick() throws Exception {
        Activity activity = initSdk("ads-preload", listener);
        // For the sk given to init, the preload activity with its already loaded page is opened.
        GalveDexSDK.openInteractiveAds("ads-preload");
        assertEquals(GalveDexPreLoadWebViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        GalveDexSDK.openInteractiveAds("ads-other");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalveDexWebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://scene.example/scene?sk=ads-other&lzdid=" + GalveDexSDK.getGAID() + "&preload=1", intent.getStringExtra("url"));
        assertEquals("ads-other", GalveDexSDK.getCurrentPlacement());

        // Both opens post a click, and these clicks carry creativeId -1 rather than a creative's
        // id.
        await(() -> reports("click").size() == 2);
        for (JSONObject click : reports("click")) {
            assertEquals("-1", click.getString("creativeId"));
        }
    }

    @Test
    public void reportPostsTheEventAsJsonButNoShowWithoutTheOverlay() throws Exception {
        Robolectric.buildActivity(Activity.class).setup();
        GalveDexSDK.reportPlacementEvent("report", "7", "show", "gaid-1");
        GalveDexSDK.reportPlacementEvent("report", "7", "click", "gaid-1");
        await(() -> platform.reports.size() == 1);
        JSONObject report = JSON.parseObject(platform.reports.get(0));
        assertEquals("click", report.getString("event"));
        assertEquals("7", report.getString("creativeId"));
        assertEquals("report", report.getString("sk"));
        assertEquals("gaid-1", report.getString("gaid"));

        // A burst while every thread is busy waits for one instead of failing
        CountDownLatch busy = new CountDownLatch(1);
        for (int i = 0; i < 24; i++) {
            PlacementExecutor.executor.execute(() -> {
                try {
                    busy.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        try {
            GalveDexSDK.reportPlacementEvent("report", "8", "click", "gaid-1");
        } finally {
            busy.countDown();
        }
        await(() -> platform.reports.size() == 2);
    }
}
