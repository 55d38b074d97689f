/*
 * Holds process-wide SDK state in static fields. The host app sets the server URL, and maps from
 * ad id to AdInfo are read by the full-screen and web activities through their "adID" extra and
 * removed when those activities finish. One VideoCache is kept per URL, so concurrent requests for
 * the same file share a single download. registerLifeListener turns Application lifecycle events
 * into visible and invisible calls for one activity.
 */
package com.bh.sdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.bh.sdk.device.VideoCache;
import com.bh.sdk.model.AdInfo;
import com.bh.sdk.model.VisibilityListener;

import java.util.HashMap;
import java.util.Map;

/**
 * SDK settings and the state shared between loaders, views and activities.
 */
public final class AdConfig {
    public static final String sdkVersion = "1.0.0";
    // 广告服务器地址，由接入的 App 设置
    public static String serverUrl = "";
    // 下载进度广播
    public static String downloadAction = "com.bh.sdk.action.DOWNLOAD";

    public static final Map<Integer, AdInfo> adInfoById = new HashMap<>();//详情页、网页
    public static final Map<Integer, AdInfo> videoAdInfos = new HashMap<>();//全屏视频
    public static final Map<Integer, AdInfo> rewardVideoAdInfos = new HashMap<>();//激励视频

    /**
     * Touched only through the synchronized methods below; VideoCache removes its own entry after
     * a failed download.
     */
    private static final Map<String, VideoCache> adCaches = new HashMap<>();

    /**
     * Creates the instance on first request and returns the same one afterwards, so all callers
     * for a URL share its waiting list and downloading flag.
     */
    public static synchronized VideoCache getAdCache(String url) {
        VideoCache cache = adCaches.get(url);
        if (cache == null) {
            cache = new VideoCache(url);
            adCaches.put(url, cache);
        }
        return cache;
    }

    /**
     * True while an instance exists, whether or not its download has finished.
     */
    public static synchronized boolean hasAdCache(String url) {
        return adCaches.containsKey(url);
    }

    public static synchronized void removeAdCache(String url) {
        adCaches.remove(url);
    }

    //返回登记的回调，持有者不再需要时可以提前注销
    public static Application.ActivityLifecycleCallbacks registerLifeListener(final Activity activity, final VisibilityListener listener) {
        // Callbacks are registered with the Application, so they fire for every activity; the
        // identity checks below limit them to the given one.
        final Application application = activity.getApplication();
        Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityResumed(Activity a) {
                if (a == activity) listener.onVisible();
            }

            @Override
            public void onActivityPaused(Activity a) {
                if (a == activity) listener.onInvisible();
            }

            @Override
            public void onActivityDestroyed(Activity a) {
                // Unregisters itself once the watched activity is destroyed, so the callback does
                // not outlive it.
                if (a == activity) application.unregisterActivityLifecycleCallbacks(this);
            }

            @Override
            public void onActivityCreated(Activity a, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle outState) {
            }
        };
        application.registerActivityLifecycleCallbacks(callbacks);
        return callbacks;
    }
}
