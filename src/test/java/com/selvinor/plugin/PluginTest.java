/*
 * Tests the plugin's static entry points, AppManager, DeviceUtil, AttributeTool, PencilTool and
 * UnityHelper, under Robolectric. setUp resets AppManager's private static sApplication by
 * reflection. It then registers an activity launched as a new task with a data extra. Results
 * meant for Unity appear in the log under tag UnityPlayer, and unityMessages parses each one as
 * JSON after its first space. Only the test that lists the advertising-id shadow in its Config
 * gets an id; the other GAID test runs without it.
 */
package com.selvinor.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.telephony.TelephonyManager;

import com.galvedex.sdk.GalveDexSDKTest;
import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.lang.reflect.Field;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    // Stands in for Google Play services, which Robolectric's device lacks
    @Implements(AdvertisingIdClient.class)
    public static class PlayServicesAdvertisingId {
        @Implementation
        public static AdvertisingIdClient.Info getAdvertisingIdInfo(Context context) {
            return new AdvertisingIdClient.Info("38400000-8cf0-11bd-b23e-10b96e40000d", false);
        }
    }

    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // Clearing the static application lets SetActivity below take it from this test's activity
        // instead of keeping an earlier test's.
        Field application = AppManager.class.getDeclaredField("sApplication");
        application.setAccessible(true);
        application.set(null, null);
        // NEW_TASK with data "launch-1" is the launch that SetActivity records as launch data.
        activity = Robolectric.buildActivity(Activity.class, new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("data", "launch-1")).setup().get();
        AppManager.SetActivity(activity);
    }

    // The JSON messages that Unity's stand-in received
    public static List<JSONObject> unityMessages() {
        // Takes everything after the first space; with no space, indexOf gives -1 and the whole
        // message is parsed. A message that is not JSON fails the test with AssertionError.
        return ShadowLog.getLogsForTag("UnityPlayer").stream().map(item -> {
            try {
                return new JSONObject(item.msg.substring(item.msg.indexOf(' ') + 1));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }).collect(Collectors.toList());
    }

    @Test
    public void setActivityKeepsTheActivityAndReadsTheLaunchDataOfANewTask() throws Exception {
        Field launchData = AppManager.class.getDeclaredField("sLaunchData");
        launchData.setAccessible(true);
        assertEquals(activity, AppManager.GetActivity());
        assertEquals(activity.getApplication(), AppManager.GetApplication());
        assertEquals("launch-1", launchData.get(null));

        Intent other = new Intent().setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("data", "launch-2");
        AppManager.SetActivity(Robolectric.buildActivity(Activity.class, other).setup().get());
        assertEquals("launch-1", launchData.get(null));
    }

    @Test
    @Config(shadows = PlayServicesAdvertisingId.class, instrumentedPackages = "com.google.android.gms.ads.identifier")
    public void getGaidSendsTheAdvertisingIdToUnity() throws Exception {
        DeviceUtil.GetGAID();
        GalveDexSDKTest.await(() -> unityMessages().size() == 1);
        JSONObject message = unityMessages().get(0);
        assertEquals(2, message.getInt("cmd"));
        assertEquals(0, message.getInt("result"));
        assertEquals("38400000-8cf0-11bd-b23e-10b96e40000d", message.getString("gaid"));
        assertTrue(ShadowLog.getLogsForTag("TT_Android").get(0).msg.endsWith("Get gaid = 38400000-8cf0-11bd-b23e-10b96e40000d"));
    }

    @Test
    public void getGaidWithoutPlayServicesSendsNothing() throws Exception {
        DeviceUtil.GetGAID();
        Thread.sleep(300);
        assertEquals(0, unityMessages().size());
    }

    @Test
    public void installInfoSendsThePlayStoreReferrerToUnity() throws Exception {
        PackageInfo vending = new PackageInfo();
        vending.packageName = "com.android.vending";
        vending.versionCode = 80837300;
        vending.applicationInfo = new ApplicationInfo();
        vending.applicationInfo.packageName = vending.packageName;
        shadowOf(activity.getPackageManager()).installPackage(vending);
        ComponentName service = new ComponentName(vending.packageName, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        shadowOf(activity.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(activity.getPackageManager()).addIntentFilterForService(service, new IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"));
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(service, new IGetInstallReferrerService.Stub() {
            public Bundle c(Bundle request) {
                Bundle answer = new Bundle();
                answer.putString("install_referrer", "utm_source=unity");
                answer.putLong("referrer_click_timestamp_seconds", 1700000000L);
                answer.putLong("install_begin_timestamp_seconds", 1700000100L);
                answer.putBoolean("google_play_instant", true);
                return answer;
            }
        });

        AttributeTool.GetGoogleInstallInfo();
        // Only the connection: Robolectric, unlike a device, also reports a disconnection after unbinding
        shadowOf(Looper.getMainLooper()).runOneTask();
        JSONObject message = unityMessages().get(0);
        assertEquals(13, message.getInt("cmd"));
        assertEquals(0, message.getInt("result"));
        assertEquals("utm_source=unity", message.getString("referrerUrl"));
        assertEquals(1700000000L, message.getLong("referrerClickTime"));
        assertEquals(1700000100L, message.getLong("appInstallTime"));
        assertTrue(message.getBoolean("instantExperienceLaunched"));
    }

    @Test
    public void installInfoWithoutThePlayStoreSendsFeatureNotSupported() throws Exception {
        AttributeTool.GetGoogleInstallInfo();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject message = unityMessages().get(0);
        assertEquals(13, message.getInt("cmd"));
        assertEquals(-1, message.getInt("result"));
        assertEquals("", message.getString("referrerUrl"));
    }

    @Test
    public void deviceFactsAnswerFromTheDevice() {
        assertEquals("en-US", DeviceUtil.GetLanguage());
        assertEquals("com.galvedex", DeviceUtil.GetBundleID());
        assertEquals(TimeZone.getDefault().getID(), DeviceUtil.GetTimeZone());
        assertEquals(android.os.Build.MODEL, DeviceUtil.GetSystemModel());
        assertEquals("02:00:00:00:00:00".length(), DeviceUtil.GetMacAddress().length());
        assertTrue(DeviceUtil.GetPesudoUniqueID().startsWith("35"));

        assertEquals("null", DeviceUtil.GetDeviceId());
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(activity.getSystemService(TelephonyManager.class)).setDeviceId("356938035643809");
        assertEquals("356938035643809", DeviceUtil.GetDeviceId());

        String uuid = DeviceUtil.GetUUID();
        assertTrue(uuid, uuid.matches("[0-9A-F]{32}"));
        assertEquals(uuid, DeviceUtil.GetUUID());
    }

    @Test
    public void startLocationAsksForPermissionThenGivesTheLastGpsLocation() throws Exception {
        assertEquals("", DeviceUtil.StartLocation());
        assertEquals(List.of(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION),
                List.of(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locationManager = activity.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.85);
        location.setLongitude(2.35);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);

        JSONObject answer = new JSONObject(DeviceUtil.StartLocation());
        assertEquals(48.85, answer.getDouble("lat"), 0);
        assertEquals(2.35, answer.getDouble("lng"), 0);
        assertEquals("gps", answer.getString("location_provider"));
    }

    @Test
    public void pencilToolVibratesAndOpensEmail() {
        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        PencilTool.ShakePhone(200, 128);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        PencilTool.ShakePhoneSequence(100, 64, 3);
        assertEquals(-1, shadowOf(vibrator).getRepeat());
        PencilTool.ShakeStop();
        assertTrue(shadowOf(vibrator).isCancelled());

        PencilTool.OpenEmail("support@example.com", "Hello");
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals("mailto:support@example.com", email.getDataString());
        assertEquals("Hello", email.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void unityMessageCarriesCmdResultAndPairsThenStartsEmpty() throws Exception {
        UnityHelper.UnityMessage message = UnityHelper.UnityMessage.Instance();
        message.cmd = UnityHelper.kAttribute;
        message.result = -2;
        message.Add("referrerUrl", "");
        JSONObject json = new JSONObject(message.GetJson());
        assertEquals(13, json.getInt("cmd"));
        assertEquals(-2, json.getInt("result"));
        assertEquals("", json.getString("referrerUrl"));
        json = new JSONObject(message.GetJson());
        assertEquals(2, json.length());
        assertEquals(0, json.getInt("cmd"));
        assertEquals(0, json.getInt("result"));
    }
}
