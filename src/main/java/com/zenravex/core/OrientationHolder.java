package com.zenravex.core;

/** Holds a reference to a DeviceStateMonitor. */
public final class OrientationHolder {

    public final DeviceStateMonitor tracker;

    public OrientationHolder(DeviceStateMonitor tracker) {
        // Stores the monitor given at construction; the field is never reassigned.
        this.tracker = tracker;
    }
}
