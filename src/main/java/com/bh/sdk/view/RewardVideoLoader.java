/*
 * Requests rewarded video ads for one code id and orientation, then makes sure the first ad's
 * video is ready before reporting onVideoCache. Normally the video is downloaded into the cache
 * and readiness waits for the cached file to exist. With playOnline set and no cached file,
 * readiness is reported at once and the download is skipped. showAd then hands the ad to
 * RewardVideoActivity by id, through a static map. The loading flag blocks overlapping requests
 * and is cleared on every outcome of a request.
 */
package com.bh.sdk.view;

import android.app.Activity;
import android.content.Intent;

import com.bh.sdk.AdConfig;
import com.bh.sdk.MainSDK;
import com.bh.sdk.activity.RewardVideoActivity;
import com.bh.sdk.model.AdData;
import com.bh.sdk.model.AdInfo;
import com.bh.sdk.device.AdManager;
import com.bh.sdk.device.LogUtil;
import com.bh.sdk.device.ResourceUtil;
import com.bh.sdk.device.VideoCache;
import com.bh.sdk.callBack.RewardVideoAdCallBack;
import com.bh.sdk.net.TrackingReporter;
import com.bh.sdk.service.MainService;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

public class RewardVideoLoader {

    public static final int HORIZONTAL = 0;   //横屏
    public static final int VERTICAL = 1;    //竖屏

    Activity activity;
    public String codeId;
    /**
     * Passed to the request and to AdInfo, so the ads and the player follow this orientation.
     */
    public int adPosition;   //0横屏  1竖屏
    public RewardVideoAdCallBack callBack;
    private int adId;
    private JSONArray adArray;
    public JSONObject adJson;

    boolean loading = false, playOnline = false;   //在线播放
    /**
     * Milliseconds since epoch at the moment onVideoCache was sent; showAd passes it on to the
     * activity.
     */
    long readyTime;                  //广告准备好播放的时间

    public RewardVideoLoader(Activity activity, String codeId, int adPosition){
        this.activity = activity;
        this.codeId = codeId;
        this.adPosition = adPosition;
    }

    public void setRewardVideoCallBack(RewardVideoAdCallBack callBack){
        this.callBack = callBack;
    }

    public void setPlayOnline(boolean playOnline){
        this.playOnline = playOnline;
    }
    public void loadAd(){
        if(loading) return;
        loading = true;
        MainSDK.getInstance().adManager.requestRewardVideoAds(activity, codeId,adPosition, new AdManager.ResultCallback() {
            @Override
            public void onSuccess(Object[] result) {
                try {
                    // Only the first ad is used; an entry without adID or videoUrl throws into the
                    // catch and ends as a load failure.
                    adArray = (JSONArray) result[0];
                    if(adArray.length() == 0){
                        loading = false;
                        notifyLoadFail();
                        return;
                    }
                    adJson = adArray.optJSONObject(0);
                    adId = adJson.getInt("adID");
                    String videoUrl = adJson.getString("videoUrl");
                    AdData adData = new AdData(adJson);
                    String videoPath = VideoCache.getCachePath(activity,videoUrl);
                    File videoFile = new File(videoPath);
                    // If the file is already cached, this branch is skipped even with playOnline
                    // set, and the cache path below handles it.
                    if(!videoFile.exists() && playOnline){
                        //视频文件不存在，而且选择了在线播放
                        LogUtil.debug("zhazha","视频文件不存在,而且选择了在线播放");
                        loading = false;
                        if(callBack != null)
                            callBack.onVideoCache();

                        readyTime = System.currentTimeMillis();
                        TrackingReporter.sendInstallFinish(adData.installFinishTrack);
                        // The array is handed to MainService on both the online and the cached
                        // paths, including when the cached file is missing.
                        MainService.cacheAds(activity,adArray);
                        return;
                    }
                    VideoCache videoCache = AdConfig.getAdCache(videoUrl);
                    videoCache.setCacheCallback(new VideoCache.CacheCallback() {
                        @Override
                        public void onCached(String path) {
                            loading = false;
                            File file = new File(path);
                            // The callback's path is checked on disk, so a download that produced
                            // no file ends as a load failure instead of a ready ad.
                            if(file.exists()){
                                if(callBack != null)
                                    callBack.onVideoCache();

                                readyTime = System.currentTimeMillis();
                                TrackingReporter.sendInstallFinish(adData.installFinishTrack);
                            }else{
                                notifyLoadFail();
                            }
                            MainService.cacheAds(activity,adArray);
                        }
                    });
                    videoCache.download(activity, adId);
                }catch (Exception e){
                    LogUtil.error(e);
                    loading = false;
                    notifyLoadFail();
                }
            }

            @Override
            public void onFail(String info) {
                loading = false;
                if(callBack != null)
                    callBack.onAdFail(info);
                reportFailure();
            }
        });
    }
    /**
     * Expects loadAd to have reached onVideoCache, because adJson and adId are set only by its
     * success path; the activity receives just the id and readyTime and looks the AdInfo up in
     * rewardVideoAdInfos.
     */
    public void showAd(){
        Intent intent = new Intent(activity, RewardVideoActivity.class);
        AdInfo info = new AdInfo(adJson,codeId,2,adPosition);
        // The reward callback travels inside the AdInfo, so the activity reports to the same
        // listener that received onVideoCache.
        info.rewardCallBack = callBack;
        AdConfig.rewardVideoAdInfos.put(adId,info);
        intent.putExtra("adID",adId);
        intent.putExtra("readyTime",readyTime);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }
    /**
     * Reports state 4 under code id 3 for this slot and the current adId, which is 0 until an ad
     * has been parsed.
     */
    final void reportFailure(){
        MainSDK.getInstance().reportEvent( codeId, 3, adId, 4);
    }
    /**
     * Unlike onFail, which forwards the server's text, this sends the localized generic fail
     * string; both paths then report the failure.
     */
    final void notifyLoadFail(){
        if(callBack != null)
            callBack.onAdFail(ResourceUtil.getString(activity,
                    "main_load_data_fail"));
        reportFailure();
    }
}
