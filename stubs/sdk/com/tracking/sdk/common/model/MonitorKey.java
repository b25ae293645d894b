// Stand-in for the ad-tracking SDK's monitor key (not served by any registry here): a named key,
// equal to any other key of the same name.
package com.tracking.sdk.common.model;

public final class MonitorKey {
    private final String name;

    public MonitorKey(String name) {
        this.name = name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MonitorKey && ((MonitorKey) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
