/*
 * Sends ad tracking URLs as GET requests through RequestExecutor and ignores the responses. Every
 * per-event method except sendClickUrls just forwards to sendAll. sendClickUrls also fills
 * placeholder macros with the click coordinates, view size, time and click id, and reports at most
 * once per AdTracker.
 */
package com.bh.sdk.net;

import com.bh.sdk.model.AdTracker;

import org.json.JSONArray;

//广告事件监测链接上报
public final class TrackingReporter {

    public static void sendUrls(JSONArray urls) {
        sendAll(urls);
    }

    public static void sendClickUrls(JSONArray urls, AdTracker tracker) {
        if (urls == null) return;
        // A null list returns before the flag is set, so a later call with the same tracker can
        // still report.
        if (tracker.clickReported) return;

        // Set before sending, so any later call with this tracker sends nothing, even if this list
        // was empty.
        tracker.clickReported = true;

        for (int i = 0; i < urls.length(); i++) {
            // Each macro is replaced literally; for example "?x=__clk_down_x__" with clickDownX
            // 120 becomes "?x=120".
            RequestExecutor.get(urls.optString(i)
                    .replace("__clk_down_x__", tracker.clickDownX + "")
                    .replace("__clk_down_y__", tracker.clickDownY + "")
                    .replace("__clk_up_x__", tracker.clickUpX + "")
                    .replace("__clk_up_y__", tracker.clickUpY + "")
                    .replace("__down_x__", tracker.downX + "")
                    .replace("__down_y__", tracker.downY + "")
                    .replace("__up_x__", tracker.upX + "")
                    .replace("__up_y__", tracker.upY + "")
                    .replace("__clk_time__", tracker.clickTime + "")
                    .replace("__width__", tracker.width + "")
                    .replace("__height__", tracker.height + "")
                    .replace("__gdt_click_id__", tracker.gdtClickId)
            );
        }
    }

    public static void sendExposure(JSONArray urls) {
        sendAll(urls);
    }

    public static void sendDownloadStart(JSONArray urls) {
        sendAll(urls);
    }

    public static void sendDownloadFinish(JSONArray urls) {
        sendAll(urls);
    }

    public static void sendInstallStart(JSONArray urls) {
        sendAll(urls);
    }

    public static void sendInstallFinish(JSONArray urls) {
        sendAll(urls);
    }

    public static void sendOpen(JSONArray urls) {
        sendAll(urls);
    }

    public static void sendClose(JSONArray urls) {
        sendAll(urls);
    }

    public static void sendReport(JSONArray urls) {
        sendAll(urls);
    }


    /**
     * A null list is ignored; each entry is read with optString and becomes one GET.
     */
    public static void sendAll(JSONArray urls) {
        if (urls == null) return;
        for (int i = 0; i < urls.length(); i++) {
            RequestExecutor.get(urls.optString(i));
        }
    }

}
