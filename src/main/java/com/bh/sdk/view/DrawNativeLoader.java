/*
 * Requests draw-style native ads for one position, takes the first ad in the returned array,
 * downloads its image and, only when a bitmap arrives, builds a DrawNativeView and hands it to the
 * callback through onAdCached. The loading flag keeps requests from overlapping, and each new load
 * stops the player of the previously built view and drops it. Failures at any stage go to onAdFail
 * and are reported through reportLoadFailed; destroy clears the stored references and stops the
 * current view's player.
 */
package com.bh.sdk.view;

import android.app.Activity;
import android.graphics.Bitmap;

import com.bh.sdk.MainSDK;
import com.bh.sdk.callBack.DrawNativeCallBack;
import com.bh.sdk.device.AdManager;
import com.bh.sdk.device.ImageLoader;
import com.bh.sdk.device.LogUtil;
import com.bh.sdk.device.ResourceUtil;

import org.json.JSONArray;
import org.json.JSONObject;

/**********************************
 Draw 原生广告加载器

 **********************************/
public class DrawNativeLoader {
    Activity activity;
    String posId;
    JSONArray adData;
    DrawNativeView view;
    DrawNativeCallBack callBack;
    /**
     * Id of the first ad of the latest response; it keeps the earlier value when a response fails
     * before adID is read, and is 0 before any ad has been read.
     */
    int adId;
    boolean loading = false;

    public DrawNativeLoader(Activity activity, String posId) {
        this.activity = activity;
        this.posId = posId;
    }

    public void setDrawNativeCallBack(DrawNativeCallBack adCallBack) {
        this.callBack = adCallBack;
    }

    /**
     * Ignored while a load is in flight; every outcome path (image loaded, parse error, onFail)
     * clears the flag, so a callback that never fires leaves the loader stuck.
     */
    public void loadAd() {
        if (this.loading)
            return;
        this.loading = true;

        if (view != null) {
            // Stopping the old player before the new request keeps a replaced ad from playing on
            // after the callback receives a new view.
            view.videoPlayer.stop();
            view = null;
        }
        MainSDK.getInstance().adManager.requestNativeAds(activity, posId, new AdManager.ResultCallback() {
            @Override
            public void onSuccess(Object... resultData) {
                try {
                    // An empty array makes optJSONObject return null, so the next line throws and
                    // the catch block reports the failure.
                    adData = (JSONArray) resultData[0];
                    JSONObject adObject = adData.optJSONObject(0);
                    String imgUrl = adObject.getString("imgUrl");
                    adId = adObject.getInt("adID");

                    new ImageLoader().load(activity, adId, imgUrl, new ImageLoader.BitmapCallback() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            loading = false;
                            // A null bitmap means the image could not be loaded; no view is built
                            // then, so onAdCached fires only with a view whose setData has run.
                            if (bitmap != null) {
                                view = new DrawNativeView(activity);
                                view.setData(posId, adData, callBack, bitmap);
                                if (callBack != null) {
                                    callBack.onAdCached(view);
                                }
                            } else {
                                if (callBack != null) {
                                    callBack.onAdFail(ResourceUtil.getString(activity, "main_load_data_fail"));
                                }
                                reportLoadFailed();
                            }
                        }
                    });
                } catch (Exception e) {
                    loading = false;
                    LogUtil.error(e);
                    if (callBack != null) {
                        callBack.onAdFail(ResourceUtil.getString(activity, "main_load_data_fail"));
                    }
                    reportLoadFailed();
                }
            }

            @Override
            public void onFail(String errorMessage) {
                loading = false;
                if (callBack != null) {
                    callBack.onAdFail(errorMessage);
                }
                reportLoadFailed();
            }
        });
    }

    public void destroy() {
        posId = "";
        callBack = null;
        adData = null;
        activity = null;
        loading = false;
        if (view != null)
            view.videoPlayer.stop();
    }

    void reportLoadFailed() {
        // Uses whatever adId holds at failure time, so a request that fails before adID is parsed
        // reports with the previous id, or 0.
        MainSDK.getInstance().reportEvent(this.posId, 5, adId, 4);
    }
}
