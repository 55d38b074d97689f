/*
 * Drives ExampleActivity end to end under Robolectric and plays the device's part: a connected
 * WIFI network, 4000 ms media info for the two cached video files, surfaces for texture views, and
 * the launch of RewardVideoActivity. The main loop idles the main looper, hands out surfaces and
 * builds any requested reward activity. It stops once ExampleActivity.events holds "reward
 * onReward" or 20 seconds of real time pass. It then checks the server for ad 7's completion,
 * tears everything down and asserts that each expected callback was logged.
 */
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.TextureView;

import com.bh.example.ExampleActivity;
import com.bh.sdk.activity.RewardVideoActivity;
import com.bh.sdk.device.ResourceUtil;
import com.bh.sdk.device.VideoCache;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

// Runs ExampleActivity against the stand-in ad server, playing the device's part: WIFI, media info,
// surfaces, started activities, time. In the default package because AdServer is.
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    /**
     * Views already handed a surface, so giveSurface fires each view's listener once across loop
     * iterations.
     */
    final List<TextureView> surfaced = new ArrayList<>();

    @Test
    public void run() throws Exception {
        AdServer server = AdServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // DeviceUtils.getNetworkType reads this active network; a connected TYPE_WIFI entry makes
        // it return "WIFI".
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));
        for (String ad : new String[] {"1", "7"}) {  // videoUrl of native_video and reward_video in ads.json
            // Keyed by the same cache path FullVideoActivity checks, so playing the cached file
            // finds this entry; MediaInfo(4000, 0) is a 4000 ms video that prepares with no delay.
            String path = VideoCache.getCachePath(app, server.url() + "/files/video.mp4?ad=" + ad);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(4000, 0));
        }

        ActivityController<ExampleActivity> example = Robolectric.buildActivity(ExampleActivity.class,
                new Intent().putExtra("server", server.url())).setup();
        int videoId = ResourceUtil.getViewId(app, "main_textureview_video");
        // The deadline is wall-clock time (20000 ms), while the looper clock is moved separately
        // by idleFor.
        long end = System.currentTimeMillis() + 20000;
        while (!ExampleActivity.events.contains("reward onReward") && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Looked up on every pass because the view exists only once the native ad's view has
            // been added to the layout, and is null until then.
            giveSurface(example.get().findViewById(videoId));
            // Robolectric records started activities instead of launching them, so each one is
            // taken from the queue here and only RewardVideoActivity is built.
            Intent started = shadowOf(app).getNextStartedActivity();
            if (started != null && started.getComponent().getClassName().equals(RewardVideoActivity.class.getName())) {
                example.pause();  // covered by the reward video, as on a device
                // setup() takes the reward activity through create, start and resume, so its video
                // view exists and can be given a surface.
                giveSurface(Robolectric.buildActivity(RewardVideoActivity.class, started).setup().get().findViewById(videoId));
                // The host is stopped after the reward activity is up, the order a device uses
                // when one activity covers another.
                example.stop();
            }
            // The real sleep lets background download and request threads move on; idleFor then
            // advances the main looper clock by the same 50 ms so delayed posts run.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Ad 7 is reward_video's ad; the second fragment matches a reportEvent body with action 1,
        // which MainSDK documents as video complete.
        server.waitFor("/track/complete?ad=7", 2000);
        server.waitFor("\"adId\":7,\"action\":1", 2000);
        example.destroy();
        server.stop();
        // Listed in the order the flow runs: the native ad caches and plays, which loads the
        // reward video, which caches, plays, completes and rewards.
        for (String e : new String[] {"native onAdCached", "native onAdVideoStartPlay", "reward onVideoCache",
                "reward onAdVideoStartPlay", "reward onAdVideoComplete", "reward onReward"}) {
            assertTrue("missing " + e, ExampleActivity.events.contains(e));
        }
    }

    // A TextureView never gets a surface under Robolectric: hand each new one a surface, once.
    void giveSurface(TextureView view) {
        // A null listener means the player has not bound this view yet; the view is not recorded,
        // so a later pass tries again.
        if (view == null || surfaced.contains(view) || view.getSurfaceTextureListener() == null) return;
        surfaced.add(view);
        // 1280 and 720 are passed to the listener as the surface's width and height.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
    }
}
