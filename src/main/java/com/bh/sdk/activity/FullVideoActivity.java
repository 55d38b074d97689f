/*
 * Plays a full-screen video ad for the AdInfo whose id arrives in the "adID" extra, using the
 * cached file when it exists and the remote URL otherwise. The player calls back onReady, onStart
 * and onComplete. Start and completion are reported to the server as actions 6 and 1 and forwarded
 * to the ad's callback, and the close button reports action 5. Subclasses choose which map is read
 * through adInfos and takeAdInfo, and add end-of-video behaviour through onVideoComplete.
 */
package com.bh.sdk.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;

import com.bh.sdk.AdConfig;
import com.bh.sdk.MainSDK;
import com.bh.sdk.callBack.FullVideoAdCallBack;
import com.bh.sdk.device.ResourceUtil;
import com.bh.sdk.device.VideoCache;
import com.bh.sdk.device.VideoPlayer;
import com.bh.sdk.model.AdData;
import com.bh.sdk.model.AdInfo;
import com.bh.sdk.view.FullVideoLoader;

import java.io.File;
import java.util.Map;

//全屏视频广告：播放缓存的视频，没有缓存时在线播放
public class FullVideoActivity extends Activity {
    protected int adId;
    protected AdInfo adInfo;
    FullVideoAdCallBack callBack;
    VideoPlayer videoPlayer;
    /**
     * This initializer runs before a subclass constructor body, so RewardVideoActivity can replace
     * the map before onCreate reads it.
     */
    protected Map<Integer, AdInfo> adInfos = AdConfig.videoAdInfos;

    //旋转等重建时 onCreate 还要读取，结束时才移除
    protected AdInfo takeAdInfo(int adId) {
        AdInfo info = adInfos.get(adId);
        // The map must already hold an entry for adId, otherwise info is null here.
        callBack = info.callBack;
        return info;
    }

    //视频播放到结尾
    protected void onVideoComplete() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id falls back to 0 when the extra is missing.
        adId = getIntent().getIntExtra("adID", 0);
        adInfo = takeAdInfo(adId);
        // Any orientation other than HORIZONTAL gives portrait.
        setRequestedOrientation(adInfo.orientation == FullVideoLoader.HORIZONTAL ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(ResourceUtil.getLayoutId(this, "main_activity_full_video"));

        String videoUrl = adInfo.adJson.optString("videoUrl");
        String cachePath = VideoCache.getCachePath(this, videoUrl);
        // Checked once, so a download that finishes after this point does not switch the source.
        final String source = new File(cachePath).exists() ? cachePath : videoUrl;

        videoPlayer = new VideoPlayer(this);
        videoPlayer.config = new AdData(adInfo.adJson);
        videoPlayer.bindSurface(findViewById(ResourceUtil.getViewId(this, "main_textureview_video")), new VideoPlayer.PlayerCallback() {
            @Override
            public void onReady() {
                // Playback starts only once the surface is ready, since the player draws into it.
                videoPlayer.play(source);
            }

            @Override
            public void onStart() {
                reportEvent(6);
                if (callBack != null) callBack.onAdVideoStartPlay();
            }

            @Override
            public void onComplete() {
                reportEvent(1);
                if (callBack != null) callBack.onAdVideoComplete();
                // Runs after the complete callback, so subclasses act only after listeners have
                // heard of completion.
                onVideoComplete();
            }
        });

        findViewById(ResourceUtil.getViewId(this, "main_img_video_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish() only schedules the end of the activity, so stopping and reporting still
                // run after it.
                finish();
                videoPlayer.stop();
                reportEvent(5);
                if (callBack != null) callBack.onAdClose();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) adInfos.remove(adId);
    }

    void reportEvent(int action) {
        // adSource is sent as posId and adCategory as adType.
        MainSDK.getInstance().reportEvent(adInfo.adSource, adInfo.adCategory, adId, action);
    }
}
