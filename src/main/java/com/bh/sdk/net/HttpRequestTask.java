/*
 * Sends one HTTP request on its own thread and delivers the response body to a callback on the
 * main thread. The three-argument constructor sets the URL, the JSON body and the callback;
 * RequestExecutor switches method to GET for requests with no body. run opens the connection with
 * 5-second timeouts, writes the JSON text as a POST body, and reads the body only on status 200.
 * It always posts a result, which is an empty string for any other status or after an exception.
 */
package com.bh.sdk.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.bh.sdk.device.LogUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public final class HttpRequestTask extends Thread {

    public interface ResultCallback {
        public void onResult(String result);
    }

    String url = "";//URL地址
    /**
     * Only "POST" writes a body; any other method sends none.
     */
    String method = "POST";//请求方式

    public HttpRequestTask(String url) {
        this.url = url;
    }

    JSONObject params;//请求参数

    ResultCallback callback;
    /**
     * Bound to the main looper when the task is built, so onResult runs on the main thread
     * whichever thread runs the task.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {//结果在主线程回调，任何线程都可以发起请求

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (callback != null) {
                // run always sets a String, so on failure callers receive "".
                callback.onResult(msg.obj + "");//调用相应的回调函数
            }
        }

    };

    public HttpRequestTask(String url, JSONObject param, ResultCallback callback) {
        this.url = url;
        this.params = param;
        this.callback = callback;
    }

    /**
     * 执行请求，结果通过 Handler 回传
     */
    public void run() {
        super.run();

        String result = "";
        HttpURLConnection connection = null;

        try {
            LogUtil.info("zhazha", "url = " + url);

            // Null params give "", so the POST body is empty.
            String params = toParamString(this.params);//参数拼装

            LogUtil.debug("zhazha", "param = " + params);

            URL obj = new URL(url);//生成URL 对象
            connection = (HttpURLConnection) obj.openConnection();
            connection.setRequestMethod(method);
            // Both timeouts are 5000 ms; a timeout throws, the exception is logged, and result
            // stays "".
            connection.setReadTimeout(5000);
            connection.setConnectTimeout(5000);

            connection.setUseCaches(false);
            connection.setDoInput(true);

            if ("POST".equals(method)) {//GET 请求没有请求体
                connection.setDoOutput(true);
                OutputStream os = connection.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                writer.append(params);
                writer.flush();
                writer.close();
                os.close();
            }

            int respCode = connection.getResponseCode();//获取服务器响应值
            LogUtil.debug("zhazha", "responseCode = " + respCode);

            // Any other status, such as 404 or 500, leaves result as "" and the error body is not
            // read.
            if (respCode == HttpURLConnection.HTTP_OK) {//正常响应
                //从流中读取响应信息 
                InputStream is = connection.getInputStream();
                //读取响应流
                result = readStream(is);
                //关闭流 
                is.close();
            }

        } catch (Exception e) {
            LogUtil.error(e);

        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }

        LogUtil.info("zhazha", "result = " + result);

        // Posted after the finally block, so each run delivers exactly one message, whether it
        // succeeded or failed.
        Message msg = handler.obtainMessage();
        msg.obj = result;
        msg.sendToTarget();
    }

    /**
     * Joins lines without separators and trims, so "a\nb\n" becomes "ab"; after an exception or
     * OutOfMemoryError it returns "" and drops any partial text.
     */
    private static String readStream(InputStream is) {
        String result = "";
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "utf-8"));
            StringBuilder builder = new StringBuilder();
            String line = null;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            result = builder.toString().trim();
            reader.close();
        } catch (Exception e) {
            LogUtil.error(e);
        } catch (OutOfMemoryError e) {
        }

        return result;
    }

    /**
     * Returns the JSON text of params; the UTF-8 bytes are decoded with Android's default charset,
     * UTF-8, so the text comes back unchanged.
     */
    private static String toParamString(JSONObject params) {
        if (params == null) return "";
        String paramStr = "";
        String json = params.toString();
        try {
            paramStr = new String(json.getBytes("UTF-8"));
        } catch (Exception e) {
            LogUtil.error(e);
        }
        return paramStr;
    }

}
