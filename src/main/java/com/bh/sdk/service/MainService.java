/*
 * Background service that handles two kinds of start intent. One carries an APK URL, which it
 * downloads through a VideoCache and installs once cached. The other carries a JSON array of ads,
 * whose videos it downloads when they are not yet cached. The static helpers build those intents,
 * and onStartCommand acts on whichever extras are present, so one intent could carry both.
 */
package com.bh.sdk.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.bh.sdk.AdConfig;
import com.bh.sdk.device.ApkInstaller;
import com.bh.sdk.device.LogUtil;
import com.bh.sdk.device.VideoCache;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;

//后台下载 APK 和缓存广告视频
public class MainService extends Service {

    /**
     * The extra keys here must match the ones onStartCommand reads.
     */
    public static void startApkDownload(Context context, int adId, String apkUrl) {
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("adID", adId);
        intent.putExtra("apkUrl", apkUrl);
        context.startService(intent);
    }

    /**
     * The ads go in as a JSON string, since an Intent cannot carry a JSONArray; ads must not be
     * null.
     */
    public static void cacheAds(Context context, JSONArray ads) {
        Intent intent = new Intent(context, MainService.class);
        intent.putExtra("ads", ads.toString());
        context.startService(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent == null) return START_NOT_STICKY;
        String apkUrl = intent.getStringExtra("apkUrl");
        if (apkUrl != null) {
            VideoCache cache = AdConfig.getAdCache(apkUrl);
            // The install runs only from the cache callback, and only if the reported path exists
            // on disk.
            cache.setCacheCallback(new VideoCache.CacheCallback() {
                @Override
                public void onCached(String path) {
                    if (new File(path).exists()) ApkInstaller.install(MainService.this, path);
                }
            });
            // adID falls back to 0 when the extra is absent.
            cache.download(this, intent.getIntExtra("adID", 0));
        }
        String ads = intent.getStringExtra("ads");
        if (ads != null) {
            try {
                JSONArray array = new JSONArray(ads);
                for (int i = 0; i < array.length(); i++) {
                    // optJSONObject returns null for a non-object entry; optString would then
                    // throw, and the catch below logs it and skips the remaining ads.
                    JSONObject ad = array.optJSONObject(i);
                    String videoUrl = ad.optString("videoUrl");
                    // Skips ads with no videoUrl and videos whose cache file already exists, so
                    // sending the same array twice downloads each video once.
                    if (TextUtils.isEmpty(videoUrl) || new File(VideoCache.getCachePath(this, videoUrl)).exists()) continue;
                    AdConfig.getAdCache(videoUrl).download(this, ad.optInt("adID"));
                }
            } catch (Exception e) {
                LogUtil.error(e);
            }
        }
        // START_NOT_STICKY: a killed service is not recreated to redeliver these intents.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding; the service is reached only through startService.
        return null;
    }
}
