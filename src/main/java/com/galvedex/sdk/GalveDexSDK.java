/*
 * Static entry point of the SDK. It keeps process-wide state in static fields: the listener,
 * device id, preload key, current placement and start activity. Calls are routed to
 * PlacementManager, WebPreloader, PlacementReporter and the two web view activities. A caller sets
 * the listener before init, which stores the preload key, resolves the device id and starts
 * preloading. The load, show and open methods throw until the SDK-init flag is true, and only
 * setSDKInit changes that flag here. Opening a placement uses the preloaded-WebView activity when
 * its key equals the preload key, and otherwise starts a fresh WebView activity with a formatted
 * URL.
 */
package com.galvedex.sdk;

import app.ad.PlacementManager;
import app.ad.PlacementReporter;

import app.util.WebPreloader;
import app.util.ContextProvider;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.galvedex.sdk.activity.GalveDexPreLoadWebViewActivity;
import com.galvedex.sdk.activity.GalveDexWebViewActivity;
import com.galvedex.sdk.server.dto.PlacementDtoV2;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

public class GalveDexSDK {
    /**
     * Handed to WebPreloader.preloadOnMain by init; no other method here reads it.
     */
    private static final Set<String> LOADED_PLACEMENT = new HashSet<>();
    /**
     * Filled by init from getDeviceId, so getGAID returns null before init has run.
     */
    private static String GAID;
    private static GalveDexSDKListener listener;
    private static boolean SDKInit;
    /**
     * Captured lazily from ContextProvider and kept once non-null; later calls never replace it.
     */
    private static Activity startActivity;
    private static String currentPlacement;
    private static String preloadSk;

    /**
     * Returns the id cached in private preferences. On a miss it queries the advertising id client
     * and swallows any Throwable from that lookup. If the result is blank or equals the fixed
     * sentinel string, it uses a random UUID with its dashes stripped, so a 36-character UUID
     * becomes 32 hex characters. Whatever is chosen is stored, so later calls return it without
     * querying again.
     */
    public static String getDeviceId() {
        SharedPreferences prefs = ContextProvider.getApplication().getSharedPreferences("galveDex_properties", Context.MODE_PRIVATE);
        String gaid = prefs.getString("galveDex_2020_gaid", null);
        if (StringUtils.isBlank(gaid)) {
            AdvertisingIdClient.Info info;
            try {
                info = AdvertisingIdClient.getAdvertisingIdInfo(ContextProvider.getApplication());
                if (info != null) {
                    gaid = info.getId();
                }
            } catch (Throwable e) {
            }
            if (StringUtils.isBlank(gaid) || StringUtils.equals(gaid, "00000000-0000-0000-0000-000000000000")) {
                UUID uuid = UUID.randomUUID();
                gaid = uuid.toString().replaceAll("-", "");
            }
            // commit writes synchronously, so a call that follows at once reads the same id.
            prefs.edit().putString("galveDex_2020_gaid", gaid).commit();
        }
        return gaid;
    }

    /**
     * Returns null when the key is not in PlacementManager's map.
     */
    public static PlacementDtoV2 getPlacementInCache(String sk) {
        if (!isSDKInit()) {
            throw new Error("GalveDexSDK init error, listener can not be null.");
        }
        return PlacementManager.placements.get(sk);
    }

    /**
     * Unlike the other placement methods, this one does not check the init flag.
     */
    public static boolean isPlacementReady(String sk) {
        return PlacementManager.placements.containsKey(sk);
    }

    private GalveDexSDK() {
    }

    public static String getCurrentPlacement() {
        return GalveDexSDK.currentPlacement;
    }

    public static String getGAID() {
        return GalveDexSDK.GAID;
    }

    public static GalveDexSDKListener getListener() {
        return listener;
    }

    /**
     * Template with two %s slots, filled with the placement key first and the device id second.
     */
    public static String getPreloadPlacementUrl() {
        return "https://scene.example/scene?sk=%s&lzdid=%s&preload=1";
    }

    public static String getPreloadSk() {
        return GalveDexSDK.preloadSk;
    }

    public static Activity getStartActivity() {
        initStartActivity();
        return startActivity;
    }

    /**
     * Synchronized, so concurrent init calls run one at a time. With no listener it throws instead
     * of reporting. Only Error subclasses thrown by the steps reach onInitFailed;
     * RuntimeExceptions propagate to the caller.
     */
    public static synchronized void init(String preloadSk) {
        if (listener == null) {
            throw new Error("GalveDexSDK init error, listener can not be null.");
        }
        try {
            // The preload key and GAID must be stored before preloadOnMain, which receives them,
            // and before any later URL formatting reads them.
            setPreloadSk(preloadSk);
            setGAID(getDeviceId());
            initStartActivity();
            WebPreloader.preloadOnMain(LOADED_PLACEMENT, preloadSk, getGAID());
        } catch (Error e) {
            listener.onInitFailed(e);
        }
    }

    private static void initStartActivity() {
        if (startActivity == null) {
            startActivity = ContextProvider.getCurrentActivity();
        }
    }

    public static boolean isSDKInit() {
        return SDKInit;
    }

    /**
     * Forwards the key, device id, type and size to PlacementManager.preload, capturing the start
     * activity first if it is still unset.
     */
    public static void loadPlacement(String sk, String type, int width, int height) {
        if (!isSDKInit()) {
            throw new Error("GalveDexSDK init error, listener can not be null.");
        }
        initStartActivity();
        PlacementManager.preload(sk, getGAID(), type, width, height);
    }

    /**
     * Opens the placement, then reports a click event with creative id "-1" and the stored device
     * id.
     */
    public static void openInteractiveAds(String currentPlacement) {
        if (!isSDKInit()) {
            throw new Error("GalveDexSDK init error, listener can not be null.");
        }
        GalveDexSDK.currentPlacement = currentPlacement;
        openInteractiveAdsWithoutReport(currentPlacement);
        reportPlacementEvent(currentPlacement, "-1", "click", getGAID());
    }

    /**
     * Takes the preloaded path only when the preload key is non-empty and equal to the placement.
     * With preload key "a1", placement "a1" opens the preloaded activity, while "b2" opens a new
     * WebView on the template filled with "b2" and the GAID.
     */
    public static void openInteractiveAdsWithoutReport(String currentPlacement) {
        if (!isSDKInit()) {
            throw new Error("GalveDexSDK init error, listener can not be null.");
        }
        GalveDexSDK.currentPlacement = currentPlacement;
        if (StringUtils.isNotEmpty(GalveDexSDK.preloadSk) && StringUtils.equals(GalveDexSDK.preloadSk, currentPlacement)) {
            openUrlWithPreloadWebView();
        } else {
            openUrl(String.format(getPreloadPlacementUrl(), currentPlacement, getGAID()));
        }
    }

    /**
     * The URL travels as the "url" extra that GalveDexWebViewActivity.onCreate loads.
     * FLAG_ACTIVITY_NEW_TASK is needed because the context from ContextProvider may not be an
     * Activity.
     */
    public static void openUrl(String url) {
        if (!isSDKInit()) {
            throw new Error("GalveDexSDK init error, listener can not be null.");
        }
        initStartActivity();

        Context context = ContextProvider.getContext();
        Intent intent = new Intent(context, GalveDexWebViewActivity.class);
        intent.putExtra("url", url);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Passes no URL; the started activity shows the static WebView whose page was already loaded.
     */
    public static void openUrlWithPreloadWebView() {
        if (!isSDKInit()) {
            throw new Error("GalveDexSDK init error, listener can not be null.");
        }
        Context context = ContextProvider.getContext();
        Intent intent = new Intent(context, GalveDexPreLoadWebViewActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public static void reportPlacementEvent(String sk, String creativeId, String event, String gaid) {
        PlacementReporter.report(sk, creativeId, event, gaid);
    }

    public static void setCurrentPlacement(String currentPlacement) {
        GalveDexSDK.currentPlacement = currentPlacement;
    }

    public static void setGAID(String GAID) {
        GalveDexSDK.GAID = GAID;
    }

    public static void setListener(GalveDexSDKListener listener) {
        GalveDexSDK.listener = listener;
    }

    public static void setPreloadSk(String preloadSk) {
        GalveDexSDK.preloadSk = preloadSk;
    }

    public static void setSDKInit(boolean SDKInit) {
        GalveDexSDK.SDKInit = SDKInit;
    }

    /**
     * The coordinates reach showPlacement in the order y, then x.
     */
    public static synchronized void showInteractiveEntrance(Activity activity, String sk, float x, float y) {
        if (!isSDKInit()) {
            throw new Error("GalveDexSDK init error, listener can not be null.");
        }
        initStartActivity();
        PlacementManager.showPlacement(activity, sk, y, x);
    }

    /**
     * In the code here, init calls onInitFailed and the activities' close buttons call
     * onPlacementClose.
     */
    public interface GalveDexSDKListener {

        void onInitFailed(Error error);

        void onInitSuccess();

        void onPlacementClose();

        void onPlacementLoadSuccess(String sk);

        void onUserInteraction(String placement, String sk);
    }

}
