/*
 * Static helpers that check whether a package is installed, launch it, open a URL with an
 * ACTION_VIEW intent, and convert dp to pixels.
 */
package com.bh.sdk.device;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

public final class AlarmScheduler {
    public static boolean isInstalled(Context context, String packageName) {
        // An empty or null name counts as not installed without asking the package manager.
        if (TextUtils.isEmpty(packageName)) return false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void launchApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) return;
        // NEW_TASK lets a non-activity context start the activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    //deep link 打开已安装的 App
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            // Failures such as no app handling the URL are logged, not thrown.
            LogUtil.error(e);
        }
    }

    public static int dp2px(Context context, float dp) {
        // Adding 0.5 rounds to the nearest pixel: 3 dp at density 1.5 is 4.5, which gives 5 rather
        // than 4.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
