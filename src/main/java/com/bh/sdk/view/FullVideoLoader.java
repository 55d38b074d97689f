/*
 * Requests full-screen video ads for a position and orientation, takes the first ad and signals
 * readiness through onVideoCache once its video is in the shared VideoCache, or at once when the
 * file is not cached and online playback was chosen. Readiness records readyTime, sends the
 * install-finish tracking and passes the ad list to MainService.cacheAds. showAd then starts
 * FullVideoActivity for the last loaded ad, handing it the ad info and callback through
 * AdConfig.videoAdInfos. loadAd must have reached onVideoCache first, since showAd reads adObject,
 * adId and readyTime as the last load left them.
 */
package com.bh.sdk.view;

import android.app.Activity;
import android.content.Intent;

import com.bh.sdk.AdConfig;
import com.bh.sdk.MainSDK;
import com.bh.sdk.activity.FullVideoActivity;
import com.bh.sdk.callBack.FullVideoAdCallBack;
import com.bh.sdk.device.AdManager;
import com.bh.sdk.device.LogUtil;
import com.bh.sdk.device.ResourceUtil;
import com.bh.sdk.device.VideoCache;
import com.bh.sdk.model.AdData;
import com.bh.sdk.model.AdInfo;
import com.bh.sdk.net.TrackingReporter;
import com.bh.sdk.service.MainService;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

/**********************************
 全屏视频加载器

 **********************************/
public class FullVideoLoader {
    /**
     * Orientation values passed both to the ad request and to the AdInfo built in showAd.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    Activity activity;
    public FullVideoAdCallBack callBack;
    private String posId;
    boolean loading = false;
    private int orientation;
    /**
     * When set, an ad whose video is not cached yet is reported ready without downloading it.
     */
    boolean playOnline = false;

    private JSONArray adArray;
    private JSONObject adObject;
    private int adId;
    /**
     * Milliseconds since the epoch when the ad became ready; 0 until a load succeeds, and passed
     * to the activity as an extra.
     */
    long readyTime;

    public FullVideoLoader(Activity activity, String posId, int orientation) {
        this.activity = activity;
        this.posId = posId;
        this.orientation = orientation;
    }

    public void setFullVideoCallBack(FullVideoAdCallBack adCallBack) {
        this.callBack = adCallBack;
    }

    public void setPlayOnline(boolean playOnline) {
        this.playOnline = playOnline;
    }

    /**
     * A second call while loading is ignored; each exit path (empty list, online playback, cache
     * callback, parse error, onFail) clears the flag.
     */
    public void loadAd() {
        if (this.loading)
            return;
        this.loading = true;

        MainSDK.getInstance().adManager.requestRewardVideoAds(activity, posId, orientation, new AdManager.ResultCallback() {
            @Override
            public void onSuccess(Object... resultData) {
                try {
                    adArray = (JSONArray) resultData[0];
                    // An empty list fails with the generic message before adObject.getInt could be
                    // reached with a null object.
                    if (adArray.length() == 0) {
                        loading = false;
                        notifyLoadFailed();
                        return;
                    } else {
                        adObject = adArray.optJSONObject(0);
                        adId = adObject.getInt("adID");
                    }

                    String videoUrl = adObject.getString("videoUrl");
                    AdData adData = new AdData(adObject);
                    String localPath = VideoCache.getCachePath(activity, videoUrl);
                    File file = new File(localPath);

                    //视频文件不存在,而且选择了在线播放
                    if (!file.exists() && playOnline) {
                        // A file already in the cache takes the VideoCache path below even with
                        // playOnline set, so its ready signal comes from the cache callback.
                        LogUtil.debug("zhazha", "视频文件不存在,而且选择了在线播放");
                        loading = false;
                        if (callBack != null) {
                            callBack.onVideoCache();
                        }
                        readyTime = System.currentTimeMillis();
                        TrackingReporter.sendInstallFinish(adData.installFinishTrack);
                        MainService.cacheAds(activity, adArray);
                        return;
                    }

                    VideoCache videoLoader = AdConfig.getAdCache(videoUrl);
                    // The cache is shared per URL; a loader whose download call finds a download
                    // already running still hears when it ends.
                    videoLoader.setCacheCallback(new VideoCache.CacheCallback() {
                        @Override
                        public void onCached(String filePath) {
                            // The flag is cleared before either outcome, and cacheAds runs whether
                            // or not the file exists.
                            loading = false;
                            File file = new File(filePath);
                            if (file.exists()) {
                                if (callBack != null)
                                    callBack.onVideoCache();
                                readyTime = System.currentTimeMillis();
                                TrackingReporter.sendInstallFinish(adData.installFinishTrack);
                            } else {
                                notifyLoadFailed();
                            }
                            MainService.cacheAds(activity, adArray);
                        }
                    });
                    videoLoader.download(activity, adId);

                } catch (Exception e) {
                    LogUtil.error(e);
                    loading = false;
                    notifyLoadFailed();
                }
            }

            @Override
            public void onFail(String errorMessage) {
                // A request failure passes the server's message on; other failures use the generic
                // resource string through notifyLoadFailed.
                loading = false;
                if (callBack != null) {
                    callBack.onAdFail(errorMessage);
                }
                reportLoadFailed();
            }
        });
    }

    //播放广告
    public void showAd() {
        Intent intent = new Intent(activity, FullVideoActivity.class);
        // The activity receives only the id and readyTime as extras; the ad object and callback
        // travel in AdConfig.videoAdInfos under that id.
        AdInfo info = new AdInfo(adObject, posId, 2, orientation);
        info.callBack = callBack;
        AdConfig.videoAdInfos.put(adId, info);

        intent.putExtra("adID", adId);
        intent.putExtra("readyTime", readyTime);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    void reportLoadFailed() {
        // Uses the current adId, which still holds the previous ad's id if this request failed
        // before reading adID.
        MainSDK.getInstance().reportEvent(this.posId, 2, adId, 4);
    }

    void notifyLoadFailed() {
        if (callBack != null) {
            callBack.onAdFail(ResourceUtil.getString(activity, "main_load_data_fail"));
        }
        this.reportLoadFailed();
    }
}
