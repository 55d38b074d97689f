/*
 * Shows a detail screen for one app-install ad and drives its download, install and open steps,
 * sending tracking URLs at each stage. onCreate reads the ad from AdConfig.adInfoById using the
 * "adID" extra and fills the views. It then either installs an APK already in the cache or starts
 * a download, asking for storage permission first on Android M and later. Download progress
 * arrives through installReceiver into progressHandler, while packageReceiver watches for the
 * advertised package being installed. Tapping the layout opens, installs or downloads depending on
 * the current state.
 */
package com.bh.sdk.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bh.sdk.AdConfig;
import com.bh.sdk.MainSDK;
import com.bh.sdk.model.AdData;
import com.bh.sdk.model.AdInfo;
import com.bh.sdk.device.AlarmScheduler;
import com.bh.sdk.device.ApkInstaller;
import com.bh.sdk.device.ImageLoader;
import com.bh.sdk.device.LogUtil;
import com.bh.sdk.device.ResourceUtil;
import com.bh.sdk.device.VideoCache;
import com.bh.sdk.net.TrackingReporter;
import com.bh.sdk.receiver.AppReceiver;
import com.bh.sdk.service.MainService;

import java.io.File;

import org.json.JSONObject;

public class AppDetailActivity extends Activity {
    /**
     * Click target for the whole screen; its listener chooses open, install or download, in that
     * order of preference.
     */
    RelativeLayout detailLayout;//详情布局，点击打开、安装或下载APP
    ImageView bgImage;//背景图
    ImageView logoImage;//Logo
    TextView nameText;//app名称
    TextView summaryText;//app描述
    ImageView closeButton;//关闭按钮

    /**
     * Its label follows the state: download, a percentage, install, or open.
     */
    TextView downloadButton;//下载按钮

    /**
     * Key into AdConfig.adInfoById; it is 0 when the extra is missing.
     */
    protected int adId;//广告id
    protected JSONObject adJson;
    /**
     * Holds the tracking URL arrays parsed from adJson, one array per event.
     */
    AdData trackUrls;
    String adSource;
    private int adCategory;
    /**
     * Also the key for the VideoCache path and for AdConfig.hasAdCache lookups.
     */
    String apkUrl;//apk地址
    /**
     * Compared against installed packages in onResume, in the click handler and in
     * packageReceiver.
     */
    String packageName;

    private int comingType;//为1时关闭不上报事件

    /**
     * Matched in onRequestPermissionsResult so that results of other requests are ignored.
     */
    final int permissionRequestCode = 100;

    AppReceiver installReceiver;
    BroadcastReceiver packageReceiver;

    /**
     * Bound to the looper of the thread that creates the activity, so the label changes run there;
     * msg.obj must hold the broadcast Intent.
     */
    Handler progressHandler = new Handler() {//用于更新界面
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Intent intent = (Intent) msg.obj;
            if (intent.hasExtra("fileUrl")) {
                String fileUrl = intent.getStringExtra("fileUrl");
                // Only messages for this activity's apkUrl are handled, so progress from other
                // downloads does not change this label.
                if (!fileUrl.equals(apkUrl)) return;

                if (intent.hasExtra("progress")) {//下载进度
                    // Progress is shown only while AdConfig still lists this URL as downloading.
                    if (!AdConfig.hasAdCache(fileUrl)) return;
                    int progress = intent.getIntExtra("progress", 0);
                    downloadButton.setText(progress + "%");
                    // At 100 the label switches to install, and download-complete and
                    // install-start are both reported, once for each message whose progress is
                    // 100.
                    if (progress == 100) {
                        downloadButton.setText(ResourceUtil.getString(AppDetailActivity.this, "main_install_now"));

                        TrackingReporter.sendAll(trackUrls.downloadCompleteUrls);
                        TrackingReporter.sendAll(trackUrls.installStartUrls);
                    }
                } else if (intent.hasExtra("downLoadFail")) {//下载失败
                    downloadButton.setText(ResourceUtil.getString(AppDetailActivity.this, "main_downLoad_now"));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "main_activity_app_detail"));
        Intent intent = getIntent();
        adId = intent.getIntExtra("adID", 0);
        apkUrl = intent.getStringExtra("apkUrl");

        comingType = intent.getIntExtra("comingType", 0);

        // The entry must already be in the map before launch; onDestroy keeps it when the activity
        // is only being recreated.
        AdInfo adInfo = AdConfig.adInfoById.get(adId);
        adJson = adInfo.adJson;
        trackUrls = new AdData(adJson);
        adSource = adInfo.adSource;
        adCategory = adInfo.adCategory;

        detailLayout = findViewById(ResourceUtil.getViewId(this, "main_layout_detail"));
        bgImage = findViewById(ResourceUtil.getViewId(this, "main_img_detail"));
        logoImage = findViewById(ResourceUtil.getViewId(this, "main_img_detail_logo"));
        nameText = findViewById(ResourceUtil.getViewId(this, "main_txt_detail_name"));
        summaryText = findViewById(ResourceUtil.getViewId(this, "main_txt_detail_summary"));
        closeButton = findViewById(ResourceUtil.getViewId(this, "main_img_detail_close"));
        downloadButton = findViewById(ResourceUtil.getViewId(this, "main_btn_detail_download"));

        // Any exception while filling views or starting the install or download is only logged;
        // the receivers and listeners below are registered anyway.
        try {
            //加载Logo
            new ImageLoader().load(this, adId, adJson.optString("logoUrl"), new ImageLoader.BitmapCallback() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    if (bitmap != null) {
                        logoImage.setImageBitmap(bitmap);
                        logoImage.setVisibility(View.VISIBLE);
                    } else {
                        logoImage.setVisibility(View.GONE);
                    }
                }
            });

            //加载name
            String name = adJson.optString("name");
            nameText.setText(name);
            if (!TextUtils.isEmpty(name)) {
                nameText.setVisibility(View.VISIBLE);
            } else {
                nameText.setVisibility(View.GONE);
            }

            //加载描述
            String summary = adJson.optString("summary");
            summaryText.setText(summary);
            if (!TextUtils.isEmpty(summary)) {
                summaryText.setVisibility(View.VISIBLE);
            } else {
                summaryText.setVisibility(View.GONE);
            }

            //加载背景图
            String imgUrl = adJson.optString("imgUrl");
            new ImageLoader().load(this, adId, imgUrl, new ImageLoader.BitmapCallback() {
                @Override
                public void onLoaded(Bitmap bitmap) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);
                    bgImage.setBackground(bitmapDrawable);
                }
            });

            packageName = adJson.optString("package");

            // The cache path is derived from apkUrl; if a file exists there, the APK is treated as
            // available.
            String savedFilePath = VideoCache.getCachePath(this, apkUrl);

            if ((new File(savedFilePath)).exists()) {//APP 存在
                // On this path the install starts as soon as the screen opens, and
                // installStartUrls are not sent here.
                downloadButton.setText(ResourceUtil.getString(this, "main_install_now"));

                //直接安装
                ApkInstaller.install(AppDetailActivity.this, savedFilePath);
            } else {//APP 不存在

                downloadButton.setText(ResourceUtil.getString(this, "main_downLoad_now"));

                // A true result means a download for this URL is under way, so only a toast is
                // shown and no second download starts.
                if (AdConfig.hasAdCache(apkUrl)) {//判断APP资源是否正在下载
                    Toast.makeText(this, ResourceUtil.getString(this, "main_has_start_downLoad"), Toast.LENGTH_LONG).show();
                } else {
                    //开始下载
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Only write permission is checked, but read and write are both requested;
                        // the flow continues in onRequestPermissionsResult.
                        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            String[] needPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            requestPermissions(needPermissions, permissionRequestCode);
                        } else {
                            startDownload();
                        }
                    } else {
                        startDownload();
                    }
                }
            }

            //上报详情页展示事件
            TrackingReporter.sendAll(trackUrls.detailShowUrls);

        } catch (Exception e) {
            LogUtil.error(e);
        }

        //注册接收器
        installReceiver = new AppReceiver(progressHandler);
        // Registered after the try so the receivers exist even if loading failed; onDestroy
        // unregisters both.
        IntentFilter intentFilter_install = new IntentFilter();
        // installReceiver listens for the SDK's download action and is built around
        // progressHandler.
        intentFilter_install.addAction(AdConfig.downloadAction);
        registerReceiver(installReceiver, intentFilter_install);

        //广播监听：包安装成功
        IntentFilter intentFilter_package = new IntentFilter();
        intentFilter_package.addAction(Intent.ACTION_PACKAGE_ADDED);
        // PACKAGE_ADDED intents carry a package: URI, so the filter needs this scheme for any
        // broadcast to match.
        intentFilter_package.addDataScheme("package");
        packageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // For a URI "package:com.example.app" the scheme-specific part is
                // "com.example.app".
                String packageName = intent.getData().getSchemeSpecificPart();
                LogUtil.debug("zhazha", "刚安装的APP包名：" + packageName);

                // A missing "package" key gives "" from optString, which matches no installed
                // package.
                if (AppDetailActivity.this.packageName.equals(packageName)) {
                    TrackingReporter.sendAll(trackUrls.installCompleteUrls);//应用安装成功，上报安装完成事件
                }
            }
        };
        registerReceiver(packageReceiver, intentFilter_package);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAndReport();
            }
        });

        detailLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The installed check comes first, so an app that is already present is launched
                // and openUrls are sent instead of installing again.
                if (AlarmScheduler.isInstalled(AppDetailActivity.this, packageName)) {
                    //打开APP
                    AlarmScheduler.launchApp(AppDetailActivity.this, packageName);

                    TrackingReporter.sendAll(trackUrls.openUrls);//APP 打开时 ,上报启动 APP
                    return;
                }

                String savedPath = VideoCache.getCachePath(AppDetailActivity.this, apkUrl);

                if ((new File(savedPath)).exists()) {//APP 存在
                    //直接安装
                    ApkInstaller.install(AppDetailActivity.this, savedPath);
                    // Unlike the install in onCreate, this path sends installStartUrls.
                    TrackingReporter.sendAll(trackUrls.installStartUrls);//上报开始安装事件
                } else {
                    //APP 不存在，判断是否正在下载
                    if (AdConfig.hasAdCache(apkUrl)) {//APP资源是否正在下载
                        Toast.makeText(AppDetailActivity.this, ResourceUtil.getString(AppDetailActivity.this, "main_has_start_downLoad"), Toast.LENGTH_LONG).show();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                String[] needPermissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                requestPermissions(needPermissions, permissionRequestCode);
                                // Returning here leaves the download to onRequestPermissionsResult
                                // once the user answers.
                                return;
                            }
                            startDownload();
                        } else {
                            startDownload();
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // onResume also runs when the user comes back from the installer or the launched app, so
        // the label changes to open once the package is present.
        super.onResume();
        //已安装则显示打开
        if (AlarmScheduler.isInstalled(this, packageName)) downloadButton.setText(ResourceUtil.getString(this, "main_open_now"));
    }

    /**
     * Finishes first, then reports event 5 through MainSDK unless comingType is 1.
     */
    public void closeAndReport() {
        finish();
        if (comingType == 1) return;
        MainSDK.getInstance().reportEvent(adSource, adCategory, adId, 5);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed and does nothing; the close button path goes through
        // closeAndReport.
        if (keyCode == KeyEvent.KEYCODE_BACK) return true;
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) AdConfig.adInfoById.remove(adId);//旋转等重建时 onCreate 还要读取
        // Pairs with the two registerReceiver calls in onCreate.
        unregisterReceiver(installReceiver);
        unregisterReceiver(packageReceiver);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != permissionRequestCode) return;
        // Results only arrive on M and later, because requestPermissions is only called there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Checks the permission again instead of reading grantResults; on denial a
            // storage-forbidden toast is shown and no download starts.
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, ResourceUtil.getString(this, "main_storage_forbid"), Toast.LENGTH_LONG).show();
            } else {
                startDownload();
            }
        }
    }

    /**
     * Sends download-start first, then hands adId and apkUrl to MainService; progress comes back
     * through the download broadcast.
     */
    void startDownload() {
        TrackingReporter.sendAll(trackUrls.downloadStartUrls);
        MainService.startApkDownload(this, adId, apkUrl);
        Toast.makeText(this, ResourceUtil.getString(this, "main_start_downLoad"), Toast.LENGTH_LONG).show();
    }

}
