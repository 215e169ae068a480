/*
 * Robolectric tests of the SDK's public entry points against the PlayTestHelper server, with
 * recording switched off. setUp builds an activity with a SurfaceView and brings the network up.
 * Tests call ZenraVex.Create, then check what the server stored in devices.jsonl, events.jsonl and
 * the session files, along with the SDK's static fields. A restart is simulated with
 * PlayTestHelper.newProcess, which clears static fields but keeps stored preferences, so a second
 * Create sees the saved device id. Other tests drive the consent activity, the sensor listener,
 * LogcatDumper and ScreenRecorder's static helpers directly.
 */
package com.zenravex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.SurfaceView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

@RunWith(RobolectricTestRunner.class)
public class ZenraVexTest {
    private PlayTestHelper playTest;
    private Activity activity;
    private SurfaceView gameView;

    @Before
    public void setUp() throws Exception {
        // record false keeps the recorder out of these tests.
        playTest = new PlayTestHelper("record", "false");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        gameView = new SurfaceView(activity);
        activity.setContentView(gameView);
        // Takes the activity's current network as the one that later calls to setOnline restore.
        playTest.setOnline(activity, true);
    }

    @After
    public void tearDown() throws Exception {
        playTest.stop();
    }

    private void create() {
        create(null);
    }

    private void create(String sessionId) {
        // The sixth argument is true here. A non-null sessionId is passed straight through to
        // Create.
        ZenraVex.Create(activity, gameView, "dev1", "proj1", true, true, sessionId);
    }

    private List<String> eventNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (Map<String, Object> event : playTest.records("events.jsonl")) {
            names.add((String) event.get("name"));
        }
        return names;
    }

    private boolean awaitEventNames(Predicate<List<String>> condition, long millis) throws InterruptedException {
        return PlayTestHelper.await(() -> {
            try {
                return condition.test(eventNames());
            } catch (Exception e) {
                return false;
            }
        }, millis);
    }

    @Test
    public void firstCreateRegistersThenLaterRunsStartSessions() throws Exception {
        create();
        // newProcess sets creationStatus to 1, and every test here expects 3 once Create has
        // returned.
        assertEquals(3, ZenraVex.creationStatus);
        List<Map<String, Object>> devices = playTest.records("devices.jsonl");
        assertEquals(1, devices.size());
        String deviceId = (String) devices.get(0).get("id");
        // The registered device id is saved under this preference key and copied into EventSender.
        assertEquals(deviceId, SessionHelper.getPreference("AVClearViewDeviceId"));
        assertEquals(deviceId, EventSender.deviceId);
        assertEquals("gb", SessionHelper.getPreference("com.zenravex.core.country"));
        assertEquals("ANDROID", devices.get(0).get("platform"));
        String firstSession = EventSender.sessionId;
        assertEquals(deviceId, playTest.session(firstSession).get("device"));
        // LevelStart comes from the startEvents default that PlayTestHelper sets.
        assertTrue(EventSender.sessionStartNames.contains("LevelStart"));

        // Preferences survive this restart, so the second Create reuses the stored device id
        // without registering again and starts a new session.
        PlayTestHelper.newProcess();
        create();
        assertEquals("no second registration", 1, playTest.records("devices.jsonl").size());
        assertNotEquals(firstSession, EventSender.sessionId);
        assertEquals(deviceId, playTest.session(EventSender.sessionId).get("device"));

        PlayTestHelper.newProcess();
        create("given-session");
        // The given id takes the place of one from the server.
        assertEquals("a session id given to Create wins", "given-session", EventSender.sessionId);
    }

    @Test
    public void offlineCreateFinishesWithoutRequest() throws Exception {
        playTest.setOnline(activity, false);
        create();
        assertEquals(3, ZenraVex.creationStatus);
        assertNull(ZenraVex.getInstance().recorder);
        assertFalse(Files.exists(playTest.server.dataDir().resolve("devices.jsonl")));
    }

    @Test
    public void eventsAreBatchedAndSessionStartEventsSentAlone() throws Exception {
        create();
        String firstSession = EventSender.sessionId;
        ZenraVex.LogEvent("Tap", 3);
        ZenraVex.LogEvent("Named", IVParameterName.ScreenName, "Menu \"main\"");
        ZenraVex.LogInAppPurchase("Shop", "Sword", "EUR", 1.5f);
        // The three events wait in batchedEvents, and a batch send is scheduled.
        assertEquals(3, EventSender.batchedEvents.size());
        assertTrue(EventSender.batchScheduled);

        // LevelStart is in sessionStartNames, so it is sent at once rather than batched. That is
        // why it is the only stored event at this point.
        ZenraVex.LogEvent("LevelStart", true);
        assertEquals("sent at once, alone", List.of("LevelStart"), eventNames());
        assertNotEquals("its reply starts a session", firstSession, EventSender.sessionId);

        // 4 is LevelStart plus the three batched events.
        assertTrue(awaitEventNames(names -> names.size() == 4, 10000));
        Map<String, Object> purchase = playTest.records("events.jsonl").stream()
                .filter(e -> "InAppPurchase".equals(e.get("name"))).findFirst().get();
        Map<String, Object> data = (Map<String, Object>) purchase.get("data");
        assertEquals("Sword", data.get("Item"));
        // 1.5 is exact as a float, so the JSON double equals 1.5.
        assertEquals(1.5, data.get("Price"));
        assertEquals(EventSender.deviceId, purchase.get("device"));
        Map<String, Object> named = playTest.records("events.jsonl").stream()
                .filter(e -> "Named".equals(e.get("name"))).findFirst().get();
        // The embedded quotes must round-trip through JSON escaping.
        assertEquals("Menu \"main\"", ((Map<String, Object>) named.get("data")).get("ScreenName"));
        assertTrue(EventSender.batchedEvents.isEmpty());
    }

    /** Threads of scheduled executors that wait for their next task. */
    private static int idleSchedulerThreads() {
        int count = 0;
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().endsWith("ScheduledThreadPoolExecutor$DelayedWorkQueue")) {
                    count++;
                    break;
                }
            }
        }
        return count;
    }

    @Test
    public void eventsLoggedBeforeCreationWaitAndAreBatchedOnOneThread() throws Exception {
        // Logged before Create. The 200 ms sleep lets any thread this starts reach its wait before
        // the baseline count is taken.
        ZenraVex.LogEvent("Early");
        Thread.sleep(200);
        int threads = idleSchedulerThreads();
        Thread.sleep(2000);
        create();
        assertTrue(awaitEventNames(names -> names.contains("Early"), 12000));
        // Sending the early event must not leave more waiting scheduler threads than the baseline.
        assertTrue("the back-off and the batch start no threads", idleSchedulerThreads() <= threads);
    }

    @Test
    public void offlineEventsWaitForTheNetwork() throws Exception {
        create();
        playTest.setOnline(activity, false);
        ZenraVex.LogEvent("WhileOffline");
        // After 2.5 s offline, the event is still held in pendingEvents and the server has stored
        // nothing.
        Thread.sleep(2500);
        assertEquals(1, EventSender.pendingEvents.size());
        assertTrue(eventNames().isEmpty());

        playTest.setOnline(activity, true);
        // Going back online must flush the pending event within 6 s.
        assertTrue(awaitEventNames(names -> names.contains("WhileOffline"), 6000));
        assertTrue(EventSender.pendingEvents.isEmpty());
    }

    @Test
    public void bookmarksOverwriteOutsideRecordingAndAppendWhileRecording() {
        // Outside recording, each toggle overwrites: one Boss group remains with one sample whose
        // on value is false.
        ZenraVex.ToggleBookmark("Boss", true);
        ZenraVex.ToggleBookmark("Boss", false);
        HashMap<String, Object> group = (HashMap<String, Object>) DeviceStateMonitor.bookmarks.get(0);
        List<HashMap<String, Object>> samples = (List<HashMap<String, Object>>) group.get("samples");
        assertEquals(1, samples.size());
        assertEquals(false, samples.get(0).get("on"));

        // While recording, toggles append at timestamp 1500. The local samples list grows to 2, so
        // the group keeps the same list. Shop adds a second group.
        DeviceStateMonitor.recording = true;
        DeviceStateMonitor.timestamp = 1500;
        ZenraVex.ToggleBookmark("Boss", true);
        ZenraVex.ToggleBookmark("Shop", true);
        assertEquals(2, samples.size());
        assertEquals(1500L, samples.get(1).get("t"));
        assertEquals(2, DeviceStateMonitor.bookmarks.size());
    }

    private IVConsentFormActivity consentScreen(boolean withExtras) {
        Intent intent = new Intent(activity, IVConsentFormActivity.class);
        if (withExtras) {
            // These are the extras the consent activity reads. Without them it finishes at once.
            intent.putExtra("com.zenravex.core.developer", "dev1")
                    .putExtra("com.zenravex.core.project", "proj1")
                    .putExtra("com.zenravex.core.device", EventSender.deviceId)
                    .putExtra("com.zenravex.core.session", EventSender.sessionId)
                    .putExtra("com.zenravex.core.privacyPolicy", "https://telemetry.example/privacy");
        }
        return Robolectric.buildActivity(IVConsentFormActivity.class, intent).setup().get();
    }

    @Test
    public void consentScreenStoresTheAnswer() throws Exception {
        create();
        IVConsentFormActivity screen = consentScreen(true);
        assertEquals(activity.getString(R.string.paragraph_2), ((TextView) screen.findViewById(R.id.Paragraph2)).getText().toString());
        screen.findViewById(R.id.ConsentButton).performClick();
        // Consent finishes the screen, stores "true" and moves the server session to started.
        assertTrue(screen.isFinishing());
        assertEquals("true", SessionHelper.getPreference("com.zenravex.core.consent"));
        assertEquals("started", playTest.session(EventSender.sessionId).get("state"));

        screen = consentScreen(true);
        // The privacy button opens the policy address with ACTION_VIEW.
        screen.findViewById(R.id.PrivacyButton).performClick();
        Intent privacy = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals("https://telemetry.example/privacy", privacy.getDataString());

        assertTrue("missing extras close it", consentScreen(false).isFinishing());
    }

    @Test
    public void refusingOrClosingRejectsTheSession() throws Exception {
        create();
        // Refuse and Close must both store "false" and set the server state to reject.
        for (int id : new int[] {R.id.RefuseButton, R.id.CloseButton}) {
            IVConsentFormActivity screen = consentScreen(true);
            screen.findViewById(id).performClick();
            assertTrue(screen.isFinishing());
            assertEquals("false", SessionHelper.getPreference("com.zenravex.core.consent"));
            assertEquals("reject", playTest.session(EventSender.sessionId).get("state"));
            // Consent is reset to true between rounds, so the second button must change it again.
            SessionHelper.setConsent(true);
        }
    }

    @Test
    public void thermalReadingsMapToStates() {
        DeviceStateMonitor monitor = new DeviceStateMonitor(activity);
        // The sampling task is cancelled right after starting, so only the listener below adds
        // thermalStates entries.
        monitor.startRecording();
        monitor.samplingTask.cancel(true);
        SensorManager sensors = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
        Sensor temperature = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
        List<Object> states = new ArrayList<>();
        // Readings of 40, 50, 55.5 and 71 map to states 0 through 3, and NaN maps to -1. Each
        // time, the v of the newest entry is collected.
        for (float reading : new float[] {40f, 50f, 55.5f, 71f, Float.NaN}) {
            new ProximitySensorListener(monitor, sensors)
                    .onSensorChanged(SensorEventBuilder.newBuilder(temperature, new float[] {reading}).build());
            states.add(((Map<?, ?>) monitor.thermalStates.get(monitor.thermalStates.size() - 1)).get("v"));
        }
        assertEquals(List.of(0, 1, 2, 3, -1), states);
    }

    @Test
    public void serverErrorsStartNoSession() throws Exception {
        // An empty project key leads to a server error. Create still finishes, and the device id
        // preference stays empty.
        ZenraVex.Create(activity, gameView, "dev1", "", true, false, null);
        assertEquals(3, ZenraVex.creationStatus);
        assertEquals("", SessionHelper.getPreference("AVClearViewDeviceId"));

        PlayTestHelper.newProcess();
        // A device id the server does not know starts no session and stores no country.
        SessionHelper.setPreference("AVClearViewDeviceId", "unknown-device");
        create();
        assertEquals(3, ZenraVex.creationStatus);
        assertNull(EventSender.sessionId);
        assertEquals("", SessionHelper.getPreference("com.zenravex.core.country"));
    }

    @Test
    public void logcatDumpKeepsTheLevelsTheSessionAsksFor() throws Exception {
        create();
        android.util.Log.i("Game", "info line");
        android.util.Log.e("Game", "error line");
        // Level 1 keeps the error line and drops the info line. run() is called on the test
        // thread, so the file exists when it returns.
        EventSender.logcatLevel = 1;
        new LogcatDumper().run();
        String dump = Files.readString(playTest.server.dataDir().resolve("logcat").resolve(EventSender.sessionId + ".txt"));
        assertTrue(dump.contains("E Game: error line"));
        assertFalse(dump.contains("info line"));
    }

    @Test
    public void chunkSizesAndFpsCues() {
        // 2352 x 1088 with limit 720 gives 1088 → 720 and 2352 * 720 / 1088 ≈ 1556.5 → 1556. 640 x
        // 480 is already within the limit and stays the same. For 1088 x 1936, 1936 * 720 / 1088 ≈
        // 1281.2 becomes 1280.
        assertArrayEquals(new int[] {1556, 720}, ScreenRecorder.fitSize(2352, 1088, 720));
        assertArrayEquals(new int[] {640, 480}, ScreenRecorder.fitSize(640, 480, 720));
        assertArrayEquals(new int[] {720, 1280}, ScreenRecorder.fitSize(1088, 1936, 720));
        // 200 is shown as 120.0, so the value is capped. 30.04 prints one decimal as 30.0 in
        // yellow while 29 is red.
        assertEquals("<c.lime>120.0</c>", ScreenRecorder.formatFps(200f));
        assertEquals("<c.yellow>30.0</c>", ScreenRecorder.formatFps(30.04f));
        assertEquals("<c.red>29.0</c>", ScreenRecorder.formatFps(29f));
    }
}
