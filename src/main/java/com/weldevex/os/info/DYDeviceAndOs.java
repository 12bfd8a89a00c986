/*
 * Reports device and OS facts for the rest of the library: manufacturer, language, OS release and
 * its version-code name, screen density in dpi, active network class and battery level. The
 * version-code name and the dpi are computed once, in static initializers, when the class is first
 * used. The engine context from DYEngine.getContext() must already be set by then. The other
 * getters query the platform on each call. Failures in the network and battery lookups are logged
 * and turned into fallback values instead of exceptions.
 */
package com.weldevex.os.info;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.permission.DYPermissionHelper;
import com.weldevex.dyutils.str.DYStrUtils;
import com.weldevex.engine.DYEngine;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * OS and device information
 */

 public class DYDeviceAndOs {

    /**
     * Computed once at class load; null when no VERSION_CODES constant equals the running SDK
     * level.
     */
    private static String sOsVersionName = extractOsName();

    /**
     * Computed once at class load; -1 if reading the display metrics fails.
     */
    private static int sScreenDpi = extractScreenDpi();

    /**
     * Scans the public constants of Build.VERSION_CODES by reflection and returns the name of the
     * first one whose int value equals Build.VERSION.SDK_INT, e.g. SDK_INT 21 gives "LOLLIPOP". If
     * several constants share that value, the first in getFields() order wins.
     */
    private static String extractOsName() {
        for (Field field : Build.VERSION_CODES.class.getFields()) {
            int fieldVal = -1;
            try {
                // The constants are static, so Field.getInt ignores the object argument. A field
                // that cannot be read keeps -1, which never matches SDK_INT, and is skipped after
                // its stack trace is printed.
                fieldVal = field.getInt(new Object());

            } catch (IllegalArgumentException e) {
                e.printStackTrace();

            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            if (fieldVal == Build.VERSION.SDK_INT) {
                return field.getName();

            }
        }
        return null;
    }


    @SuppressLint("NewApi")
    private static int extractScreenDpi() {
        int screenDpi = -1;
        DisplayMetrics dm = new DisplayMetrics();
        // This lookup is outside the try, so the engine context must be available when the class
        // initializes.
        WindowManager wm = (WindowManager) DYEngine.getContext().getSystemService(Context.WINDOW_SERVICE);
        try {
            wm.getDefaultDisplay().getRealMetrics(dm);
            screenDpi = (int) (dm.density * DisplayMetrics.DENSITY_DEFAULT);

        } catch (Throwable t) {
            DYLogger.sendErrorLogMsg(t, DYStrUtils.buildStr("Faild to extract screen dpi, apiLevel=", Build.VERSION.SDK_INT));
        }
        return screenDpi;
    }

    public static String getDeviceManufacturer() {
        return Build.MANUFACTURER;
    }


    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    /**
     * 0: Offline or unknown
     * 1: Not Connected (Anomaly)
     * 2: WiFi
     * 3: 2G
     * 4: 3G
     * 6: LTE
     */
    public static int getNetworkType() {
        // Starts at 0, which is also the result in several cases: the network-state permission is
        // missing, no network is active, the connection is neither mobile nor Wi-Fi, or the mobile
        // subtype is not listed below. The value 5 is never produced.
        int networkType = 0;
        if (DYPermissionHelper.permissionExist(Manifest.permission.ACCESS_NETWORK_STATE)) {
            try {
                ConnectivityManager cm = (ConnectivityManager) DYEngine.getContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
                NetworkInfo ni = cm.getActiveNetworkInfo();
                if (ni != null) {
                    // A network that exists but is neither connected nor connecting is reported as
                    // 1.
                    if (!ni.isConnectedOrConnecting()) {
                        networkType = 1;
                    } else {
                        if (ni.getType() == ConnectivityManager.TYPE_MOBILE) {
                            // Mobile subtypes are bucketed by generation: EDGE gives 3, HSPA gives
                            // 4 and LTE gives 6.
                            switch (ni.getSubtype()) {
                                case TelephonyManager.NETWORK_TYPE_1xRTT:
                                case TelephonyManager.NETWORK_TYPE_CDMA:
                                case TelephonyManager.NETWORK_TYPE_EDGE:
                                case TelephonyManager.NETWORK_TYPE_IDEN:
                                case TelephonyManager.NETWORK_TYPE_GPRS:
                                    networkType = 3;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                                case TelephonyManager.NETWORK_TYPE_UMTS:
                                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                                case TelephonyManager.NETWORK_TYPE_HSDPA:
                                case TelephonyManager.NETWORK_TYPE_HSPA:
                                case TelephonyManager.NETWORK_TYPE_HSUPA:
                                case TelephonyManager.NETWORK_TYPE_EHRPD:
                                case TelephonyManager.NETWORK_TYPE_HSPAP:
                                    networkType = 4;
                                    break;
                                case TelephonyManager.NETWORK_TYPE_LTE:
                                    networkType = 6;
                                    break;
                                default:
                                    break;
                            }
                        } else if (ni.getType() == ConnectivityManager.TYPE_WIFI) {
                            networkType = 2;
                        }
                    }
                }
            } catch (Throwable t) {
                DYLogger.e(t, "Failed to get network type, err= ", t.getMessage());
            }
        }
        return networkType;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getOsVersionName() {
        return sOsVersionName;
    }

    /**
     * return the percentage or -1 if something fails
     */
    public static int getRemainingBatteryPercentage() {
        int remainingBatteryPercentage = -1;
        try {
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // A null receiver registers nothing and only returns the last sticky
            // ACTION_BATTERY_CHANGED intent, or null if there is none.
            Intent batteryStatus = DYEngine.getContext().registerReceiver(null, ifilter);

            if (batteryStatus != null) {
                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Both extras default to -1, so a missing level, or a zero or missing scale,
                // leaves the result at -1. Integer division truncates: level 45 of scale 100 gives
                // 45, and level 2 of scale 3 gives 66.
                if (level >= 0 && scale > 0) {
                    remainingBatteryPercentage = level * 100 / scale;
                }
            }
        } catch (Throwable t) {
            DYLogger.e(t, "Faild to extract batteryStatus");
        }
        return remainingBatteryPercentage;
    }

    public static int getScreenDpi() {
        return sScreenDpi;
    }


}
