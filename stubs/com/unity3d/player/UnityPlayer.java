package com.unity3d.player;

import android.util.Log;

// Stand-in for the Unity player, a host that is not rebuilt here: it logs each message
// that the plugin sends to a game object, under the tag "UnityPlayer", for a run or a test to read.
public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("UnityPlayer", gameObject + "." + method + " " + message);
    }
}
