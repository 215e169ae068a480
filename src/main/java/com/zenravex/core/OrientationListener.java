/*
 * Relays each orientation angle from Android's OrientationEventListener to
 * DeviceStateMonitor.recordOrientation.
 */
package com.zenravex.core;

import android.app.Activity;
import android.view.OrientationEventListener;

/** Forwards orientation changes to a DeviceStateMonitor. */
public final class OrientationListener extends OrientationEventListener {

    public final DeviceStateMonitor tracker;

    public OrientationListener(DeviceStateMonitor tracker, Activity activity) {
        // The activity serves as the Context for the base listener.
        super(activity);
        this.tracker = tracker;
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        tracker.recordOrientation(orientation);
    }
}
