/*
 * Bundles what an ad screen needs: the ad JSON, its source string, a category number and an
 * orientation, plus two callbacks that the constructor leaves null.
 */
package com.bh.sdk.model;

import com.bh.sdk.callBack.FullVideoAdCallBack;
import com.bh.sdk.callBack.RewardVideoAdCallBack;

import org.json.JSONObject;

//交给广告页面的广告信息
public final class AdInfo {
    public JSONObject adJson;
    public String adSource;
    public int adCategory;
    public int orientation;
    /**
     * Both callbacks stay null until a caller assigns them.
     */
    public FullVideoAdCallBack callBack;
    public RewardVideoAdCallBack rewardCallBack;

    public AdInfo(JSONObject adJson, String adSource, int adCategory, int orientation) {
        this.adJson = adJson;
        this.adSource = adSource;
        this.adCategory = adCategory;
        this.orientation = orientation;
    }
}
