/*
 * Tests draw-style native ads loaded through DrawNativeLoader. It checks video start, pause and
 * resume on tap, and looping with their tracking hits. It also checks the click panel hiding after
 * a delay, and that the view stops following the host's lifecycle once removed from the screen.
 * The last test checks the click target chosen by ad type: web page, app detail, or deep link once
 * its app is installed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;

import com.bh.sdk.activity.AppDetailActivity;
import com.bh.sdk.activity.WebActivity;
import com.bh.sdk.view.DrawNativeLoader;
import com.bh.sdk.view.DrawNativeView;

import java.util.Collections;

import org.junit.Test;

public class DrawNativeTest extends AdTestBase {

    DrawNativeView load(String posId) throws Exception {
        // Only callbacks after this index count, since one test loads several ads into the same
        // calls list.
        int before = calls.list.size();
        DrawNativeLoader loader = new DrawNativeLoader(host, posId);
        loader.setDrawNativeCallBack(calls);
        loader.loadAd();
        await(posId, () -> calls.list.subList(before, calls.list.size()).contains("cached"));
        // calls.view is the view handed over by the latest onAdCached.
        return (DrawNativeView) calls.view;
    }

    @Test
    public void videoPlaysLoopsPausesOnTapAndMovesItsPanels() throws Exception {
        addVideo(url("/files/video.mp4?ad=3"), 1000);
        DrawNativeView view = load("draw_web");
        showSurface(view);
        awaitCall("start");
        awaitHit("/track/start?ad=3");

        View video = find(view, "main_textureview_video");
        video.performClick();
        awaitHit("/track/pause?ad=3");
        video.performClick();
        awaitHit("/track/resume?ad=3");
        // 1500 ms of looper time passes the end of the 1000 ms video, so complete fires and
        // playback restarts, seen as a start after the complete.
        idleFor(1500);
        awaitCall("complete");
        await("loop", () -> calls.list.lastIndexOf("start") > calls.list.indexOf("complete"));

        View click = find(view, "main_layout_click");
        assertEquals(View.VISIBLE, click.getVisibility());
        // The click panel is visible before this and gone after another 10 100 ms of looper time.
        idleFor(10100);
        assertEquals(View.GONE, click.getVisibility());
    }

    @Test
    public void aViewTakenOffTheScreenNoLongerFollowsTheHostActivity() throws Exception {
        DrawNativeView view = load("draw_web");
        host.setContentView(view);
        ((ViewGroup) view.getParent()).removeView(view);
        int paused = Collections.frequency(calls.list, "paused");
        hostController.pause();
        assertEquals(paused, Collections.frequency(calls.list, "paused"));
    }

    @Test
    public void clickOpensPageDetailOrDeepLinkByType() throws Exception {
        // draw_web opens WebActivity with the ad's page URL and reports a click event with action
        // 2.
        find(load("draw_web"), "main_layout_click").performClick();
        Intent intent = nextActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url("/files/page.html?ad=3"), intent.getStringExtra("url"));
        assertTrue(calls.list.contains("click"));
        awaitHit("\"adId\":3,\"action\":2");

        // draw_app is clicked through main_layout_detail and opens the detail screen with the APK
        // URL.
        find(load("draw_app"), "main_layout_detail").performClick();
        intent = nextActivity();
        assertEquals(AppDetailActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(url("/files/app.apk"), intent.getStringExtra("apkUrl"));

        DrawNativeView deepLink = load("draw_deeplink");
        find(deepLink, "main_layout_click").performClick();
        // Before its app is installed, the deep-link ad falls back to its web page; after install,
        // the same click sends ACTION_VIEW with the deep link.
        assertEquals(url("/files/page.html"), nextActivity().getStringExtra("url"));
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.deeplink";
        shadowOf(app.getPackageManager()).installPackage(installed);
        find(deepLink, "main_layout_click").performClick();
        intent = nextActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("bhdemo://open?ad=5", intent.getDataString());
    }
}
