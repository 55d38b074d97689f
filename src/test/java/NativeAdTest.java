/*
 * Tests native ads from NativeLoader. It checks video playback on Wi-Fi and opening the page on
 * click, pausing with the host and when scrolled off screen, and image ads or missing Wi-Fi
 * showing no video. It also checks that failed loads reach onAdFail and the loader can load again.
 * playVideoAd sets up Wi-Fi and a cached 4 s video, waits for the cached callback, gives the view
 * a surface and waits for start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.bh.sdk.AdConfig;
import com.bh.sdk.activity.WebActivity;
import com.bh.sdk.view.NativeLoader;

import java.lang.reflect.Method;

import org.junit.Test;

public class NativeAdTest extends AdTestBase {

    NativeLoader load(String posId) {
        NativeLoader loader = new NativeLoader(host, posId, 640);
        loader.setNativeAdCallBack(calls);
        loader.loadAd();
        return loader;
    }

    void playVideoAd() throws Exception {
        setWifi();
        // Must come before the load, since the video plays only from its cached path.
        addVideo(url("/files/video.mp4?ad=1"), 4000);
        load("native_video");
        awaitCall("cached");
        showSurface(calls.view);
        awaitCall("start");
    }

    @Test
    public void videoAdPlaysOnWifiAndOpensItsPageOnClick() throws Exception {
        playVideoAd();
        awaitHit("/track/start?ad=1");
        awaitHit("{\"posId\":\"native_video\",\"adType\":4,\"adId\":1,\"action\":6}");
        TextView time = find(calls.view, "main_txt_native_time");
        // The label reads 01:15 even though the registered media lasts 4000 ms.
        assertEquals("01:15", time.getText().toString());

        calls.view.performClick();
        Intent intent = nextActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url("/files/page.html"), intent.getStringExtra("url"));
    }

    @Test
    public void videoPausesWithTheHostActivityAndOffScreen() throws Exception {
        ScrollView scroll = new ScrollView(host);
        LinearLayout column = new LinearLayout(host);
        column.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(column);
        host.setContentView(scroll);
        playVideoAd();
        column.addView(calls.view);
        // A 5000 px tall view below the ad leaves room to scroll it out of sight.
        column.addView(new View(host), new LinearLayout.LayoutParams(100, 5000));
        // Lets layout run so view positions exist before pause and scroll.
        idleFor(100);

        hostController.pause();
        awaitHit("/track/pause?ad=1");
        assertTrue(calls.list.contains("paused"));
        hostController.resume();
        awaitHit("/track/resume?ad=1");
        // After resume the cover image stays hidden, so the video remains shown.
        assertEquals(View.GONE, find(calls.view, "main_img_native").getVisibility());

        scroll.scrollTo(0, 4000);
        // the window's draw pass tells scroll listeners; Robolectric draws nothing
        Method dispatch = ViewTreeObserver.class.getDeclaredMethod("dispatchOnScrollChanged");
        dispatch.setAccessible(true);
        dispatch.invoke(scroll.getViewTreeObserver());
        // A count of 2 shows that the scroll caused a second pause after the lifecycle one.
        await("second pause", () -> server.count("/track/pause?ad=1") == 2);
    }

    @Test
    public void imageAdAndOffWifiShowNoVideo() throws Exception {
        // Not on Wi-Fi here either, since setWifi is not called in this test.
        load("native_image"); // its ad has no videoUrl key
        awaitCall("cached");
        assertEquals(View.GONE, find(calls.view, "main_textureview_video").getVisibility());
        assertEquals(View.VISIBLE, find(calls.view, "main_img_native").getVisibility());

        load("native_video");
        // lastIndexOf above 0 means a second cached entry arrived after the first one at index 0.
        await("second ad", () -> calls.list.lastIndexOf("cached") > 0);
        // Without Wi-Fi the video view stays gone and the play icon shows instead.
        assertEquals(View.GONE, find(calls.view, "main_textureview_video").getVisibility());
        assertEquals(View.VISIBLE, find(calls.view, "main_img_ico_play").getVisibility());
        find(calls.view, "main_img_native_sound").performClick(); // no player yet
        // The sound button sends no video request.
        assertEquals(0, server.count("/files/video.mp4"));
    }

    @Test
    public void failedLoadsReachOnAdFailAndTheLoaderLoadsAgain() throws Exception {
        NativeLoader loader = load("empty");
        // Two loadAd calls in a row produce a single request, as the server's POST /ad count of 1
        // shows.
        loader.loadAd();
        awaitCall("fail Failed to load the ad");
        // The failure is also reported as an event with adId 0 and action 4.
        awaitHit("{\"posId\":\"empty\",\"adType\":4,\"adId\":0,\"action\":4}");
        assertEquals(1, server.count("POST /ad"));

        // Once the failure has arrived, the same loader sends a new request.
        loader.loadAd();
        await("second request", () -> server.count("POST /ad") == 2);
        load("nothing");
        // posId nothing yields the message "no ad", unlike the generic message for empty.
        awaitCall("fail no ad");

        // Nothing listens on port 1 of localhost, so this connection failure also ends in the
        // generic failure message.
        AdConfig.serverUrl = "http://127.0.0.1:1";
        load("native_video");
        await("unreachable", () -> calls.list.lastIndexOf("fail Failed to load the ad") > 0);
    }
}
