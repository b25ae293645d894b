// Stand-in for the attribution SDK (not served by any registry here): it keeps the customer id and
// the events it is handed, and logs them instead of sending them anywhere.
package com.appsflyer;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    public final List<String> events = new ArrayList<String>();
    public String customerUserId;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public void logEvent(Context context, String name, Map<String, Object> values) {
        events.add(name + " " + values);
        Log.i("AppsFlyerLib", name + " " + values + " customer " + customerUserId);
    }
}
