/*
 * Both public request methods funnel into request. It waits for DeviceInfoThread to post the
 * device parameters to a main-looper handler, then adds the placement id and, for reward video,
 * the orientation. The parameters are posted to the server's /ad path, and the reply is mapped
 * onto the ResultCallback: code 0 passes the "data" JSON array to onSuccess, and anything else
 * ends in onFail.
 */
package com.bh.sdk.device;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.bh.sdk.AdConfig;
import com.bh.sdk.net.HttpRequestTask;
import com.bh.sdk.net.RequestExecutor;

import org.json.JSONObject;

//向广告服务器请求广告，请求中带上设备信息
public final class AdManager {
    public interface ResultCallback {
        void onSuccess(Object... resultData);

        void onFail(String msg);
    }

    public void requestNativeAds(Activity activity, String posId, ResultCallback callback) {
        // A null orientation leaves that key out of the request.
        request(activity, posId, null, callback);
    }

    public void requestRewardVideoAds(Activity activity, String posId, int orientation, ResultCallback callback) {
        request(activity, posId, orientation, callback);
    }

    private void request(final Activity activity, final String posId, final Integer orientation, final ResultCallback callback) {
        new DeviceInfoThread(activity, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // DeviceInfoThread delivers its parameters as the message object.
                JSONObject params = (JSONObject) msg.obj;
                try {
                    params.put("posId", posId);
                    if (orientation != null) params.put("orientation", orientation);
                } catch (Exception e) {
                    LogUtil.error(e);
                }
                RequestExecutor.post(AdConfig.serverUrl + "/ad", params, new HttpRequestTask.ResultCallback() {
                    @Override
                    public void onResult(String result) {
                        // An empty reply fails with the app's main_load_data_fail string.
                        if (TextUtils.isEmpty(result)) {
                            callback.onFail(ResourceUtil.getString(activity, "main_load_data_fail"));
                            return;
                        }
                        try {
                            JSONObject json = new JSONObject(result);
                            // A missing code defaults to -1 and counts as failure; for example,
                            // {"code":2,"msg":"x"} gives onFail("x").
                            if (json.optInt("code", -1) == 0) {
                                callback.onSuccess(json.getJSONArray("data"));
                            } else {
                                callback.onFail(json.optString("msg"));
                            }
                        } catch (Exception e) {
                            // Reached when the reply is not JSON, or when it has code 0 but no
                            // data array.
                            LogUtil.error(e);
                            callback.onFail(ResourceUtil.getString(activity, "main_load_data_fail"));
                        }
                    }
                });
            }
        }).start();
    }
}
