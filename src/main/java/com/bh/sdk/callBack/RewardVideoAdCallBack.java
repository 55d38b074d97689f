/*
 * Full-screen video events plus onReward, which RewardVideoActivity calls after completion.
 */
package com.bh.sdk.callBack;

public interface RewardVideoAdCallBack extends FullVideoAdCallBack {
    //视频播放到结尾时发放奖励
    void onReward();
}
