/*
 * Tests the web page activity and its close event, and the device info sent with each ad request.
 * It also tests macro filling and one-time sending of click trackers, event reporting from a
 * worker thread, and the service skipping videos already cached.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.bh.sdk.AdConfig;
import com.bh.sdk.MainSDK;
import com.bh.sdk.activity.WebActivity;
import com.bh.sdk.device.AdManager;
import com.bh.sdk.device.VideoCache;
import com.bh.sdk.model.AdInfo;
import com.bh.sdk.model.AdTracker;
import com.bh.sdk.net.TrackingReporter;
import com.bh.sdk.service.MainService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class WebAndReportTest extends AdTestBase {

    @Test
    public void webPageLoadsItsUrlAndReportsClose() throws Exception {
        // The ad stored under id 3 supplies the posId and type that the close event reports.
        AdConfig.adInfoById.put(3, new AdInfo(ad("draw_web"), "draw_web", 4, 1));
        Intent intent = new Intent().putExtra("adID", 3).putExtra("url", url("/files/page.html"));
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        WebView webView = find(activity.getWindow().getDecorView(), "main_webview");
        assertEquals(url("/files/page.html"), shadowOf(webView).getLastLoadedUrl());
        find(activity.getWindow().getDecorView(), "main_img_web_close").performClick();
        assertTrue(activity.isFinishing());
        // A recorded hit joins method, path and body with spaces, so whole requests can be matched
        // as one string.
        awaitHit("POST /event {\"posId\":\"draw_web\",\"adType\":4,\"adId\":3,\"action\":5}");
    }

    @Test
    public void everyAdRequestCarriesTheSameDeviceInfo() throws Exception {
        setWifi();
        final List<String> fails = new ArrayList<>();
        AdManager.ResultCallback callback = new AdManager.ResultCallback() {
            public void onSuccess(Object... resultData) {
            }

            public void onFail(String msg) {
                fails.add(msg);
            }
        };
        // Both requests use posId nothing, which the server answers with no ad, so each ends in
        // onFail; only the request bodies are checked.
        MainSDK.getInstance().adManager.requestNativeAds(host, "nothing", callback);
        await("first reply", () -> fails.size() == 1);
        MainSDK.getInstance().adManager.requestRewardVideoAds(host, "nothing", 0, callback);
        await("two replies", () -> fails.size() == 2);
        assertEquals("no ad", fails.get(0));
        List<JSONObject> requests = new ArrayList<>();
        for (String hit : new ArrayList<>(server.hits)) {
            // Each request hit starts with "POST /ad " and then the body; substring(9) drops those
            // nine characters.
            if (hit.startsWith("POST /ad ")) requests.add(new JSONObject(hit.substring(9)));
        }
        JSONObject first = requests.get(0).getJSONObject("phoneInfo"), second = requests.get(1).getJSONObject("phoneInfo");
        // The uuid has 16 characters and is the same in both requests.
        assertEquals(16, first.getString("uuid").length());
        assertEquals(first.getString("uuid"), second.getString("uuid"));
        assertEquals("WIFI", first.getString("netType"));
        assertEquals("com.bh.sdk", first.getString("appPackage"));
        assertEquals(1, first.getInt("system"));
        assertTrue(first.getInt("sw") > 0);
        assertEquals("nothing", requests.get(0).getString("posId"));
        // The native request carries no orientation; the reward request carries the 0 passed to
        // requestRewardVideoAds.
        assertFalse(requests.get(0).has("orientation"));
        assertEquals(0, requests.get(1).getInt("orientation"));
    }

    @Test
    public void clickTrackersFillTheirMacrosOnce() throws Exception {
        AdTracker tracker = new AdTracker();
        tracker.clickDownX = 1;
        tracker.clickDownY = 2;
        tracker.clickUpX = 3;
        tracker.clickUpY = 4;
        tracker.downX = 5;
        tracker.downY = 6;
        tracker.upX = 7;
        tracker.upY = 8;
        tracker.clickTime = 99;
        tracker.width = 10;
        tracker.height = 20;
        // Each macro maps to one tracker field. The expected hit shows 1,2,3,4 from clickDown and
        // clickUp, 5,6,7,8 from down and up, 99 for the time, 10x20 for the size and an empty
        // click id.
        JSONArray urls = new JSONArray().put(url("/track/click?c=__clk_down_x__,__clk_down_y__,__clk_up_x__,__clk_up_y__"
                + "&p=__down_x__,__down_y__,__up_x__,__up_y__&t=__clk_time__&s=__width__x__height__&g=__gdt_click_id__"));
        TrackingReporter.sendClickUrls(urls, tracker);
        // Sending the same tracker again adds no hit, so the server counts one click.
        TrackingReporter.sendClickUrls(urls, tracker);
        // The space after the query separates the path from the empty body in the hit string.
        awaitHit("GET /track/click?c=1,2,3,4&p=5,6,7,8&t=99&s=10x20&g= ");
        Thread.sleep(300);
        assertEquals(1, server.count("/track/click"));
    }

    @Test
    public void eventsCanBeReportedFromAWorkerThread() throws Exception {
        // reportEvent is called off the main thread, and the event still reaches the server.
        Thread worker = new Thread(() -> MainSDK.getInstance().reportEvent("worker", 4, 1, 2));
        worker.start();
        worker.join();
        awaitHit("{\"posId\":\"worker\"");
    }

    @Test
    public void serviceCachesEachVideoNotYetCached() throws Exception {
        // native_image has no videoUrl key, so only full_video's video is downloaded.
        JSONArray ads = new JSONArray().put(ad("full_video")).put(ad("native_image"));
        MainService.cacheAds(app, ads);
        runServices();
        File file = new File(VideoCache.getCachePath(app, url("/files/video.mp4?ad=6")));
        await("cached file", file::exists);
        MainService.cacheAds(app, ads);
        runServices();
        Thread.sleep(300);
        // One file request across both calls: the second call finds the cached file and skips it.
        assertEquals(1, server.count("/files/"));
    }
}
