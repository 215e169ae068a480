/*
 * Starts a local PlayTestServer with per-test properties, sends this JVM's HTTPS traffic through
 * it as a proxy, and resets the SDK's static fields so each test begins like a fresh process.
 * Tests then read back what the server stored as JSON under its data directory through records and
 * session, and poll for asynchronous effects with await. Construct the helper first, call
 * setOnline once the activity exists, and call stop in teardown.
 */
package com.zenravex.core;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.Shadows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import device.DeviceStandIn;
import server.PlayTestServer;

/** Starts the play-test server stand-in for a test and resets the SDK's process state. */
public final class PlayTestHelper {
    public final PlayTestServer server;
    private NetworkInfo online;

    public PlayTestHelper(String... settings) throws Exception {
        Properties properties = new Properties();
        // startEvents defaults to LevelStart; a setting with the same key overwrites it because
        // settings are applied afterwards.
        properties.setProperty("startEvents", "LevelStart");
        // Settings are read as key, value pairs, so ("fps", "10") sets fps to 10; they must come
        // in even numbers.
        for (int i = 0; i < settings.length; i += 2) {
            properties.setProperty(settings[i], settings[i + 1]);
        }
        // The port the server actually listens on is read back through server.port() below.
        server = PlayTestServer.start(0, Files.createTempDirectory("play-test"), properties);
        // These standard Java networking properties make HTTPS connections from this JVM go
        // through the local server.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));
        // Runs last, so static state left by an earlier test in the same JVM is cleared before the
        // SDK is used.
        newProcess();
    }

    /** Clears the SDK's static state, as a new process of the game has it. */
    public static void newProcess() {
        ZenraVex.creationStatus = 1;
        ZenraVex.instance = null;
        EventSender.batchedEvents.clear();
        EventSender.pendingEvents.clear();
        EventSender.sessionStartNames.clear();
        EventSender.batchScheduled = false;
        EventSender.retryScheduled = false;
        EventSender.sessionId = null;
        EventSender.logcatLevel = 3;
        SessionHelper.sessionId = null;
        DeviceStateMonitor.bookmarks.clear();
        DeviceStateMonitor.recording = false;
    }

    /** The first call gives the device its network, as a device has. */
    public void setOnline(Activity activity, boolean isOnline) {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the first call captures the device's default active network, so later calls can
        // restore it after going offline. A null active network is how the device appears offline.
        if (online == null) {
            online = connectivity.getActiveNetworkInfo();
            DeviceStandIn.connect(activity);
        }
        Shadows.shadowOf(connectivity).setActiveNetworkInfo(isOnline ? online : null);
    }

    public List<Map<String, Object>> records(String file) throws Exception {
        List<Map<String, Object>> records = new ArrayList<>();
        Path path = server.dataDir().resolve(file);
        // A file the server has not written yet yields an empty list, not an exception.
        if (Files.exists(path)) {
            for (String line : Files.readAllLines(path)) {
                // Each line of the file is one JSON object.
                records.add((Map<String, Object>) PlayTestServer.Json.parse(line));
            }
        }
        return records;
    }

    public Map<String, Object> session(String id) throws Exception {
        return (Map<String, Object>) PlayTestServer.Json.parse(Files.readString(server.dataDir().resolve("sessions").resolve(id + ".json")));
    }

    /**
     * Checks the condition, then sleeps 100 ms between checks. It returns true as soon as the
     * condition holds and false once the deadline has passed, so 5000 ms allows about 50 checks.
     */
    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }

    public void stop() throws Exception {
        server.stop();
    }
}
