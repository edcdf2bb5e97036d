/*
 * Writes verbose log lines under the tag TT_Android and also prefixes the tag to the message text.
 */
package com.selvinor.plugin;

import android.util.Log;

public class TConsole {
    private final static String TTag = "TT_Android";

    public static void V(String msg) {
        Log.v(TTag, TTag + msg);
    }
}
