/*
 * Keeps the current Activity and its Application in static fields for the other plugin classes.
 * SetActivity must run first, because both GetApplication and the launch-data read dereference the
 * stored Activity.
 */
package com.selvinor.plugin;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

public class AppManager {
    private static Activity sActivity = null;
    private static Application sApplication;

    public static void SetActivity(Activity sActivity) {
        AppManager.sActivity = sActivity;
        GetAppData();
    }

    private static String sLaunchData;

    private static void GetAppData() {
        Intent intent = sActivity.getIntent();
        // The extra is read only when the flags equal exactly FLAG_ACTIVITY_NEW_TASK. Any other
        // flag combined with it skips the read, and sLaunchData keeps its earlier value.
        if (intent.getFlags() == Intent.FLAG_ACTIVITY_NEW_TASK) {
            String stringExtra = intent.getStringExtra("data");
            sLaunchData = stringExtra;
        }
    }

    public static Activity GetActivity() {
        return sActivity;
    }

    public static Application GetApplication() {
        if (sApplication == null) {
            sApplication = GetActivity().getApplication();
        }
        return sApplication;
    }
}
