/*
 * Debounces clicks with one static timestamp shared by every caller.
 */
package com.dalvarex.gp.utils;

public class ButtonUtil {
    private static final long WINDOW = 1000;
    private static long lastClickTime;

    /**
     * 上次点击后 WINDOW 毫秒内的再次点击算作重复点击
     */
    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long timeD = time - lastClickTime;
        // A rejected click keeps the old timestamp; a gap of 0 or less, such as after the clock
        // moves back, is accepted.
        if (0 < timeD && timeD < WINDOW) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
