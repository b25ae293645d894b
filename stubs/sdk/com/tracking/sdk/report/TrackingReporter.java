// Stand-in for the ad-tracking SDK's reporter (not served by any registry here): it keeps what it
// is handed in `events` and logs it instead of sending it anywhere.
package com.tracking.sdk.report;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class TrackingReporter {
    public static final List<String> events = new ArrayList<String>();

    private static void record(String event) {
        events.add(event);
        Log.i("TrackingReporter", event);
    }

    public static void init(Context context, String appKey, String channel) {
        record("init " + appKey + " " + channel);
    }

    public static void setPayment(String orderId, String paymentType, String currency, float amount) {
        record("payment " + orderId + " " + paymentType + " " + currency + " " + amount);
    }

    public static void exit() {
        record("exit");
    }
}
