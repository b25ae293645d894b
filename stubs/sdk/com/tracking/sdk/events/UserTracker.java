// Stand-in for the ad-tracking SDK's user events (not served by any registry here): it keeps the
// events in `events` and logs them instead of sending them anywhere.
package com.tracking.sdk.events;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class UserTracker {
    public static final List<String> events = new ArrayList<String>();

    public static void onLogin(String uid) {
        events.add("login " + uid);
        Log.i("UserTracker", "login " + uid);
    }

    public static void onRegister(String uid) {
        events.add("register " + uid);
        Log.i("UserTracker", "register " + uid);
    }
}
