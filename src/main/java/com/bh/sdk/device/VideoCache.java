/*
 * Coalesces downloads of one URL: the first download call queues fetch on RequestExecutor, and
 * later calls during that download only add their callback to the waiting list. fetch writes to a
 * .tmp file and renames it to the final path, so a file at that path is a finished download. It
 * broadcasts progress from 0 to 99 as it goes, then 100 on success, or downLoadFail after dropping
 * this instance from AdConfig. Afterwards the waiting callbacks run on the main thread with the
 * path.
 */
package com.bh.sdk.device;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.bh.sdk.AdConfig;
import com.bh.sdk.net.RequestExecutor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads one URL (a video or an APK) to a local file, broadcasting the progress under
 * AdConfig.downloadAction; one instance per URL from AdConfig.getAdCache.
 */
public final class VideoCache {
    public interface CacheCallback {
        void onCached(String path);
    }

    private final String url;
    private CacheCallback callback;
    private final List<CacheCallback> waiting = new ArrayList<>();//下载中调用 download 的回调，下载结束时都通知
    /**
     * Guarded by this instance's lock, as is waiting; fetch resets it when it ends.
     */
    private boolean downloading = false;

    public VideoCache(String url) {
        this.url = url;
    }

    //文件名由 URL 生成，存在外部 files 目录，没有时存在 files 目录
    public static String getCachePath(Context context, String url) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null) dir = context.getFilesDir();
        String name = url;
        try {
            // Hex of the MD5 digest. BigInteger drops leading zeros, so a name can be shorter than
            // 32 characters, and if hashing fails the raw URL becomes the file name.
            name = new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))).toString(16);
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return new File(dir, name).getPath();
    }

    public void setCacheCallback(CacheCallback callback) {
        this.callback = callback;
    }

    public synchronized void download(Context context, int adId) {
        final Context appContext = context.getApplicationContext();
        final String path = getCachePath(appContext, url);
        // An existing file means a finished download, so the callback runs at once on the calling
        // thread and is not queued.
        if (new File(path).exists()) {
            if (callback != null) callback.onCached(path);
            return;
        }
        // Only the callback set at this moment is queued, and only once even if download is called
        // again.
        if (callback != null && !waiting.contains(callback)) waiting.add(callback);
        // A fetch is already running and will notify the callback just queued.
        if (downloading) return;
        downloading = true;
        RequestExecutor.enqueue(new Runnable() {
            @Override
            public void run() {
                fetch(appContext, path);
            }
        });
    }

    private void fetch(Context context, final String path) {
        File temp = new File(path + ".tmp");
        boolean done = false;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            long total = connection.getContentLength();
            InputStream is = connection.getInputStream();
            OutputStream os = new FileOutputStream(temp);
            byte[] buffer = new byte[8192];
            long loaded = 0;
            int length, lastProgress = -1;
            while ((length = is.read(buffer)) != -1) {
                os.write(buffer, 0, length);
                loaded += length;
                // An unknown length (-1) reports 0. For example, 20000 bytes read in full
                // 8192-byte chunks gives 40, 81, then 100; the 100 is skipped here and sent after
                // the rename.
                int progress = total > 0 ? (int) (loaded * 100 / total) : 0;
                if (progress != lastProgress && progress < 100) {
                    broadcast(context, "progress", progress);
                    lastProgress = progress;
                }
            }
            os.close();
            is.close();
            connection.disconnect();
            // done is true only if the rename succeeds, so the final path never holds a partial
            // file.
            done = temp.renameTo(new File(path));
        } catch (Exception e) {
            LogUtil.error(e);
        }
        final List<CacheCallback> callbacks;
        // Snapshot and clear under the lock, so a download call made after this point starts a
        // fresh fetch instead of waiting on this one.
        synchronized (this) {
            downloading = false;
            callbacks = new ArrayList<>(waiting);
            waiting.clear();
        }
        if (done) {
            broadcast(context, "progress", 100);
        } else {
            temp.delete();
            // The next getAdCache call for this URL then builds a new instance.
            AdConfig.removeAdCache(url);//下载失败，可以重新下载
            broadcast(context, "downLoadFail", 1);
        }
        // Callbacks get the path after both success and failure, and run only after the broadcasts
        // have been sent.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (CacheCallback cb : callbacks) cb.onCached(path);
            }
        });
    }

    private void broadcast(Context context, String key, int value) {
        Intent intent = new Intent(AdConfig.downloadAction);
        // Receivers tell downloads apart by the fileUrl extra.
        intent.putExtra("fileUrl", url);
        intent.putExtra(key, value);
        context.sendBroadcast(intent);
    }
}
