/*
 * Holds one Activity in a static field; each init call replaces the previous one.
 */
package com.dalvarex.gp.core;

import android.app.Activity;

/**
 * 保存当前展示SDK界面的Activity
 */
public class ActivityHolder {
    private static Activity activity;

    public static void init(Activity activity) {
        ActivityHolder.activity = activity;
    }
}
