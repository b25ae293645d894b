/*
 * Thin wrappers over android.util.Log that tag every message "UgameSDK"; k logs at info level.
 */
package com.dalvarex.gp.utils;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "UgameSDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * 关键流程日志
     */
    public static void k(String msg) {
        Log.i(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
