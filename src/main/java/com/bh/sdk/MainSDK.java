/*
 * Lazily created singleton that owns the shared AdManager and posts ad events as JSON to the
 * server's /event path.
 */
package com.bh.sdk;

import com.bh.sdk.device.AdManager;
import com.bh.sdk.device.LogUtil;
import com.bh.sdk.net.RequestExecutor;

import org.json.JSONException;
import org.json.JSONObject;

public final class MainSDK {
    private static MainSDK instance;

    public final AdManager adManager = new AdManager();

    public static synchronized MainSDK getInstance() {
        if (instance == null) instance = new MainSDK();
        return instance;
    }

    /**
     * action: 1 视频播放完成, 2 点击, 4 加载失败, 5 关闭, 6 开始播放
     */
    public void reportEvent(String posId, int adType, int adId, int action) {
        // For example, reportEvent("p", 3, 7, 1) posts posId p, adType 3, adId 7 and action 1.
        JSONObject params = new JSONObject();
        try {
            params.put("posId", posId);
            params.put("adType", adType);
            params.put("adId", adId);
            params.put("action", action);
        } catch (JSONException e) {
            LogUtil.error(e);
        }
        // No result callback is passed, so the server's reply is not read.
        RequestExecutor.post(AdConfig.serverUrl + "/event", params, null);
    }
}
