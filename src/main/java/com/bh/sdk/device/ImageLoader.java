/*
 * The download runs as a RequestExecutor task with 5000 ms connect and read timeouts, and the
 * bitmap reaches the callback through a main-looper handler.
 */
package com.bh.sdk.device;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.bh.sdk.net.RequestExecutor;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

//后台下载图片，主线程回调，失败时为 null
public final class ImageLoader {
    public interface BitmapCallback {
        void onLoaded(Bitmap bitmap);
    }

    public void load(Context context, int adId, final String url, final BitmapCallback callback) {
        // Bound to the main looper rather than the calling thread, so load may be called from any
        // thread.
        final Handler handler = new Handler(Looper.getMainLooper());
        RequestExecutor.enqueue(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(5000);
                    connection.setReadTimeout(5000);
                    InputStream is = connection.getInputStream();
                    // decodeStream also gives null for data that is not a decodable image, besides
                    // the catch leaving it null on errors.
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    connection.disconnect();
                } catch (Exception e) {
                    LogUtil.error(e);
                }
                // Copied into a final local so the posted Runnable can use it.
                final Bitmap result = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onLoaded(result);
                    }
                });
            }
        });
    }
}
