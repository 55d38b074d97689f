package com.bh.sdk;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.bh.sdk.activity.AppDetailActivity;
import com.bh.sdk.device.ResourceUtil;
import com.bh.sdk.model.AdInfo;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppDetailActivityTest {
    @Test
    public void showsNameFromAdJson() throws Exception {
        JSONObject ad = new JSONObject("{\"adID\":8,\"name\":\"Sample app\",\"summary\":\"s\",\"imgUrl\":\"\",\"logoUrl\":\"\",\"package\":\"p\"}");
        AdConfig.adInfoById.put(8, new AdInfo(ad, "detail_app", 4, 1));
        Intent intent = new Intent().putExtra("adID", 8).putExtra("apkUrl", "http://127.0.0.1:1/app.apk");
        AppDetailActivity activity = Robolectric.buildActivity(AppDetailActivity.class, intent).setup().get();
        TextView name = activity.findViewById(ResourceUtil.getViewId(activity, "main_txt_detail_name"));
        assertEquals("Sample app", name.getText().toString());
    }
}
