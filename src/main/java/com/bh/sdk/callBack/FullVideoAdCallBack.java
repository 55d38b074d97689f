/*
 * Events of a full-screen video ad, from caching through playback to close.
 */
package com.bh.sdk.callBack;

public interface FullVideoAdCallBack {
    void onVideoCache();

    void onAdFail(String msg);

    void onAdVideoStartPlay();

    void onAdVideoComplete();

    void onAdClose();
}
