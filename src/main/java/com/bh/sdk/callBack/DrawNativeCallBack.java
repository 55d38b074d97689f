/*
 * Callbacks for a draw-style native ad: caching with its view, failure, click, and video start,
 * completion and pause.
 */
package com.bh.sdk.callBack;

import com.bh.sdk.view.DrawNativeView;

public interface DrawNativeCallBack {
    void onAdCached(DrawNativeView view);

    void onAdFail(String msg);

    void onAdClick();

    void onAdVideoStartPlay();

    void onAdVideoComplete();

    void onAdVideoPaused();
}
