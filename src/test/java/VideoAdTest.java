/*
 * Tests full-screen and reward video ads. A loader fetches an ad and caches its video, and showAd
 * starts the ad activity. show builds that activity from the queued intent, gives it a surface and
 * waits for start. The cases cover cached playback with its tracking and close, two loaders
 * sharing one download, online streaming without blocking the main thread, quartile hits before
 * the reward, and failed loads that leave the loader usable.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.bh.sdk.activity.FullVideoActivity;
import com.bh.sdk.activity.RewardVideoActivity;
import com.bh.sdk.view.FullVideoLoader;
import com.bh.sdk.view.RewardVideoLoader;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class VideoAdTest extends AdTestBase {

    <T extends Activity> T show(Class<T> type) throws Exception {
        // Builds the activity from the intent that showAd queued, so showAd must come first or
        // nextActivity returns null.
        T activity = Robolectric.buildActivity(type, nextActivity()).setup().get();
        showSurface(activity.getWindow().getDecorView());
        awaitCall("start");
        return activity;
    }

    @Test
    public void fullVideoPlaysFromCacheAndReportsUntilClosed() throws Exception {
        addVideo(url("/files/video.mp4?ad=6"), 1000);
        FullVideoLoader loader = new FullVideoLoader(host, "full_video", FullVideoLoader.VERTICAL);
        loader.setFullVideoCallBack(calls);
        loader.loadAd();
        awaitCall("videoCache");
        // The installFinish tracker is hit while loading, before showAd.
        awaitHit("/track/installFinish?ad=6");
        loader.showAd();
        Activity activity = show(FullVideoActivity.class);
        View root = activity.getWindow().getDecorView();
        // VERTICAL gives portrait; HORIZONTAL in the reward test gives landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        awaitHit("/track/start?ad=6");
        awaitHit("{\"posId\":\"full_video\",\"adType\":2,\"adId\":6,\"action\":6}");

        // 1500 ms passes the end of the 1000 ms video, so complete, its tracker and the action 1
        // event follow.
        idleFor(1500);
        awaitCall("complete");
        awaitHit("/track/complete?ad=6");
        awaitHit("\"adId\":6,\"action\":1");
        find(root, "main_img_video_close").performClick();
        assertTrue(activity.isFinishing());
        assertTrue(calls.list.contains("close"));
        awaitHit("\"adId\":6,\"action\":5");
    }

    @Test
    public void twoLoadersOfOneVideoBothHearItIsCached() throws Exception {
        for (int i = 0; i < 2; i++) {
            FullVideoLoader loader = new FullVideoLoader(host, "full_video", FullVideoLoader.VERTICAL);
            loader.setFullVideoCallBack(calls);
            loader.loadAd();
        }
        // The sleeps let both worker requests reach the server; idle runs whatever was already
        // posted.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle(); // both requests go out
        while (server.count("POST /ad") < 2) Thread.sleep(20);
        Thread.sleep(500); // both replies wait on the main looper, the second reaches the running download
        // Each loader gets its own videoCache callback although both use one video.
        await("both cached", () -> Collections.frequency(calls.list, "videoCache") == 2);
    }

    @Test
    public void onlinePlayIsReadyAtOnceAndStreamsTheUrl() throws Exception {
        String videoUrl = url("/files/video.mp4?ad=6");
        // the stream takes 2 s to prepare and plays for 10 s
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(videoUrl), new ShadowMediaPlayer.MediaInfo(10000, 2000));
        FullVideoLoader loader = new FullVideoLoader(host, "full_video", FullVideoLoader.HORIZONTAL);
        loader.setFullVideoCallBack(calls);
        loader.setPlayOnline(true);
        loader.loadAd();
        awaitCall("videoCache");
        // No file hit: nothing was downloaded for online play.
        assertEquals(0, server.count("/files/video.mp4"));
        loader.showAd();
        Activity activity = Robolectric.buildActivity(FullVideoActivity.class, nextActivity()).setup().get();
        // Looper time moves only through idle and idleFor, so the gap stays under 2000 ms only if
        // the surface call does not wait out the 2000 ms preparation.
        long before = SystemClock.uptimeMillis();
        showSurface(activity.getWindow().getDecorView());
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the main thread waited for the stream", SystemClock.uptimeMillis() - before < 2000);
        // Advancing 2000 ms completes the preparation, after which start fires.
        idleFor(2000);
        awaitCall("start");

        // a tick that skips the quartile's second still reports it
        idleFor(6000);
        awaitHit("/track/firstQuartile?ad=6");
        awaitHit("/track/midpoint?ad=6");
    }

    @Test
    public void rewardComesAtTheEndAfterTheQuartiles() throws Exception {
        addVideo(url("/files/video.mp4?ad=7"), 4000);
        RewardVideoLoader loader = new RewardVideoLoader(host, "reward_video", RewardVideoLoader.HORIZONTAL);
        loader.setRewardVideoCallBack(calls);
        loader.loadAd();
        awaitCall("videoCache");
        loader.showAd();
        Activity activity = show(RewardVideoActivity.class);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        // With a 4000 ms video, each 1000 ms step reaches the next quarter at 1000, 2000 and 3000
        // ms.
        for (String quartile : new String[]{"firstQuartile", "midpoint", "thirdQuartile"}) {
            idleFor(1000);
            awaitHit("/track/" + quartile + "?ad=7");
        }
        // At 3000 of 4000 ms no reward has come yet.
        assertFalse(calls.list.contains("reward"));
        // 1500 ms more passes the end; the reward comes only after complete.
        idleFor(1500);
        awaitCall("reward");
        assertTrue(calls.list.indexOf("complete") < calls.list.indexOf("reward"));
        find(activity.getWindow().getDecorView(), "main_img_video_close").performClick();
        awaitHit("\"posId\":\"reward_video\",\"adType\":2,\"adId\":7,\"action\":5");
    }

    @Test
    public void failedRewardLoadsLetTheLoaderLoadAgain() throws Exception {
        RewardVideoLoader loader = new RewardVideoLoader(host, "empty", RewardVideoLoader.VERTICAL);
        loader.setRewardVideoCallBack(calls);
        loader.loadAd();
        awaitCall("fail Failed to load the ad");
        // The failure event for a reward ad carries adType 3, against 2 for the full video.
        awaitHit("\"adType\":3,\"adId\":0,\"action\":4");

        // codeId is public, so the same loader can be pointed at another posId; reward_broken's
        // reply fails to parse and ends in the same message.
        loader.codeId = "reward_broken";
        loader.loadAd();
        await("parse error", () -> calls.list.lastIndexOf("fail Failed to load the ad") > 0);
        // The third request shows the loader still loads after a parse failure.
        loader.loadAd();
        await("third request", () -> server.count("POST /ad") == 3);
    }
}
