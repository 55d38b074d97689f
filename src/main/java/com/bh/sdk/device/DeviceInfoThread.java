/*
 * Gathers app metadata, build properties, device identifiers, screen metrics and network details
 * into a JSONObject off the calling thread, then hands it back through the supplied Handler. run()
 * builds the object and sends it as a message with what set to 1 and obj holding the result, so
 * the data arrives on the Handler's thread. The generated uuid and the first IMEI read are stored
 * through SharedPrefs so later runs reuse them instead of querying again.
 */
package com.bh.sdk.device;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.bh.sdk.AdConfig;

import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class DeviceInfoThread extends Thread {
    private Context appContext;
    private Handler handler;

    public DeviceInfoThread(Context context, Handler handler) {
        this.appContext = context;
        this.handler = handler;
    }

    @Override
    public final void run() {
        super.run();
        // obtainMessage binds the message to this handler, so sendToTarget delivers it on the
        // handler's looper thread rather than on this worker thread.
        Message message = handler.obtainMessage();
        message.what = 1;
        message.obj = buildPhoneInfo(appContext);
        message.sendToTarget();
    }

    /**
     * The result has one key, "phoneInfo", holding the flat device object; if a put fails partway,
     * the keys put before the failure are still returned.
     */
    private static JSONObject buildPhoneInfo(Context context) {
        JSONObject device = new JSONObject();
        JSONObject request = new JSONObject();
        try {
            device.put("appName", ApkInstaller.getAppName(context));
            device.put("appPackage", context.getPackageName());
            device.put("appVersionName", ApkInstaller.getVersionName(context));
            device.put("appVersionCode", ApkInstaller.getVersionCode(context));
            device.put("appSHA1", ApkInstaller.getAppSha1(context));
            device.put("vaid", DeviceUtils.getVaid(context));
            device.put("aaid", DeviceUtils.getAaid(context));
            device.put("phoneSDKVersion", Build.VERSION.SDK_INT);
            device.put("deviceDriver", Build.DEVICE);
            device.put("versionNumber", Build.DISPLAY);
            device.put("board", Build.BOARD);
            device.put("fingerprint", Build.FINGERPRINT);
            device.put("phoneID", Build.ID);
            device.put("users", Build.USER);
            device.put("hardware", Build.HARDWARE);
            device.put("host", Build.HOST);
            device.put("phoneType",Build.TYPE);
            device.put("totalMemory", DeviceUtils.getTotalMemory());//手机总内存大小
            device.put("isSimulator", DeviceUtils.isSimulator(context) ? 1 : 0);

            String uuid = SharedPrefs.getLocal(context, "uuid", "");
            if (TextUtils.isEmpty(uuid)) {
                // A random UUID has 32 hex digits once the dashes are removed; the first 16 are
                // kept and saved, so the value stays the same across runs until the stored data is
                // cleared.
                uuid = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
                SharedPrefs.saveLocal(context, "uuid", uuid);
            }
            device.put("uuid", uuid);
            device.put("lang", Locale.getDefault().getLanguage());
            device.put("sdkVersion", AdConfig.sdkVersion);
            String imei = SharedPrefs.getLocal(context, "imei", "");
            // Only reached when nothing non-empty is cached: on Android 10 and later the value
            // stays empty, and below Android 6, or with READ_PHONE_STATE granted, it comes from
            // getDeviceId.
            if (TextUtils.isEmpty(imei)) {
                TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    imei = "";
                } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    imei = manager.getDeviceId();
                }
                // An empty result is written back, which leaves the cached value empty, so this
                // branch runs again next time; a null from getDeviceId is not stored at all
                // because saveLocal ignores null.
                SharedPrefs.saveLocal(context, "imei", imei);
            }
            device.put("imei", TextUtils.isEmpty(imei) ? "" : imei);//手机IMEI号
            String imsi = "";
            // The IMSI is not cached and is read only below Android 10 with READ_PHONE_STATE
            // granted; otherwise an empty string is sent.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    imsi = telephonyManager.getSubscriberId();
                }
            }
            device.put("imsi", imsi);//手机IMSI号
            device.put("androidId", DeviceUtils.getAndroidId(context));//系统ID
            device.put("oaid", DeviceUtils.getOaid(context));//匿名设备标识符
            device.put("system", 1);//设备系统，1为Android
            device.put("macAddress", NetInfoManager.getMacAddress(context));
            device.put("phoneModel", Build.MODEL);//手机型号
            device.put("brand", Build.BRAND);//手机品牌
            device.put("sw", ScreenUtils.getScreenWidth(context));//屏幕宽，单位px
            device.put("sh", ScreenUtils.getScreenHeight(context));//屏幕高，单位px
            // Dividing pixels by the density scale gives dp and the cast truncates, e.g. 1080 px
            // at density 3.0 gives 360.
            device.put("w", (int) (ScreenUtils.getScreenWidth(context) / context.getResources().getDisplayMetrics().density));//屏幕宽，单位dp
            device.put("h", (int) (ScreenUtils.getScreenHeight(context) / context.getResources().getDisplayMetrics().density));//屏幕高，单位dp
            // "deny" receives the integer densityDpi, such as 480, while "dpi" receives the float
            // scale factor, such as 3.0.
            device.put("deny", context.getResources().getDisplayMetrics().densityDpi);
            device.put("dpi", context.getResources().getDisplayMetrics().density);
            device.put("systemVersion", Build.VERSION.RELEASE);//手机系统版本
            // Screen size classes large and xlarge report 2; small, normal or undefined report 1.
            device.put("deviceType", (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ? 2 : 1);
            device.put("ua", System.getProperty("http.agent"));
            device.put("manufacturer", Build.MANUFACTURER);//手机制造商
            device.put("ipAddress", DeviceUtils.getIpAddress(context));//IP地址
            device.put("netType", DeviceUtils.getNetworkType(context));//网络类型
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // "-1" is sent when READ_PHONE_STATE is not granted; otherwise the value is the SIM
            // operator code from TelephonyManager.
            device.put("carrier", ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) !=
                    PackageManager.PERMISSION_GRANTED ? "-1" : manager.getSimOperator());//运营商
            device.put("orientation", context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1);//横屏为0，否则为1
        } catch (JSONException e) {
            LogUtil.error(e);
        }
        try {
            request.put("phoneInfo", device);
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return request;
    }
}
