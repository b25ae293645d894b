/*
 * Sends every SDK request as an asynchronous form POST through one shared OkHttpClient and returns
 * the outcome on the main thread. Connection failures, non-2xx codes and unreadable bodies all
 * reach onError; only a readable 2xx body reaches onResponse, and each request gets exactly one of
 * the two.
 */
package com.dalvarex.gp.utils;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class UhttpUtil {
    private static final OkHttpClient client = new OkHttpClient();

    /**
     * 异步表单POST，回调在主线程执行；值为null的参数不发送
     */
    public static void post(String url, Map<String, String> params, final UcallBack callBack) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        FormBody.Builder body = new FormBody.Builder();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Null values are skipped; empty strings are still sent as empty fields.
            if (entry.getValue() != null) {
                body.add(entry.getKey(), entry.getValue());
            }
        }
        Request request = new Request.Builder().url(url).post(body.build()).build();
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onError(call, e, 0);
                    }
                });
            }

            @Override
            public void onResponse(final Call call, Response response) {
                final String result;
                try {
                    // Turning a non-2xx status into an IOException sends it down the same path as
                    // a network failure: a 500 reply reaches onError as "HTTP 500".
                    if (!response.isSuccessful()) {
                        throw new IOException("HTTP " + response.code());
                    }
                    result = response.body().string();
                } catch (IOException e) {
                    // Calling onFailure directly reuses its hop to the main thread; the return
                    // keeps the success post from also running.
                    onFailure(call, e);
                    return;
                } finally {
                    // Closing in finally releases the connection on every path, after string() has
                    // read the body.
                    response.close();
                }
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        callBack.onResponse(result, 0);
                    }
                });
            }
        });
    }
}
