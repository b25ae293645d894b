/*
 * Outcome of UhttpUtil.post: the body text or the failure; UhttpUtil always passes 0 as id.
 */
package com.dalvarex.gp.utils;

import okhttp3.Call;

/**
 * UhttpUtil 的回调，在主线程执行
 */
public interface UcallBack {
    void onError(Call call, Exception e, int id);

    void onResponse(String response, int id);
}
