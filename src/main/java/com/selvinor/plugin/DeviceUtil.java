/*
 * Collects device, app and locale details, mostly as strings, through the Activity and Application
 * held by AppManager. Most getters catch exceptions and return a fixed placeholder such as "null",
 * "" or "02:00:00:00:00:00". GetUUID hashes several of these values into one hex string. GetGAID
 * posts its result to Unity from a background thread, and StartLocation asks for location
 * permission and returns an empty string until it is granted.
 */
package com.selvinor.plugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DeviceUtil {
    private static Activity GetActivity() {
        return AppManager.GetActivity();
    }

    public static void GetGAID() {
        // Runs on a new single-thread executor so the advertising id lookup stays off the calling
        // thread. The result goes to Unity as JSON with cmd kGAID and result 0.
        ExecutorService exec = Executors.newSingleThreadExecutor();
        exec.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    String gaid = AdvertisingIdClient.getGoogleAdId(GetActivity().getApplicationContext());
                    TConsole.V("Get gaid = " + gaid);
                    Map<String, Object> _map = new HashMap<>();
                    _map.put("cmd", UnityHelper.kGAID);
                    _map.put("result", 0);
                    _map.put("gaid", gaid);
                    UnityHelper.Call(new JSONObject(_map).toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static String GetLanguage() {
        Locale locale;
        // API 24 and later take the first configured locale, and older versions read the single
        // locale field. The result looks like "en-US", and an empty country gives "en-".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = AppManager.GetApplication().getResources().getConfiguration().getLocales().get(0);
        } else {
            locale = AppManager.GetApplication().getResources().getConfiguration().locale;
        }
        return locale.getLanguage() + "-" + locale.getCountry();
    }

    public static String GetBundleID() {
        return AppManager.GetApplication().getPackageName();
    }

    public static String GetTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String GetVersionName() {
        Context context = AppManager.GetApplication();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // "1.0.1" is returned only when the package lookup fails.
        return "1.0.1";
    }

    public static int GetVersionCode() {
        // Stays 0 when the package lookup fails.
        int versionCode = 0;
        Context context = AppManager.GetApplication();
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    public static String GetSystemVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String GetSystemModel() {
        return Build.MODEL;
    }

    public static String GetDeviceBrand() {
        return Build.BRAND;
    }

    public static String GetAndroidId() {
        String androidId = "null";
        try {
            androidId = Settings.System.getString(GetActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
            // A null result and any exception both yield the literal string "null".
            androidId = (androidId == null) ? "null" : androidId;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return androidId;
    }

    public static String GetMacAddress() {
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nfs : interfaces) {
                // Only the interface named wlan0 (in any case) is read. If no such interface
                // exists the result is "02:00:00:00:00:00", and if it has no hardware address the
                // result is "".
                if (nfs.getName().equalsIgnoreCase("wlan0")) {
                    byte[] bytes = nfs.getHardwareAddress();
                    if (bytes == null) {
                        return "";
                    }
                    StringBuilder builder = new StringBuilder();
                    for (byte value : bytes) {
                        // Each byte becomes two uppercase hex digits plus a colon, so bytes 0A 1B
                        // give "0A:1B:" before the trailing colon is removed.
                        builder.append(String.format("%02X:", value));
                    }
                    // The guard keeps an empty address from failing when the last separator is
                    // trimmed.
                    if (builder.length() > 0) {
                        builder.deleteCharAt(builder.length() - 1);
                    }
                    return builder.toString();
                }
            }
            return "02:00:00:00:00:00";
        } catch (Exception e) {
        }
        return "02:00:00:00:00:00";
    }

    @SuppressLint("MissingPermission")
    public static String GetDeviceId() {
        String id = "null";
        try {
            // From API 23 the id is read only when READ_PHONE_STATE has been granted; otherwise,
            // or on any exception, "null" is returned. Older versions read it directly.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (PackageManager.PERMISSION_GRANTED == ContextCompat.checkSelfPermission(GetActivity(), Manifest.permission.READ_PHONE_STATE)) {
                    TelephonyManager TelephonyMgr = (TelephonyManager) GetActivity().getSystemService(Context.TELEPHONY_SERVICE);
                    id = TelephonyMgr.getDeviceId();
                }
            } else {
                TelephonyManager TelephonyMgr = (TelephonyManager) GetActivity().getSystemService(Context.TELEPHONY_SERVICE);
                id = TelephonyMgr.getDeviceId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public static String GetBTMACAddress() {
        String btMac = "";
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // With no default adapter the call throws, the exception is ignored and "" is
            // returned.
            btMac = adapter.getAddress();
        } catch (Exception ignored) {
        }
        return btMac;
    }

    public static String GetPesudoUniqueID() {
        String pseudoID = "null";
        try {
            // Builds "35" followed by the last decimal digit of the length of each of thirteen
            // Build strings; for example, a BOARD of length 12 contributes 2. The result is 15
            // characters unless a field is null, which lands in the catch and returns "null".
            pseudoID = "35" + Build.BOARD.length() % 10 + Build.BRAND.length() % 10 +
                    Build.CPU_ABI.length() % 10 + Build.DEVICE.length() % 10 +
                    Build.DISPLAY.length() % 10 + Build.HOST.length() % 10 +
                    Build.ID.length() % 10 + Build.MANUFACTURER.length() % 10 +
                    Build.MODEL.length() % 10 + Build.PRODUCT.length() % 10 +
                    Build.TAGS.length() % 10 + Build.TYPE.length() % 10 +
                    Build.USER.length() % 10;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return pseudoID;
    }

    public static String GetSerial() {
        String serial = "serial";
        try {
            // Reads SERIAL reflectively, and any failure keeps the placeholder "serial".
            serial = android.os.Build.class.getField("SERIAL").get(null).toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return serial;
    }

    public static String GetUUID() {
        // Joins six identifier strings with "|" so each value keeps a fixed position. A change in
        // any one of them changes the final id.
        String m_szLongId = GetPesudoUniqueID() + "|" + GetBTMACAddress() + "|" + GetSerial() + "|" + GetAndroidId() + "|" + GetMacAddress() + "|" + GetBundleID();
        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        m.update(m_szLongId.getBytes(), 0, m_szLongId.length());
        byte[] p_md5Data = m.digest();
        String m_szUniqueID = new String();
        // Each digest byte is masked to 0..255 and written as two hex digits, with a leading zero
        // for values up to 0xF. The 16-byte MD5 therefore yields 32 characters, which are
        // uppercased below.
        for (int i = 0; i < p_md5Data.length; i++) {
            int b = (0xFF & p_md5Data[i]);
            if (b <= 0xF) {
                m_szUniqueID += "0";
            }
            m_szUniqueID += Integer.toHexString(b);
        }
        m_szUniqueID = m_szUniqueID.toUpperCase();
        return m_szUniqueID;
    }

    /**
     * From API 23 both coarse and fine location must be granted. Below that the method returns
     * true without checking.
     */
    private static boolean InitLocationPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return PackageManager.PERMISSION_GRANTED == ContextCompat
                    .checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) &&
                    PackageManager.PERMISSION_GRANTED == ContextCompat
                            .checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
        }
        return true;

    }

    public static String StartLocation() {
        try {
            if (!InitLocationPermission(GetActivity())) {
                // Requests both permissions with request code 1 and returns "" at once. The caller
                // must call again after the user answers.
                ActivityCompat.requestPermissions(
                        GetActivity(),
                        new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
                return "";
            }
            return GetLocation(GetActivity());
        } catch (Exception ignored) {
        }
        return "";
    }

    public static String GetLocation(Context context) {
        try {
            LocationManager locationMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            List<String> providers = locationMgr.getProviders(true);
            String locationProvider = null;
            // GPS is preferred over network when both are enabled, and with neither enabled the
            // method returns "".
            if (providers.contains(LocationManager.GPS_PROVIDER)) {
                Log.i("location", "is GPS");
                locationProvider = LocationManager.GPS_PROVIDER;
            } else if (providers.contains(LocationManager.NETWORK_PROVIDER)) {
                Log.i("location", "is network");
                locationProvider = LocationManager.NETWORK_PROVIDER;
            }
            if (null != locationProvider) {
                // Only the cached last known fix is used and no new fix is requested, so a null
                // location also gives "".
                Location location = locationMgr.getLastKnownLocation(locationProvider);
                if (null != location) {
                    Map<String, Object> _map = new HashMap<>();
                    _map.put("lat", location.getLatitude());
                    _map.put("lng", location.getLongitude());
                    _map.put("location_provider", location.getProvider());
                    return new JSONObject(_map).toString();
                }
            }

        } catch (Exception e) {

        }
        return "";
    }
}
