/*
 * Static device facts for ad requests: ID getters, total memory, an emulator guess from Build
 * fields, the Android ID, the first non-loopback IPv4 address, and the active network type. The
 * memory and address lookups catch their errors and return 0 or an empty string instead.
 */
package com.bh.sdk.device;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.FileReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public final class DeviceUtils {
    // vaid, aaid and oaid come from the phone maker's ID service, which AOSP lacks: they stay empty.
    public static String getVaid(Context context) {
        return "";
    }

    public static String getAaid(Context context) {
        return "";
    }

    public static String getOaid(Context context) {
        return "";
    }

    //总内存，单位 kB
    public static long getTotalMemory() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"));
            // Only the first line is read, which in /proc/meminfo is MemTotal.
            String line = reader.readLine();
            reader.close();
            // Strips every non-digit, so "MemTotal:  3861234 kB" gives 3861234; any error gives 0.
            return Long.parseLong(line.replaceAll("\\D+", ""));
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isSimulator(Context context) {
        // True as soon as any one marker matches, for example a FINGERPRINT starting with
        // "generic" or HARDWARE equal to "ranchu".
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.HARDWARE.equals("goldfish") || Build.HARDWARE.equals("ranchu")
                || Build.PRODUCT.startsWith("sdk");
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getIpAddress(Context context) {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    // Returns the first match in interface enumeration order, so with several
                    // interfaces the result depends on that order.
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return "";
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network, or one that is not connected, gives an empty string, as do network
        // types other than WIFI and MOBILE.
        if (info == null || !info.isConnected()) return "";
        if (info.getType() == ConnectivityManager.TYPE_WIFI) return "WIFI";
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) return "MOBILE";
        return "";
    }
}
