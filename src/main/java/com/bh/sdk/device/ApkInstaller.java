/*
 * Static package helpers. One hands an APK file to the system installer; the others read the host
 * app's label, version name, version code and signing-certificate SHA-1. The version and SHA-1
 * getters fall back to an empty string or 0 when the package info is missing.
 */
package com.bh.sdk.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.security.MessageDigest;

public final class ApkInstaller {
    //通过 FileProvider 交给系统安装器
    public static void install(Context context, String path) {
        // The authority is the package name plus ".fileprovider", which must match a provider
        // declared by the host app.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI, and NEW_TASK allows a
        // non-activity context to start it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    public static String getAppName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context, 0);
        return info == null || info.versionName == null ? "" : info.versionName;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context, 0);
        return info == null ? 0 : info.versionCode;
    }

    //签名证书的 SHA1，无签名时为空
    public static String getAppSha1(Context context) {
        PackageInfo info = getPackageInfo(context, PackageManager.GET_SIGNATURES);
        // Only the first signature is hashed.
        if (info == null || info.signatures == null || info.signatures.length == 0) return "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA1").digest(info.signatures[0].toByteArray());
            StringBuilder builder = new StringBuilder();
            // Two uppercase hex digits per byte, so the 20-byte digest gives 40 characters; the
            // byte -1 becomes "FF".
            for (byte b : digest) builder.append(String.format("%02X", b));
            return builder.toString();
        } catch (Exception e) {
            LogUtil.error(e);
            return "";
        }
    }

    private static PackageInfo getPackageInfo(Context context, int flags) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), flags);
        } catch (PackageManager.NameNotFoundException e) {
            // Returns null when the lookup of the app's own package fails; the callers above check
            // for that.
            return null;
        }
    }
}
