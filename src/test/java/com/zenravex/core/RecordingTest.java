/*
 * Robolectric tests of screen recording from start to upload. startGame builds an activity with a
 * SurfaceView on the main thread and brings the network up. It can also install codecs and
 * initialize WorkManager on a single-thread executor. Each test then calls ZenraVex.Create and
 * polls the server for session updates, uploaded .mp4 and .vtt files, and metrics JSON. In
 * instrumentation looper mode the test body runs off the main thread, so UI work goes through
 * runOnMainSync while the test sleeps and polls. tearDown stops any recorder and resets
 * WorkManager so the next test can initialize it again.
 */
package com.zenravex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.Configuration;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import device.DeviceStandIn;
import device.ShadowDeviceSurface;
import device.ShadowVideoEncoder;
import server.PlayTestServer;

/**
 * The shadow classes listed here replace framework classes for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = {ShadowVideoEncoder.class, ShadowDeviceSurface.class})
public class RecordingTest {
    private PlayTestHelper playTest;
    private ActivityController<Activity> controller;
    private Activity activity;
    private SurfaceView gameView;

    /** The game's part: its activity with a SurfaceView, on a device with codecs and a network. */
    private void startGame(boolean codecs, boolean workManager, String... settings) throws Exception {
        playTest = new PlayTestHelper(settings);
        // Building the activity and setting its content view must happen on the main thread in
        // this looper mode.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            controller = Robolectric.buildActivity(Activity.class).setup();
            activity = controller.get();
            gameView = new SurfaceView(activity);
            activity.setContentView(gameView);
        });
        // Comes after the activity exists, because setOnline needs that activity's
        // ConnectivityManager.
        playTest.setOnline(activity, true);
        if (codecs) {
            DeviceStandIn.installCodecs();
        }
        if (workManager) {
            WorkManager.initialize(activity, new Configuration.Builder()
                    .setTaskExecutor(Executors.newSingleThreadExecutor()).build());
        }
    }

    @After
    public void tearDown() throws Exception {
        // recorder is null when no recording was set up, so the cleanup is skipped in that case.
        ScreenRecorder recorder = ZenraVex.getInstance().recorder;
        if (recorder != null) {
            // Stops a recorder that is still running before the server goes down, on the main
            // thread, so it does not carry work into the next test.
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
                recorder.abort();
                recorder.fpsHandler = null;
            });
        }
        // Resets the WorkManager singleton so a later startGame can call WorkManager.initialize
        // again.
        WorkManagerImpl.setDelegate(null);
        playTest.stop();
    }

    private void touch(int action, float x, float y) {
        // Down time and event time are both now. The last argument is metaState 0.
        long now = SystemClock.uptimeMillis();
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() ->
                activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0)));
    }

    private List<Map<String, Object>> updates(String kind) throws Exception {
        List<Map<String, Object>> found = new ArrayList<>();
        // Reads the updates list from the stored session file for the current
        // EventSender.sessionId, so it only works after Create has set a session.
        for (Object update : (List<?>) playTest.session(EventSender.sessionId).get("updates")) {
            if (kind.equals(((Map<?, ?>) update).get("kind"))) {
                found.add((Map<String, Object>) update);
            }
        }
        return found;
    }

    private boolean awaitUpdates(String kind, int count, long millis) throws Exception {
        // Any exception counts as not yet, for example while the session file is still missing.
        return PlayTestHelper.await(() -> {
            try {
                return updates(kind).size() >= count;
            } catch (Exception e) {
                return false;
            }
        }, millis);
    }

    // Files are sorted by name, so index 0 is the same file on every read and can be paired with
    // the metrics file of the same name.
    private List<Path> uploads(String suffix) throws Exception {
        List<Path> files = new ArrayList<>();
        Path dir = playTest.server.dataDir().resolve("uploads");
        if (Files.isDirectory(dir)) {
            try (var list = Files.list(dir)) {
                list.filter(p -> p.toString().endsWith(suffix)).sorted().forEach(files::add);
            }
        }
        return files;
    }

    @Test
    public void sessionRecordsTwoChunksAndUploadsThemThroughWorkManager() throws Exception {
        // chunkSeconds 3 with maxSeconds 6 gives 6 / 3 = 2 chunks. Only the second chunk is final.
        startGame(true, true, "fps", "10", "bitrate", "256000", "maxSeconds", "6", "chunkSeconds", "3", "logcatLevel", "0");
        ZenraVex.Create(activity, gameView, "dev1", "proj1", true, false, null);
        assertTrue(PlayTestHelper.await(() -> ZenraVex.getInstance().recorder.running, 5000));

        // DOWN and the first MOVE are about 300 ms apart. The second MOVE follows almost at once
        // and is dropped, so the stored samples are DOWN, MOVE and UP, which makes 3.
        Thread.sleep(500);
        touch(MotionEvent.ACTION_DOWN, 10, 20);
        Thread.sleep(300);
        touch(MotionEvent.ACTION_MOVE, 40, 60);
        touch(MotionEvent.ACTION_MOVE, 41, 61);
        touch(MotionEvent.ACTION_UP, 40, 60);
        // Set while recording, so the bookmark lands in the first chunk's metadata.
        ZenraVex.ToggleBookmark("Boss", true);

        assertTrue("two chunks complete", awaitUpdates("complete", 2, 30000));
        List<Map<String, Object>> completes = updates("complete");
        assertEquals(false, completes.get(0).get("final"));
        assertEquals(true, completes.get(1).get("final"));
        // One pendingFiles update per chunk.
        assertEquals(2, updates("pendingFiles").size());
        assertEquals("c2.android.avc.encoder", updates("pendingFiles").get(0).get("encoder"));

        List<Path> videos = uploads(".mp4");
        assertEquals(2, videos.size());
        assertTrue(Files.size(videos.get(0)) > 0);
        List<Path> subtitles = uploads(".vtt");
        assertEquals(2, subtitles.size());
        String vtt = Files.readString(subtitles.get(0));
        assertTrue(vtt, vtt.startsWith("WEBVTT") && vtt.contains("FPS: <c."));

        Path metricsDir = playTest.server.dataDir().resolve("metrics");
        // One metrics JSON is expected per chunk, so the directory must list exactly 2 files.
        assertTrue(PlayTestHelper.await(() -> metricsDir.toFile().list() != null && metricsDir.toFile().list().length == 2, 5000));
        // A chunk's metrics file has the video's base name with .json in place of .mp4.
        String first = videos.get(0).getFileName().toString().replace(".mp4", ".json");
        Map<String, Object> metadata = (Map<String, Object>) PlayTestServer.Json.parse(Files.readString(metricsDir.resolve(first)));
        List<Map<String, Object>> touches = (List<Map<String, Object>>) metadata.get("touches");
        assertEquals(1, touches.size());
        List<Map<String, Object>> samples = (List<Map<String, Object>>) touches.get(0).get("samples");
        assertEquals("a move within 100 ms of the last sample is dropped", 3, samples.size());
        for (Map<String, Object> sample : samples) {
            double x = ((Number) sample.get("x")).doubleValue();
            // Stored coordinates are normalized, so each must lie between 0 and 1 whatever the
            // view size.
            assertTrue(x >= 0 && x <= 1);
        }
        assertTrue(touches.get(0).containsKey("end"));
        assertEquals("Boss", ((Map<?, ?>) ((List<?>) metadata.get("bookmarks")).get(0)).get("name"));
        assertFalse(((List<?>) metadata.get("focus")).isEmpty());
        assertFalse(((List<?>) metadata.get("memoryUsage")).isEmpty());
        assertFalse(((List<?>) metadata.get("battery")).isEmpty());
        assertFalse(((List<?>) metadata.get("lowPowerMode")).isEmpty());

        // The logcat dump is stored under the session id.
        Path logcat = playTest.server.dataDir().resolve("logcat").resolve(EventSender.sessionId + ".txt");
        assertTrue("the last chunk sends a LogcatDump", PlayTestHelper.await(() -> Files.exists(logcat), 10000));
        assertTrue(Files.readString(logcat).contains("ZenraVex.Core"));
    }

    @Test
    public void sessionShowsConsentScreenAndWithoutEncoderMarksRecordingFailed() throws Exception {
        startGame(false, false);
        // The sixth argument is true here, unlike the other recording tests, and Create opens the
        // consent activity. Its extras carry the current session and device ids.
        ZenraVex.Create(activity, gameView, "dev1", "proj1", true, true, null);
        Intent shown = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(IVConsentFormActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals(EventSender.sessionId, shown.getStringExtra("com.zenravex.core.session"));
        assertEquals(EventSender.deviceId, shown.getStringExtra("com.zenravex.core.device"));
        assertEquals("https://telemetry.example/privacy", shown.getStringExtra("com.zenravex.core.privacyPolicy"));
        // With no codecs installed, the server receives a failed update carrying the reason text.
        assertTrue(awaitUpdates("failed", 1, 5000));
        assertEquals("AVC encoder is unavailable. Cannot record video!", updates("failed").get(0).get("reason"));

        // Stores a refusal and then simulates a restart. The refusal stays in preferences while
        // the static state is cleared.
        SessionHelper.setConsent(false);
        PlayTestHelper.newProcess();
        ZenraVex.Create(activity, gameView, "dev1", "proj1", true, true, null);
        Thread.sleep(500);
        assertEquals("a refusal neither asks again nor records", null, Shadows.shadowOf(activity).getNextStartedActivity());
        // updates reads the session created by this second Create, which must have no failed
        // update.
        assertTrue(updates("failed").isEmpty());
    }

    @Test
    public void withoutWorkManagerTheFallbackThreadUploads() throws Exception {
        // chunkSeconds 2 with maxSeconds 4 again gives 2 chunks, this time without WorkManager.
        startGame(true, false, "fps", "10", "maxSeconds", "4", "chunkSeconds", "2");
        ZenraVex.Create(activity, gameView, "dev1", "proj1", true, false, null);
        assertTrue(awaitUpdates("complete", 2, 20000));
        assertEquals(false, updates("complete").get(0).get("final"));
        assertEquals(true, updates("complete").get(1).get("final"));
        assertEquals(2, updates("pendingFiles").size());
        assertEquals("each chunk uploads its own files", 2, uploads(".mp4").size());
        assertEquals(2, uploads(".vtt").size());
    }

    @Test
    @Config(qualifiers = "w600dp-h1200dp-xhdpi")
    public void aLargeScreenRecordsAtASizeAndLevelThatTheFoundEncoderCarries() throws Exception {
        startGame(true, true, "fps", "10", "bitrate", "3000000", "maxSeconds", "30", "chunkSeconds", "3");
        ZenraVex.Create(activity, gameView, "dev1", "proj1", true, false, null);
        ScreenRecorder recorder = ZenraVex.getInstance().recorder;
        assertTrue(PlayTestHelper.await(() -> recorder.running, 5000));
        assertTrue(gameView.getHeight() > 1920);
        // The encoded size is 1920 by 1080 even though the view is larger.
        assertEquals("the fallback size that the encoder supports", 1920, recorder.encodeWidth);
        assertEquals(1080, recorder.encodeHeight);
        assertEquals(recorder.encoderName, recorder.encoder.getName());
        // The AVC level is read back from the configured encoder's input format.
        assertEquals(MediaCodecInfo.CodecProfileLevel.AVCLevel4, recorder.encoder.getInputFormat().getInteger(MediaFormat.KEY_LEVEL));
    }

    @Test
    public void uploadOfAChunkOlderThanADayMarksTheSessionFailed() throws Exception {
        // Recording is off and no codecs are installed, so only the worker enqueued below produces
        // updates.
        startGame(false, true, "record", "false");
        ZenraVex.Create(activity, gameView, "dev1", "proj1", true, false, null);
        Data input = new Data.Builder()
                .putLong("Timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L)
                .putString("DeveloperKey", "dev1").putString("ProjectKey", "proj1")
                .putString("SessionId", EventSender.sessionId).putString("DeviceId", EventSender.deviceId)
                .build();
        // The input keys match the ones the worker is given in this test: timestamp, keys, session
        // and device.
        WorkManager.getInstance(activity).enqueue(new OneTimeWorkRequest.Builder(UploadWorker.class).setInputData(input).build());
        assertTrue(awaitUpdates("failed", 1, 10000));
        assertEquals("UploadWorker - Too much time has passed!", updates("failed").get(0).get("reason"));
        assertTrue(updates("pendingFiles").isEmpty());
    }

    @Test
    public void leavingTheGameStopsRecordingAndComingBackResumesTheSession() throws Exception {
        startGame(true, true, "fps", "10", "maxSeconds", "30", "chunkSeconds", "3");
        ZenraVex.Create(activity, gameView, "dev1", "proj1", true, false, null);
        ScreenRecorder recorder = ZenraVex.getInstance().recorder;
        assertTrue(PlayTestHelper.await(() -> recorder.running, 5000));
        Thread.sleep(1200);
        String session = EventSender.sessionId;

        // Pause and stop run on the main thread. The asserts right after them show the recorder
        // has stopped by the time runOnMainSync returns.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> controller.pause().stop());
        assertFalse(recorder.running);
        assertTrue(recorder.paused);
        assertTrue(recorder.lostFocusTimeMs > 0);
        // About 1.2 s of recording counts as 1 whole second.
        assertEquals(1, recorder.recordedSeconds);
        assertTrue(awaitUpdates("complete", 1, 10000));
        // This chunk ended before chunkSeconds 3, and it is still reported as final.
        assertEquals("stopped early, so the last chunk", true, updates("complete").get(0).get("final"));

        // After resuming, the same session continues and recordedSeconds keeps its value instead
        // of restarting at 0.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> controller.start().resume());
        assertTrue("the server resumes the session", PlayTestHelper.await(() -> recorder.running, 5000));
        assertEquals(session, EventSender.sessionId);
        assertEquals(session, recorder.sessionId);
        assertFalse(recorder.paused);
        assertEquals(1, recorder.recordedSeconds);
    }
}
