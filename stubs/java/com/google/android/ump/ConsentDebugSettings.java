// Stand-in for the consent SDK's ConsentDebugSettings (a consent service, not rebuilt): it keeps
// the values it is given. See stubs/ in the README.
package com.google.android.ump;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ConsentDebugSettings {
    public static class DebugGeography {
        public static final int DEBUG_GEOGRAPHY_DISABLED = 0;
        public static final int DEBUG_GEOGRAPHY_EEA = 1;
        public static final int DEBUG_GEOGRAPHY_NOT_EEA = 2;
    }

    private final int debugGeography;
    private final List<String> testDeviceHashedIds;
    private final boolean forceTesting;

    private ConsentDebugSettings(Builder builder) {
        debugGeography = builder.debugGeography;
        testDeviceHashedIds = new ArrayList<>(builder.testDeviceHashedIds);
        forceTesting = builder.forceTesting;
    }

    public int getDebugGeography() { return debugGeography; }

    public List<String> getTestDeviceHashedIds() { return new ArrayList<>(testDeviceHashedIds); }

    public boolean isForceTesting() { return forceTesting; }

    public static class Builder {
        private int debugGeography = DebugGeography.DEBUG_GEOGRAPHY_DISABLED;
        private final List<String> testDeviceHashedIds = new ArrayList<>();
        private boolean forceTesting;

        public Builder(Context context) {
        }

        public Builder setDebugGeography(int geography) { debugGeography = geography; return this; }

        public Builder addTestDeviceHashedId(String hashedId) { testDeviceHashedIds.add(hashedId); return this; }

        public Builder setForceTesting(boolean force) { forceTesting = force; return this; }

        public ConsentDebugSettings build() { return new ConsentDebugSettings(this); }
    }
}
