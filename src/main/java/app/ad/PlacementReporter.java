/*
 * Sends placement events to the ad platform as JSON POSTs on the shared pool. A show is sent only
 * while the current activity has an overlay for its key, and it is recorded after a request
 * completes, so later shows of the same key and creative are skipped. Other events, such as
 * clicks, are always sent.
 */
package app.ad;

import app.util.ContextProvider;

import android.app.Activity;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSON;
import com.galvedex.sdk.server.dto.PlacementDtoV2;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.jsoup.Connection;
import org.jsoup.Jsoup;

public final class PlacementReporter {
    /**
     * Empty until WebPreloader.loadWebView copies the WebView's user agent here.
     */
    public static String userAgent;
    // The ad platform's base address
    public static String apiBase = "https://api.adplatform.example";
    /**
     * Entries are key, underscore, creative id, for example "home_7" for key home and creative 7.
     */
    public static Set<String> reportedKeys;

    static {
        userAgent = "";
        reportedKeys = Collections.synchronizedSet(new HashSet<>());
    }

    public static void report(final String key, final String creativeId, final String event, final String gaid) {
        final String hashKey = key + "_" + creativeId;
        if (StringUtils.equals(event, "show")) {
            Map<Activity, FrameLayout> map = PlacementManager.overlayLayouts.get(key);
            // getCurrentActivity can throw InitError, which propagates out of report.
            final boolean checkOverlays = map != null && map.containsKey(ContextProvider.getCurrentActivity());
            if (!checkOverlays || PlacementReporter.reportedKeys.contains(hashKey)) {
                return;
            }
        }

        final Runnable runnable = () -> {
            PlacementDtoV2.ReportInfo reportInfo = new PlacementDtoV2.ReportInfo();
            reportInfo.setEvent(event);
            reportInfo.setCreativeId(creativeId);
            reportInfo.setSk(key);
            reportInfo.setGaid(gaid);

            try {
                Jsoup.connect(apiBase + "/api/v1/placement/report").ignoreContentType(true).ignoreHttpErrors(true).method(Connection.Method.POST).header("User-Agent", userAgent).header("Content-Type", "application/json;charset=UTF-8").requestBody(JSON.toJSONString(reportInfo)).execute();

                if (StringUtils.equals(event, "show")) {
                    // The key is added after the request returns without throwing, even on an HTTP
                    // error status, because those are ignored.
                    reportedKeys.add(hashKey);
                }
            } catch (Throwable ignored) {
            }
        };
        PlacementExecutor.executor.execute(runnable);
    }
}
