/*
 * Gathers one chunk's device metadata. startRecording gives every list a fresh start and resets
 * the clock. Callers push focus, orientation and thermal readings, and a single background thread
 * samples memory, battery and power-save state each second. Every sample takes its time from the
 * static timestamp that ScreenRecorder.copyFrame sets, so it carries the time of the last copied
 * frame rather than the wall clock.
 */
package com.zenravex.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Collects a chunk's metadata: touches (filled by ScreenRecorder), focus and orientation changes,
 * and once a second the memory in use, the battery level, power-save mode and a thermal reading.
 * Each sample is {"t": milliseconds since the chunk started, "v": value}.
 */
public final class DeviceStateMonitor {

    /** Bookmark groups of ZenraVex.ToggleBookmark, kept across chunks. */
    public static final ArrayList bookmarks = new ArrayList();
    /** True from startRecording until ScreenRecorder.stopRecording. */
    public static boolean recording;
    /** Milliseconds since the chunk started, as last set by ScreenRecorder.copyFrame. */
    public static float timestamp;

    public final Activity activity;
    /** Width share of the encoded frame that a portrait view fills; set by copyFrame. */
    public float xScale = 1.0f;
    /** Start of the chunk, in milliseconds since the epoch. */
    public long startTime;
    /**
     * startRecording gives each chunk new lists, so a reference taken during one chunk keeps only
     * that chunk's samples.
     */
    public List<Object> touchEvents, thermalStates, memoryUsages, powerSaveStates, batteryLevels, orientations, focusEvents;
    public ScheduledFuture<?> samplingTask;

    /**
     * One thread, created with the monitor, runs every sampling task.
     */
    private final ScheduledExecutorService sampler = Executors.newSingleThreadScheduledExecutor();
    private OrientationListener orientationListener;
    /**
     * MIN_VALUE lies outside the -1 to 359 range of readings, so the first orientation after a
     * reset is always kept.
     */
    private int lastOrientation = Integer.MIN_VALUE;

    public DeviceStateMonitor(Activity activity) {
        this.activity = activity;
    }

    /** Starts the collection of a new chunk. */
    public void startRecording() {
        startTime = System.currentTimeMillis();
        timestamp = 0;
        touchEvents = new ArrayList<>();
        // The sampled lists are copy-on-write, so the sampler thread can add to them while another
        // thread iterates.
        thermalStates = new CopyOnWriteArrayList<>();
        memoryUsages = new CopyOnWriteArrayList<>();
        powerSaveStates = new CopyOnWriteArrayList<>();
        batteryLevels = new CopyOnWriteArrayList<>();
        orientations = new CopyOnWriteArrayList<>();
        focusEvents = new CopyOnWriteArrayList<>();
        lastOrientation = Integer.MIN_VALUE;
        recording = true;
        // The listener is created and enabled once, then reused for every later chunk.
        if (orientationListener == null) {
            orientationListener = new OrientationListener(this, activity);
            orientationListener.enable();
        }
        // A delay of 0 takes the first sample as the chunk starts, then one each second. Each call
        // schedules a new task, and samplingTask holds the latest future.
        samplingTask = sampler.scheduleAtFixedRate(this::sampleStates, 0, 1, TimeUnit.SECONDS);
    }

    /**
     * This adds a sample whether or not recording is set, unlike recordOrientation.
     */
    public void recordFocusChange(boolean focused) {
        addSample(focusEvents, focused);
    }

    /** Degrees from 0 to 359, or -1 when the device lies flat; only changes are kept. */
    public void recordOrientation(int orientation) {
        // For example, readings of 90, 90 and 180 store two samples: 90 and 180.
        if (recording && orientation != lastOrientation) {
            lastOrientation = orientation;
            addSample(orientations, orientation);
        }
    }

    /** A state from 0 to 3, or -1 for an unreadable sensor. */
    public void recordThermalState(int state) {
        addSample(thermalStates, state);
    }

    private void sampleStates() {
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memInfo);
        // Used memory in MiB. For example, 4,294,967,296 total minus 1,073,741,824 available gives
        // 3,221,225,472 / 1,048,576 = 3072, stored as a Long.
        addSample(memoryUsages, (memInfo.totalMem - memInfo.availMem) / 1048576L);

        BatteryManager battery = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
        // BATTERY_PROPERTY_CAPACITY gives the remaining charge as a percentage.
        addSample(batteryLevels, battery.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY));

        PowerManager power = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        addSample(powerSaveStates, power.isPowerSaveMode());

        // The listener takes one reading and unregisters, so each tick asks for a new one.
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor temperature = sensors.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        if (temperature != null) {
            sensors.registerListener(new ProximitySensorListener(this, sensors), temperature, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    private static void addSample(List<Object> samples, Object value) {
        HashMap<String, Object> sample = new HashMap<>();
        // The shared float is truncated, so 1532.7 ms is stored as 1532.
        sample.put("t", (long) timestamp);
        sample.put("v", value);
        samples.add(sample);
    }
}
