/*
 * Lookups go through Resources.getIdentifier in the host app's package, so the SDK's resources
 * must be merged into that app.
 */
package com.bh.sdk.device;

import android.content.Context;

//按名称查找资源，SDK 不依赖 R 类
public final class ResourceUtil {
    private static int getIdentifier(Context context, String name, String type) {
        // Returns 0 when no resource with that name and type exists.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getIdentifier(context, name, "layout");
    }

    public static int getViewId(Context context, String name) {
        return getIdentifier(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getIdentifier(context, name, "drawable");
    }

    public static String getString(Context context, String name) {
        // A missing string makes getString(0) throw rather than return null.
        return context.getString(getIdentifier(context, name, "string"));
    }
}
