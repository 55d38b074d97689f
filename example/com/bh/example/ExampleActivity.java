/*
 * Host activity that logs every SDK callback into a static list the test inspects and shows the
 * native ad's view when it is cached. The first start of the native video triggers loading of the
 * reward video. The server URL arrives as the "server" extra and must be stored in
 * AdConfig.serverUrl before either loader sends a request.
 */
package com.bh.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.bh.sdk.AdConfig;
import com.bh.sdk.callBack.NativeAdCallBack;
import com.bh.sdk.callBack.RewardVideoAdCallBack;
import com.bh.sdk.view.NativeLoader;
import com.bh.sdk.view.NativeTextureView;
import com.bh.sdk.view.RewardVideoLoader;

import java.util.ArrayList;
import java.util.List;

// A host app: a native ad; once its video plays, a reward video, shown when cached.
public class ExampleActivity extends Activity {
    /**
     * Static so the test can read it without holding the activity instance.
     */
    public static final List<String> events = new ArrayList<>();
    NativeLoader nativeLoader;
    RewardVideoLoader reward;

    static void log(String event) {
        events.add(event);
        System.out.println("[example] " + event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before the loaders below are created, because AdManager builds its request URLs from
        // this field.
        AdConfig.serverUrl = getIntent().getStringExtra("server");
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        setContentView(layout);

        // The last argument is the screen width in pixels.
        nativeLoader = new NativeLoader(this, "native_video", getResources().getDisplayMetrics().widthPixels);
        nativeLoader.setNativeAdCallBack(new NativeAdCallBack() {
            public void onAdCached(NativeTextureView view) {
                log("native onAdCached");
                layout.addView(view);
            }
            public void onAdFail(String msg) { log("native onAdFail " + msg); }
            public void onAdVideoStartPlay() {
                log("native onAdVideoStartPlay");
                // The null check keeps repeated start callbacks from creating a second reward
                // loader.
                if (reward == null) loadReward();
            }
            public void onAdVideoComplete() { log("native onAdVideoComplete"); }
            public void onAdVideoPaused() { log("native onAdVideoPaused"); }
        });
        nativeLoader.loadAd();
    }

    void loadReward() {
        reward = new RewardVideoLoader(this, "reward_video", RewardVideoLoader.VERTICAL);
        reward.setRewardVideoCallBack(new RewardVideoAdCallBack() {
            public void onVideoCache() {
                log("reward onVideoCache");
                // Shown as soon as caching finishes, with no user action in between.
                reward.showAd();
            }
            public void onAdFail(String msg) { log("reward onAdFail " + msg); }
            public void onAdVideoStartPlay() { log("reward onAdVideoStartPlay"); }
            public void onAdVideoComplete() { log("reward onAdVideoComplete"); }
            public void onAdClose() { log("reward onAdClose"); }
            public void onReward() { log("reward onReward"); }
        });
        reward.loadAd();
    }

    @Override
    protected void onDestroy() {
        // Releases the native loader when the host activity goes away.
        nativeLoader.destroy();
        super.onDestroy();
    }
}
