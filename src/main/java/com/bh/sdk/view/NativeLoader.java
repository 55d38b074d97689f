/*
 * Requests native ads for one slot through the SDK's ad manager and uses only the first entry of
 * the returned array. It downloads that entry's image, and only when a bitmap arrives does it
 * build a NativeTextureView, bind it and pass it to onAdCached. The loading flag blocks a second
 * loadAd while a request is running. Every exit path clears it again: image loaded, empty array,
 * parse error, null bitmap or request failure.
 */
package com.bh.sdk.view;

import android.app.Activity;
import android.graphics.Bitmap;

import com.bh.sdk.MainSDK;
import com.bh.sdk.device.AdManager;
import com.bh.sdk.device.ImageLoader;
import com.bh.sdk.device.LogUtil;
import com.bh.sdk.device.ResourceUtil;
import com.bh.sdk.callBack.NativeAdCallBack;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads one native ad for a slot and hands a bound NativeTextureView to the callback; one request runs at
 * a time.
 */
public class NativeLoader{

    Activity activity;
    String adSlotId;
    NativeAdCallBack callBack;
    NativeTextureView nativeView;
    /**
     * Whole array from the last successful request; setupAd reads its first entry again for the
     * view's fields.
     */
    JSONArray adArray;
    /**
     * Holds the last parsed ad id, or 0 if none has been parsed yet; notifyLoadFail reports
     * whatever it holds.
     */
    int adId;
    int expressWidth;
    boolean loading = false;


    public NativeLoader(Activity activity, String adSlotId, int expressWidth){
        this.activity = activity;
        this.adSlotId = adSlotId;
        this.expressWidth = expressWidth;
    }

    public void setNativeAdCallBack(NativeAdCallBack callBack){
        this.callBack = callBack;
    }
    public void loadAd(){
        if(loading) return;
        loading = true;
        // A new load first stops the previous view's video and drops it, so the loader holds at
        // most one player at a time.
        if(nativeView != null){
            nativeView.releaseVideo();
            nativeView = null;
        }
        MainSDK.getInstance().adManager.requestNativeAds(activity,adSlotId,new AdManager.ResultCallback() {
            @Override
            public void onSuccess(Object... result) {
                try {
                    adArray = (JSONArray) result[0];
                    if(adArray.length() == 0){
                        loading = false;
                        notifyLoadFail();
                        return;
                    }
                    // An entry without imgUrl or adID makes getString or getInt throw, and the
                    // catch below turns that into a load failure.
                    JSONObject adObject = adArray.optJSONObject(0);
                    String imgUrl = adObject.getString("imgUrl");
                    adId = adObject.getInt("adID");
                    ImageLoader imageLoader = new ImageLoader();
                    imageLoader.load(activity, adId,imgUrl, new ImageLoader.BitmapCallback() {
                        @Override
                        public void onLoaded(Bitmap bitmap) {
                            // The flag is cleared before branching, so both a built view and a
                            // null bitmap end the request.
                            loading = false;
                            if (bitmap != null) {
                                nativeView = new NativeTextureView(activity);
                                // The view gets the whole array and the same callback, so its
                                // video events reach the listener that receives onAdCached.
                                nativeView.setupAd(adSlotId, adArray, callBack, bitmap, expressWidth);
                                nativeView.setLifeListener(activity);
                                if (callBack != null) {
                                    callBack.onAdCached(nativeView);
                                }
                            }else{
                                notifyLoadFail();
                            }
                        }
                    });
                }catch (Exception e){
                    loading = false;
                    LogUtil.error(e);
                    notifyLoadFail();
                }
            }

            @Override
            public void onFail(String info) {
                loading = false;
                if (callBack != null) {
                    callBack.onAdFail(info);
                }
            }
        });
    }

    /**
     * Clears the slot, callback, ad array and activity, and stops the last built view's video; a
     * request still in flight then finds no callback to notify.
     */
    public void destroy(){
        adSlotId = "";
        this.callBack = null;
        this.adArray = null;
        this.activity = null;
        loading = false;
        if(nativeView != null)
            nativeView.releaseVideo();
    }

    /**
     * Sends the localized fail text to the callback, if one is set, and reports state 4 for this
     * slot and the last parsed adId.
     */
    final void notifyLoadFail(){
        if (callBack != null) {
            callBack.onAdFail(ResourceUtil.getString(activity, "main_load_data_fail"));
        }
        MainSDK.getInstance().reportEvent( adSlotId, 4, adId, 4);
    }
}
