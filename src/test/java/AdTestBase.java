/*
 * Base for the Robolectric tests. Before each test it starts the shared ad server once, clears its
 * recorded hits, points AdConfig at it and creates a host activity. Helpers then supply what a
 * device would: a Wi-Fi network, media info for a cached video file, a ready surface for the video
 * TextureView, and running of started service intents. Tests drive the main looper through await
 * and idleFor, and record SDK callbacks by name in calls to check their order.
 */
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;

import com.bh.sdk.AdConfig;
import com.bh.sdk.callBack.DrawNativeCallBack;
import com.bh.sdk.callBack.NativeAdCallBack;
import com.bh.sdk.callBack.RewardVideoAdCallBack;
import com.bh.sdk.device.ResourceUtil;
import com.bh.sdk.device.VideoCache;
import com.bh.sdk.service.MainService;
import com.bh.sdk.view.DrawNativeView;
import com.bh.sdk.view.NativeTextureView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

/** Starts the stand-in ad server and plays the device's part: network, decoder, surface, services. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdTestBase {
    /**
     * Static, so one server serves every test in the JVM; its hits are cleared per test instead.
     */
    static AdServer server;
    Application app;
    ActivityController<Activity> hostController;
    Activity host;
    /**
     * New for each test, since JUnit makes a fresh instance per test method.
     */
    final Calls calls = new Calls();

    @Before
    public void startServer() throws Exception {
        if (server == null) server = AdServer.start();
        // Without this, hits from earlier tests would satisfy awaitHit at once.
        server.hits.clear();
        AdConfig.serverUrl = server.url();
        app = RuntimeEnvironment.getApplication();
        hostController = Robolectric.buildActivity(Activity.class).setup();
        host = hostController.get();
    }

    void setWifi() {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network reports type Wi-Fi and connected; tests that need video playback on
        // Wi-Fi call this before loading.
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Idles the main looper until the condition holds; fails after 10 s. */
    void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Each round idles the main looper so posted work runs, checks the condition, then sleeps
        // 20 ms of real time to let worker threads progress. It fails once 10 000 ms of wall time
        // pass with the condition still false.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The condition is checked before the deadline, so a condition that holds at the
            // deadline still passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    void awaitHit(String part) throws InterruptedException {
        await(part, () -> server.count(part) > 0);
    }

    void awaitCall(String call) throws InterruptedException {
        await(call, () -> calls.list.contains(call));
    }

    /**
     * Moves the looper clock forward by millis and runs the delayed messages due in that span;
     * unlike await, no real time passes.
     */
    void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The ad filed under posId in the stand-in's ads file. */
    JSONObject ad(String posId) throws Exception {
        // Reads stubs/ads.json relative to the working directory and replaces every {server}
        // placeholder with the live server URL before parsing, so URLs in the ad match the hits
        // the server records. Throws JSONException if posId is missing or its array is empty.
        String text = new String(Files.readAllBytes(Paths.get("stubs", "ads.json")), StandardCharsets.UTF_8);
        return new JSONObject(text.replace("{server}", server.url())).getJSONArray(posId).getJSONObject(0);
    }

    String url(String path) {
        return server.url() + path;
    }

    /** The decoder's part: the cached file of this video URL plays for the given time. */
    void addVideo(String videoUrl, int millis) {
        // Registers the cache file path, not the URL, so playback works only from the cached copy;
        // MediaInfo(millis, 0) gives that duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(VideoCache.getCachePath(app, videoUrl)),
                new ShadowMediaPlayer.MediaInfo(millis, 0));
    }

    /** The screen's part: the TextureView gets its surface. */
    void showSurface(View root) {
        TextureView view = find(root, "main_textureview_video");
        // Called directly because Robolectric never makes a surface for the TextureView by itself.
        view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 320, 180);
    }

    /** Runs the service intents that were started, as Android would. */
    void runServices() {
        Intent intent;
        // Drains the queue of started services, giving each intent a new service through create
        // and startCommand; intents queued while the loop runs are handled too.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Robolectric.buildService(MainService.class, intent).create().startCommand(0, 1);
        }
    }

    Intent nextActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    <T extends View> T find(View root, String name) {
        return (T) root.findViewById(ResourceUtil.getViewId(app, name));
    }

    /** Records each callback by name. */
    static class Calls implements NativeAdCallBack, DrawNativeCallBack, RewardVideoAdCallBack {
        /**
         * Callback names in arrival order; failures are stored as "fail " followed by the message.
         */
        final List<String> list = new ArrayList<>();
        /**
         * The view from the latest onAdCached of either kind; each later load overwrites it.
         */
        View view;

        public void onAdCached(NativeTextureView view) {
            this.view = view;
            list.add("cached");
        }

        public void onAdCached(DrawNativeView view) {
            this.view = view;
            list.add("cached");
        }

        public void onAdFail(String msg) {
            list.add("fail " + msg);
        }

        public void onAdClick() {
            list.add("click");
        }

        public void onAdVideoStartPlay() {
            list.add("start");
        }

        public void onAdVideoComplete() {
            list.add("complete");
        }

        public void onAdVideoPaused() {
            list.add("paused");
        }

        public void onVideoCache() {
            list.add("videoCache");
        }

        public void onAdClose() {
            list.add("close");
        }

        public void onReward() {
            list.add("reward");
        }
    }
}
