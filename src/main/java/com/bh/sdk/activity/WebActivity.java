/*
 * Shows an ad's landing page in a WebView, loading the "url" extra and looking up the ad's source
 * and category in AdConfig.adInfoById by the "adID" extra. Closing finishes the activity and
 * reports action 5.
 */
package com.bh.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.bh.sdk.AdConfig;
import com.bh.sdk.MainSDK;
import com.bh.sdk.device.ResourceUtil;
import com.bh.sdk.model.AdInfo;

//广告落地页
public class WebActivity extends Activity {
    int adId;
    String adSource;
    int adCategory;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceUtil.getLayoutId(this, "main_activity_web"));
        adId = getIntent().getIntExtra("adID", 0);
        AdInfo adInfo = AdConfig.adInfoById.get(adId);
        // Copied into fields so closeAndReport does not need the map entry, which onDestroy
        // removes.
        adSource = adInfo.adSource;
        adCategory = adInfo.adCategory;

        webView = findViewById(ResourceUtil.getViewId(this, "main_webview"));
        // A plain WebViewClient keeps followed links inside this WebView instead of handing them
        // to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra("url"));

        findViewById(ResourceUtil.getViewId(this, "main_img_web_close")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeAndReport();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (isFinishing()) AdConfig.adInfoById.remove(adId);//旋转等重建时 onCreate 还要读取
    }

    public void closeAndReport() {
        // finish() only schedules destruction, so the report below still runs.
        finish();
        MainSDK.getInstance().reportEvent(adSource, adCategory, adId, 5);
    }
}
