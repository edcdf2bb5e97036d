/*
 * Finds the current activity and the application by reflecting on the framework's
 * android.app.ActivityThread. The last activity found is kept in currentActivity, and the
 * application is looked up once and then cached. getContext prefers the activity and falls back to
 * the application.
 */
package app.util;

import app.error.InitError;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;

public final class ContextProvider {
    public static Activity currentActivity;
    public static Application application;

    /**
     * With a single record, it returns that activity even if it is paused. With several, it
     * returns the first unpaused one in map order. If all are paused it returns the cached
     * currentActivity, which may be stale or null. An empty map returns null. Any reflection
     * failure is logged and thrown as InitError, an Error that catch (Exception) does not catch.
     */
    public static Activity getCurrentActivity() {
        // android.app.ActivityThread.mActivities包含本App中的所有Activity对象
        try {
            Class<?> activityThreadClass = Class.forName("android.app.ActivityThread");
            Method method = activityThreadClass.getMethod("currentActivityThread");
            Object activityThread = method.invoke(null);
            Field field = activityThreadClass.getDeclaredField("mActivities");
            field.setAccessible(true);
            Map map = (Map) field.get(activityThread);
            if (map != null && map.size() > 0) {
                Object activityRecord;
                if (map.size() == 1) {
                    activityRecord = map.values().toArray()[0];
                    Field activityField = activityRecord.getClass().getDeclaredField("activity");
                    activityField.setAccessible(true);
                    currentActivity = (Activity) activityField.get(activityRecord);
                    return currentActivity;
                } else {
                    for (Object value : map.values()) {
                        Class<?> cls = value.getClass();
                        Field pausedField = cls.getDeclaredField("paused");
                        pausedField.setAccessible(true);
                        if (!pausedField.getBoolean(value)) {
                            Field activityField = cls.getDeclaredField("activity");
                            activityField.setAccessible(true);
                            currentActivity = (Activity) activityField.get(value);
                            return currentActivity;
                        }
                    }
                }
            } else {
                return null;
            }
        } catch (Throwable th) {
            Log.e("GalveDexSDK", "getCurrentActivity error", th);
            throw new InitError();
        }
        // Reached only when every record is paused.
        return currentActivity;
    }

    /**
     * getCurrentActivity can throw InitError here as well.
     */
    public static Context getContext() {
        Activity activity = getCurrentActivity();
        Context context;
        if (activity != null) {
            context = activity;
        } else {
            context = getApplication();
        }
        return context;
    }

    public static Application getApplication() {
        try {
            // A failed lookup leaves application null, so the next call tries again.
            if (application == null) {
                application = (Application) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            }
            return application;
        } catch (Throwable th) {
            Log.e("ApplicationContextUtil", "getCurrentApplication error", th);
            return null;
        }
    }
}
