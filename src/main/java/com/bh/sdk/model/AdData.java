/*
 * Holds the tracking URL lists of one ad, read once from its JSON object when constructed. Each
 * field is the JSON array stored under the key of the same name. Callers read the public fields
 * directly, so any code that walks one of the lists must handle a list that is absent.
 */
package com.bh.sdk.model;

import org.json.JSONArray;
import org.json.JSONObject;

//广告的各类监测链接
public final class AdData {
    /**
     * Any field stays null when the ad JSON lacks its key or holds a non-array value there,
     * because optJSONArray returns null in both cases.
     */
    public JSONArray startTrackers, firstQuartileTrackers, midpointTrackers, thirdQuartileTrackers,
            completeTrackers, pauseTrackers, resumeTrackers, installFinishTrack, detailShowUrls,
            downloadStartUrls, downloadCompleteUrls, installStartUrls, installCompleteUrls, openUrls;

    /**
     * ad must not be null; a null argument throws NullPointerException at the first lookup.
     */
    public AdData(JSONObject ad) {
        startTrackers = ad.optJSONArray("startTrackers");
        firstQuartileTrackers = ad.optJSONArray("firstQuartileTrackers");
        midpointTrackers = ad.optJSONArray("midpointTrackers");
        thirdQuartileTrackers = ad.optJSONArray("thirdQuartileTrackers");
        completeTrackers = ad.optJSONArray("completeTrackers");
        pauseTrackers = ad.optJSONArray("pauseTrackers");
        resumeTrackers = ad.optJSONArray("resumeTrackers");
        installFinishTrack = ad.optJSONArray("installFinishTrack");
        detailShowUrls = ad.optJSONArray("detailShowUrls");
        downloadStartUrls = ad.optJSONArray("downloadStartUrls");
        downloadCompleteUrls = ad.optJSONArray("downloadCompleteUrls");
        installStartUrls = ad.optJSONArray("installStartUrls");
        installCompleteUrls = ad.optJSONArray("installCompleteUrls");
        openUrls = ad.optJSONArray("openUrls");
    }
}
