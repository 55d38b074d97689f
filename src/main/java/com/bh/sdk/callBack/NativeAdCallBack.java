/*
 * Events of a native video ad: caching with its view, failure, and video start, completion and
 * pause.
 */
package com.bh.sdk.callBack;

import com.bh.sdk.view.NativeTextureView;

public interface NativeAdCallBack {
    void onAdCached(NativeTextureView view);

    void onAdFail(String msg);

    void onAdVideoStartPlay();

    void onAdVideoComplete();

    void onAdVideoPaused();
}
