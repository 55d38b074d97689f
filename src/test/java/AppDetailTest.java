/*
 * Tests the app detail screen of a download ad. The first test follows download progress, install
 * and open, checking each tracking hit and the closing event. Others cover a failed download
 * retried by a click, an ad without a summary that survives recreation and sees a package-added
 * broadcast, and a denied storage permission. Each test registers the ad under id 8 in
 * AdConfig.adInfoById before building the activity from an intent carrying that adID and an
 * apkUrl.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.bh.sdk.AdConfig;
import com.bh.sdk.activity.AppDetailActivity;
import com.bh.sdk.model.AdInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AppDetailTest extends AdTestBase {

    ActivityController<AppDetailActivity> open(String apkUrl, int comingType) throws Exception {
        // The ad is stored under the same id 8 that the intent carries, before setup runs.
        AdConfig.adInfoById.put(8, new AdInfo(ad("detail_app"), "detail_app", 4, 1));
        Intent intent = new Intent().putExtra("adID", 8).putExtra("apkUrl", apkUrl).putExtra("comingType", comingType);
        return Robolectric.buildActivity(AppDetailActivity.class, intent).setup();
    }

    /**
     * Reads the download button's label, which moves through the states under test: a percent
     * value, Download now, Install now and Open now.
     */
    String button(AppDetailActivity activity) {
        return ((TextView) find(activity.getWindow().getDecorView(), "main_btn_detail_download")).getText().toString();
    }

    @Test
    public void downloadShowsProgressThenInstallsAndOpens() throws Exception {
        // Without this grant, setup asks for the permission instead, as the last test shows.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String apkUrl = url("/files/app.apk?ad=8");
        ActivityController<AppDetailActivity> controller = open(apkUrl, 2);
        AppDetailActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        assertEquals("Sample app", ((TextView) find(root, "main_txt_detail_name")).getText().toString());
        assertEquals("Download started", ShadowToast.getTextOfLatestToast());
        awaitHit("/track/detailShow?ad=8");
        awaitHit("/track/downloadStart?ad=8");

        AdConfig.getAdCache(apkUrl);
        // The progress broadcast is sent by hand, so the label reaches 40% before any real
        // download runs.
        app.sendBroadcast(new Intent(AdConfig.downloadAction).putExtra("fileUrl", apkUrl).putExtra("progress", 40));
        await("40%", () -> button(activity).equals("40%"));
        // Only now does the service run, download the APK and start the install intent checked
        // below.
        runServices();
        await("install", () -> button(activity).equals("Install now"));
        awaitHit("/track/downloadComplete?ad=8");
        Intent install = nextActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent points at a content URI of the SDK's file provider and carries the
        // APK MIME type.
        assertEquals("com.bh.sdk.fileprovider", install.getData().getAuthority());

        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.example.detailapp";
        // Installing the package and cycling pause and resume makes the label change to Open now.
        shadowOf(app.getPackageManager()).installPackage(installed);
        controller.pause().resume();
        assertEquals("Open now", button(activity));
        find(root, "main_layout_detail").performClick();
        awaitHit("/track/open?ad=8");

        find(root, "main_img_detail_close").performClick();
        assertTrue(activity.isFinishing());
        // The close is reported as an event whose JSON body has action 5; every close in these
        // tests uses that action.
        awaitHit("{\"posId\":\"detail_app\",\"adType\":4,\"adId\":8,\"action\":5}");
    }

    @Test
    public void failedDownloadCanBeTriedAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String apkUrl = url("/files/missing.apk");
        AppDetailActivity activity = open(apkUrl, 1).get();
        runServices();
        // The failure shows up as a broadcast that carries the downLoadFail extra.
        await("fail", () -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> i.hasExtra("downLoadFail")));
        assertEquals("Download now", button(activity));
        // A failed download leaves no cache entry behind, so the next click starts over.
        assertFalse(AdConfig.hasAdCache(apkUrl));

        find(activity.getWindow().getDecorView(), "main_layout_detail").performClick();
        runServices();
        // The click after the failure downloads again, so the server counts two GETs of the file.
        await("second try", () -> server.count("GET /files/missing.apk") == 2);
        find(activity.getWindow().getDecorView(), "main_img_detail_close").performClick();
        // The short wait gives any event request time to arrive; none does, so closing after this
        // failure reports no event.
        Thread.sleep(300);
        assertEquals(0, server.count("/event"));
    }

    @Test
    public void adWithoutASummaryStillDownloadsSurvivesRecreationAndSeesTheInstall() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        JSONObject ad = ad("detail_app");
        // Removing summary checks that the screen still builds and downloads without that field.
        ad.remove("summary");
        AdConfig.adInfoById.put(8, new AdInfo(ad, "detail_app", 4, 1));
        Intent intent = new Intent().putExtra("adID", 8).putExtra("apkUrl", url("/files/app.apk?ad=8"));
        ActivityController<AppDetailActivity> controller = Robolectric.buildActivity(AppDetailActivity.class, intent).setup();
        // Setup started the download service even though the intent has no comingType extra.
        assertNotNull(shadowOf(app).getNextStartedService());
        // The broadcast comes after recreate, so the install-complete hit shows the recreated
        // activity still reacts to package installs.
        controller.recreate();
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.detailapp")));
        awaitHit("/track/installComplete?ad=8");
    }

    @Test
    public void deniedStorageShowsAMessage() throws Exception {
        AppDetailActivity activity = open(url("/files/app.apk"), 2).get();
        // The storage permission is the second entry of the requested array.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        // Empty result arrays count as a denial: a toast appears and no service is started.
        activity.onRequestPermissionsResult(100, new String[0], new int[0]);
        assertEquals("Storage permission denied, cannot download", ShadowToast.getTextOfLatestToast());
        assertEquals(null, shadowOf(app).getNextStartedService());
    }
}
