/*
 * Sends launch, login and purchase events to AppsFlyer. LanucherInitialize must run first: it
 * creates the instance and logs "launch", and until then getInstance returns null, so loginTrack
 * and payTrack cannot be reached through it. Each track method builds a fresh map of values and
 * logs it with the context passed in.
 */
package com.dalvarex.gp.utils;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

/**
 * 启动、登录、充值事件交给 AppsFlyer 统计
 */
public class LanucherMonitor {
    private static LanucherMonitor instance;

    public static void LanucherInitialize(Activity activity) {
        instance = new LanucherMonitor();
        AppsFlyerLib.getInstance().logEvent(activity.getApplicationContext(), "launch", new HashMap<String, Object>());
    }

    public static LanucherMonitor getInstance() {
        return instance;
    }

    public void loginTrack(Context context, String uid, String channel) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("uid", uid);
        values.put("channel", channel);
        AppsFlyerLib.getInstance().logEvent(context, "login", values);
    }

    public void payTrack(Context context, String uid, String amount, String channel) {
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("uid", uid);
        values.put("revenue", amount);
        values.put("channel", channel);
        AppsFlyerLib.getInstance().logEvent(context, "purchase", values);
    }
}
