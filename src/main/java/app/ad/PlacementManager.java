/*
 * Keeps placement data per key and shows it as image ads laid over activities. preload seeds the
 * cache from saved preferences, or from a shuffled copy of the default creatives, then fetches
 * fresh data once on the shared pool and saves it. showPlacement adds one transparent overlay per
 * key and activity. refreshPlacement then draws a creative into that overlay every 30 seconds
 * until the activity is destroyed. renderCreative shows nothing until the SDK cache returns a
 * placement that still has a creative, reuses one ImageView per key, and reports show and click
 * events.
 */
package app.ad;

import app.util.ContextProvider;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.galvedex.sdk.GalveDexSDK;
import com.galvedex.sdk.server.dto.PlacementDtoV2;
import com.bumptech.glide.Glide;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Jsoup;

public final class PlacementManager {
    // Placement 缓存
    public static final Map<String, PlacementDtoV2> placements = Collections.synchronizedMap(new HashMap<>());
    /**
     * An absent or NONE entry lets preload start a fetch, and LOADING stops duplicate fetches. A
     * failed fetch resets the entry to NONE, so the next preload for that key tries again.
     */
    public static final Map<String, LoadState> loadStates = Collections.synchronizedMap(new HashMap<>());
    /**
     * The static block fills this fallback list. preload copies it before shuffling, so this list
     * keeps its order.
     */
    public static final ArrayList<PlacementDtoV2.Creative> defaultCreatives = new ArrayList<>();
    /**
     * One ImageView per key is shared by every overlay of that key and is moved between them. Only
     * renderCreative uses it, on the UI thread.
     */
    public static final HashMap<String, ImageView> imageViews = new HashMap<>();
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Maps key to activity to overlay. PlacementReporter reads it to decide whether a show may be
     * reported.
     */
    public static HashMap<String, Map<Activity, FrameLayout>> overlayLayouts = new HashMap<>();

    static {
        // Each entry pairs a creative id, which is sent back in show and click reports, with the
        // image address to load.
        defaultCreatives.add(new PlacementDtoV2.Creative(7, "https://cdn.adplatform.example/images/f4d17d572bd0444bb5daabdf6f4d2ce4.gif"));
        defaultCreatives.add(new PlacementDtoV2.Creative(14, "https://cdn.adplatform.example/images/dd1acb1b9ef3405e8bad792296a83d80.gif"));
        defaultCreatives.add(new PlacementDtoV2.Creative(20, "https://cdn.adplatform.example/images/a2124dc2df064864a3a0517dcc859268.gif"));
        defaultCreatives.add(new PlacementDtoV2.Creative(21, "https://cdn.adplatform.example/images/9d8c56674e4a4d3cacf0b39ca493d3d7.gif"));
        defaultCreatives.add(new PlacementDtoV2.Creative(23, "https://cdn.adplatform.example/images/ec79c18e75274753809f61d43a663a12.gif"));
        defaultCreatives.add(new PlacementDtoV2.Creative(24, "https://cdn.adplatform.example/images/3756ff2e6af14fc8b83570b99e0afcab.gif"));
        defaultCreatives.add(new PlacementDtoV2.Creative(28, "https://cdn.adplatform.example/images/a3aeeeb6611a43888e55d17efa55bae2.gif"));
    }

    /**
     * Being synchronized, concurrent preloads cannot both seed the same key or both move its state
     * from NONE to LOADING.
     */
    public synchronized static void preload(final String key, final String gaid, final String type, final int width, final int height) {
        // Only the first call for a key seeds the cache. Later calls go straight to the fetch
        // check.
        if (!PlacementManager.placements.containsKey(key)) {
            PlacementDtoV2 placementDto = null;
            final SharedPreferences sp = ContextProvider.getApplication().getSharedPreferences("galveDex_properties", Context.MODE_PRIVATE);
            final String json = sp.getString("galveDex_2020_Placement_" + key, null);
            // The JSON is what fetchPlacement saved earlier. A parse failure leaves placementDto
            // null, so the fallback is built instead.
            if (!StringUtils.isEmpty(json)) {
                try {
                    placementDto = JSON.parseObject(json, PlacementDtoV2.class);
                } catch (Throwable ignored) {
                }
            }

            if (placementDto != null) {
                PlacementManager.placements.put(key, placementDto);
            } else {
                PlacementDtoV2 placementDtoV2 = new PlacementDtoV2();
                placementDtoV2.setWidth(width);
                placementDtoV2.setHeight(height);
                // The fallback link takes its id from GalveDexSDK.getGAID(), not from the gaid
                // argument.
                String id = GalveDexSDK.getGAID();
                placementDtoV2.setLink(String.format(PlacementReporter.apiBase + "/scene?sk=%s&lzdid=%s&preload=1", key, id));
                ArrayList<PlacementDtoV2.Creative> list = new ArrayList<>(PlacementManager.defaultCreatives);
                Collections.shuffle(list);
                placementDtoV2.setCreatives(list);
                PlacementManager.placements.put(key, placementDtoV2);
            }
        }

        // The state is read and set inside this synchronized method, but the worker changes it
        // later from a pool thread.
        if (loadStates.get(key) == null || loadStates.get(key) == LoadState.NONE) {
            loadStates.put(key, LoadState.LOADING);
            PlacementExecutor.executor.execute(() -> {
                try {
                    PlacementManager.fetchPlacement(key, gaid, type, width, height);
                    // LOADED is set only after fetchPlacement returns. Any throwable, such as a
                    // network error or a response without data, resets the state to NONE.
                    loadStates.put(key, LoadState.LOADED);
                } catch (Throwable e) {
                    loadStates.put(key, LoadState.NONE);
                }
            });
        }

        // This fires as soon as the fetch is queued, so success means the cache was seeded, not
        // that fresh data has arrived.
        GalveDexSDK.getListener().onPlacementLoadSuccess(key);
    }

    /**
     * Makes a blocking network call, so it must run off the main thread; preload runs it on the
     * pool. HTTP errors are ignored, so an error body goes on to be parsed.
     */
    public static void fetchPlacement(String key, String gaid, String type, int width, int height) throws IOException {
        String response = Jsoup.connect(String.format(PlacementReporter.apiBase + "/api/v1/placement/get/v2?sk=%s&gaid=%s&type=%s&width=%s&height=%s", key, gaid, type, width, height)).ignoreContentType(true).ignoreHttpErrors(true).header("User-Agent", PlacementReporter.userAgent).execute().body();
        JSONObject obj = JSON.parseObject(response);
        // If the response has no data field this is null, and setWidth below throws, which
        // preload's catch turns into NONE.
        PlacementDtoV2 placementDto = obj.getObject("data", PlacementDtoV2.class);
        placementDto.setWidth(width);
        placementDto.setHeight(height);
        // Shuffles the fetched list in place, so the creatives rotate in a different order after
        // each fetch.
        Collections.shuffle(placementDto.getCreatives());
        // The cache is updated before saving, so a failed save still leaves the fresh data in
        // memory.
        PlacementManager.placements.put(key, placementDto);
        try {
            String value = JSON.toJSONString(placementDto);
            // commit writes synchronously on this worker thread, under the same key that preload
            // reads back.
            ContextProvider.getApplication().getSharedPreferences("galveDex_properties", Context.MODE_PRIVATE).edit().putString("galveDex_2020_Placement_" + key, value).commit();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The map is read before the UI runnable is posted, so the runnable acts on that snapshot. A
     * call for a key and activity that already have an overlay does nothing.
     */
    public synchronized static void showPlacement(final Activity activity, final String key, final float y, final float x) {
        Map<Activity, FrameLayout> map = PlacementManager.overlayLayouts.get(key);
        activity.runOnUiThread(() -> {
            if (map == null) {
                HashMap<Activity, FrameLayout> overlayLayout = new HashMap<>();
                final FrameLayout frameLayout = new FrameLayout(activity);
                frameLayout.setBackgroundColor(Color.TRANSPARENT);
                // The full-size overlay sits above the existing content, so x and y position the
                // image within it.
                activity.addContentView(frameLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // The refresh loop is posted so that it starts after this runnable has attached
                // the overlay.
                PlacementManager.mainHandler.post(() -> PlacementManager.refreshPlacement(activity, frameLayout, key, y, x));
                overlayLayout.put(activity, frameLayout);
                PlacementManager.overlayLayouts.put(key, overlayLayout);
            } else if (map.get(activity) == null) {
                final FrameLayout frameLayout = new FrameLayout(activity);
                frameLayout.setBackgroundColor(Color.TRANSPARENT);
                activity.addContentView(frameLayout, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                PlacementManager.mainHandler.post(() -> PlacementManager.refreshPlacement(activity, frameLayout, key, y, x));
                map.put(activity, frameLayout);
            }
        });
    }

    /**
     * Renders, then reposts itself after 30000 ms, every 30 seconds. Once the activity is
     * destroyed it stops and drops that activity's overlay entry, after which show reports for
     * that activity are skipped.
     */
    public static void refreshPlacement(final Activity activity, final FrameLayout frameLayout, final String key, final float y, final float x) {
        if (!activity.isDestroyed()) {
            PlacementManager.renderCreative(activity, frameLayout, key, y, x);
            PlacementManager.mainHandler.postDelayed(() -> PlacementManager.refreshPlacement(activity, frameLayout, key, y, x), 30000L);
        } else {
            Map<Activity, FrameLayout> overlayLayout = PlacementManager.overlayLayouts.get(key);
            if (overlayLayout != null) {
                overlayLayout.remove(activity);
            }
        }
    }

    public static void renderCreative(final Activity activity, final FrameLayout frameLayout, final String key, final float y, final float x) {
        final PlacementDtoV2 placementCache = GalveDexSDK.getPlacementInCache(key);
        if (placementCache == null) {
            return;
        }

        // pop() supplies the next creative. If it returns null, the image from the last render
        // stays as it is.
        final PlacementDtoV2.Creative creative = placementCache.pop();
        if (creative == null) {
            return;
        }

        if (activity.isDestroyed()) {
            return;
        }

        activity.runOnUiThread(() -> {
            // The view is created with the context of the first activity that renders this key and
            // is reused after that.
            ImageView imageView = PlacementManager.imageViews.get(key);
            if (imageView == null) {
                imageView = new ImageView(activity);
                PlacementManager.imageViews.put(key, imageView);
            }

            // The listener is replaced on each render, so a click reports the id of the creative
            // now shown.
            imageView.setOnClickListener(v -> {
                GalveDexSDK.openInteractiveAdsWithoutReport(key);
                GalveDexSDK.reportPlacementEvent(key, creative.getId().toString(), "click", GalveDexSDK.getGAID());
            });

            // A view can have only one parent, so it is detached from its previous overlay, or
            // from this one, before it is added.
            if (imageView.getParent() != null) {
                ((ViewGroup) imageView.getParent()).removeView(imageView);
            }

            // LayoutParams take pixels, so the placement's width and height are used as pixel
            // sizes.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(placementCache.getWidth(), placementCache.getHeight());
            imageView.setX(x);
            imageView.setY(y);
            imageView.setVisibility(View.VISIBLE);
            Glide.with(frameLayout).load(creative.getSrc()).into(imageView);
            frameLayout.addView(imageView, params);
            // A show is sent on each render, and PlacementReporter drops repeats for the same key
            // and creative id.
            GalveDexSDK.reportPlacementEvent(key, creative.getId().toString(), "show", GalveDexSDK.getGAID());
        });
    }

    /**
     * Fetch state of a key, as kept in loadStates.
     */
    public enum LoadState {
        NONE, LOADING, LOADED
    }
}
