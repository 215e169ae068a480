/*
 * Turns the first sensor event's value into one DeviceStateMonitor.recordThermalState call.
 */
package com.zenravex.core;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * Takes a single sensor reading, maps it to a state from 0 to 3 (or -1 when the reading is NaN)
 * and stops listening.
 * */
public final class ProximitySensorListener implements SensorEventListener {

    public final DeviceStateMonitor tracker;
    public final SensorManager sensorManager;

    public ProximitySensorListener(DeviceStateMonitor tracker, SensorManager sensorManager) {
        this.tracker = tracker;
        this.sensorManager = sensorManager;
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        // Unregistering first makes this a one-shot reading, so later events are not delivered.
        sensorManager.unregisterListener(this);
        float temperature = event.values[0];
        if (!Float.isNaN(temperature)) {
            // Each band includes its upper bound: 40.0 gives 0, 40.5 gives 1, 70.0 gives 2 and
            // 70.1 gives 3.
            if (temperature <= 40.0f) {
                tracker.recordThermalState(0);
            }
            else if (temperature <= 55.0f) {
                tracker.recordThermalState(1);
            }
            else if (temperature <= 70.0f) {
                tracker.recordThermalState(2);
            }
            else {
                tracker.recordThermalState(3);
            }
        }
        else {
            // A NaN reading is reported as -1.
            tracker.recordThermalState(-1);

        }
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
