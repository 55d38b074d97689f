/*
 * Static entry points that queue HTTP tasks on a shared pool of 30 threads. post sends JSON with
 * an optional callback, and get sends a GET with no body and ignores the result.
 */
package com.bh.sdk.net;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class RequestExecutor {

    static ExecutorService pool = Executors.newFixedThreadPool(30);
    static ExecutorService singleThreadPool = Executors.newFixedThreadPool(1);

    public static void enqueue(Runnable runnable) {
        // Only the task's run method executes, on a pool thread; the Thread is never started
        // itself.
        pool.execute(runnable);
    }

    public static void post(String url, JSONObject params, final HttpRequestTask.ResultCallback callback) {
        enqueue(new HttpRequestTask(url, params, new HttpRequestTask.ResultCallback() {
            @Override
            public void onResult(String result) {
                // The wrapper lets callers pass a null callback; the task's own callback is never
                // null.
                if (callback != null) callback.onResult(result);
            }
        }));
    }

    public static void get(String url) {
        HttpRequestTask task = new HttpRequestTask(url);
        task.method = "GET";
        enqueue(task);
    }

}
