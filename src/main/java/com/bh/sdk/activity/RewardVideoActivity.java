/*
 * Full-screen video activity that reads from the reward-video map, sends its events to the reward
 * callback, and calls onReward when the video plays to its end.
 */
package com.bh.sdk.activity;

import com.bh.sdk.AdConfig;
import com.bh.sdk.model.AdInfo;

//激励视频广告：视频播放到结尾时发放奖励
public class RewardVideoActivity extends FullVideoActivity {

    public RewardVideoActivity() {
        adInfos = AdConfig.rewardVideoAdInfos;
    }

    @Override
    protected AdInfo takeAdInfo(int adId) {
        AdInfo info = super.takeAdInfo(adId);
        callBack = info.rewardCallBack;
        return info;
    }

    @Override
    protected void onVideoComplete() {
        if (adInfo.rewardCallBack != null) adInfo.rewardCallBack.onReward();
    }
}
