/*
 * Sends JSON strings to Unity by invoking OnReceiveAndroidData on the game object TiMoonGo, and
 * provides a reusable message builder. UnityMessage collects key-value pairs plus cmd and result,
 * and GetJson serializes them and then resets the builder for the next message.
 */
package com.selvinor.plugin;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class UnityHelper {
    private static String UnityGoName = "TiMoonGo";
    private static String AndroidCDataCallback = "OnReceiveAndroidData";

    /**
     * Values placed in the "cmd" field so Unity can tell which request a message answers.
     */
    public final static int kGAID = 2;
    public final static int kAttribute = 13;

    public static void Call(String jsonString) {
        UnityPlayer.UnitySendMessage(UnityGoName, AndroidCDataCallback, jsonString);
    }

    public static class UnityMessage {
        private Map<String, Object> map = new HashMap<>();
        public Integer cmd;
        public Integer result;

        public void Add(String key, Object value) {
            map.put(key, value);
        }

        public void Clear() {
            map.clear();
            // Resets cmd and result to 0, so a field left unset appears as 0 in the next message,
            // not null.
            cmd = result = 0;
        }

        public String GetJson() {
            // cmd and result are written last, so they override any Add that used those keys.
            map.put("cmd", cmd);
            map.put("result", result);
            String jsonString = new JSONObject(map).toString();
            Clear();
            return jsonString;
        }

        private static UnityMessage messageInstance;

        /**
         * Lazily creates one shared instance, so every caller builds into the same map. Each
         * message must be finished with GetJson before the next one starts.
         */
        public static UnityMessage Instance() {
            if (messageInstance == null) {
                messageInstance = new UnityMessage();
            }
            return messageInstance;
        }
    }
}
