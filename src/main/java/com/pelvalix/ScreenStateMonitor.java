/*
 * Keeps one monitor per MonitorKey in a static map. Each monitor owns a receiver, registered at
 * run time, for screen-on, screen-off and user-present broadcasts, and forwards them to a
 * ScreenListener. register must be called before any event can arrive. unregister releases the
 * receiver and drops the map entry, so a later getInstance with the same key builds a new monitor.
 */
package com.pelvalix;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.tracking.sdk.common.model.MonitorKey;

import java.util.concurrent.ConcurrentHashMap;

public class ScreenStateMonitor {

    /**
     * The synchronized blocks make the containsKey, put and get sequence atomic, which the
     * concurrent map alone does not.
     */
    private static ConcurrentHashMap<MonitorKey, ScreenStateMonitor> instances = new ConcurrentHashMap<MonitorKey, ScreenStateMonitor>();
    private IntentFilter filter = new IntentFilter();
    private ScreenReceiver receiver;
    private MonitorKey key;
    private ScreenListener listener;

    private ScreenStateMonitor(MonitorKey key) {
        this.key = key;
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
    }

    public static ScreenStateMonitor getInstance(MonitorKey key) {
        synchronized (instances) {
            if (!instances.containsKey(key)) {
                instances.put(key, new ScreenStateMonitor(key));
            }
            return instances.get(key);
        }
    }

    /**
     * An error from unregistering, for example with a context that never registered it, is printed
     * and ignored. The receiver is cleared and the map entry is removed regardless.
     */
    public void unregister(Context context) {
        try {
            if (context != null) {
                if (receiver != null) {
                    context.unregisterReceiver(receiver);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        receiver = null;
        synchronized (instances) {
            instances.remove(key);
        }
    }

    /**
     * The listener is always replaced, but the receiver is registered only once. A failed
     * registration resets the receiver so a later call can retry.
     */
    public void register(Context context, ScreenListener listener) {
        this.listener = listener;
        try {
            if (context != null) {
                if (receiver == null) {
                    receiver = new ScreenReceiver();
                    context.registerReceiver(receiver, filter);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            receiver = null;
        }
    }

    private class ScreenReceiver extends BroadcastReceiver {
        private String action = null;

        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only these three actions, and each one maps to one listener call.
            action = intent.getAction();

            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                listener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                listener.onScreenOff();
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                listener.onUserPresent();
            }

        }

    }

    public interface ScreenListener {
        void onScreenOn();

        void onScreenOff();

        void onUserPresent();
    }
}
