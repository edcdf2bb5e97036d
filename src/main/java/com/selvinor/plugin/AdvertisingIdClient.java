/*
 * Asks Google Play services for the device's advertising ID and returns it, passing any failure on
 * to the caller.
 */
package com.selvinor.plugin;

import android.content.Context;

public class AdvertisingIdClient {
    public static String getGoogleAdId(Context context) throws Exception {
        return com.google.android.gms.ads.identifier.AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
    }
}
