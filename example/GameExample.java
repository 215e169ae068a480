/*
 * The start: an example that does the game's part and no more, on Robolectric standing in for the
 * device (see the README). The game's activity shows a SurfaceView and calls the plug-ins as the
 * Unity game does; the play-test server stand-in runs in-process. It prints what came back and
 * asserts nothing. Options come from -D settings on the command line (see the README).
 */
package example;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;

import androidx.preference.PreferenceManager;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.sytera.admob.mediation.unityads.AVUnityAdsOptions;
import com.sytera.admob.sdk.AVAdMobManager;
import com.sytera.jrplugins.AndroidPlugins;
import com.sytera.plugininterface.avconsentmanagement.AVConsentCallback;
import com.sytera.plugininterface.avconsentmanagement.AVConsentManager;
import com.unity3d.ads.metadata.MetaData;
import com.zenravex.core.EventSender;
import com.zenravex.core.SessionHelper;
import com.zenravex.core.ZenraVex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowAlarmManager;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import device.DeviceStandIn;
import device.ShadowDeviceSurface;
import device.ShadowVideoEncoder;
import server.PlayTestServer;

/**
 * Runs on Robolectric in instrumentation-test looper mode, where the main looper has a thread of
 * its own, so main-thread work below goes through runOnMainSync. The two custom shadows are active
 * for the whole run.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
@Config(shadows = {ShadowVideoEncoder.class, ShadowDeviceSurface.class})
public class GameExample {

    /** The game's activity: its content is the game's SurfaceView. */
    public static class GameActivity extends Activity {
        /**
         * Package-private so that play() can hand this same view to ZenraVex.Create.
         */
        SurfaceView gameView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            gameView = new SurfaceView(this);
            setContentView(gameView);
        }
    }

    // Reads a -D system property. The fallback applies only when the property is unset, so -Dage=
    // gives an empty string and the parseInt below throws.
    private static String option(String name, String fallback) {
        return System.getProperty(name, fallback);
    }

    private static void print(String line) {
        System.out.println("[game] " + line);
    }

    @Test
    public void play() throws Exception {
        String developer = option("developer", "acme");
        String project = option("project", "runner");
        int age = Integer.parseInt(option("age", "10"));
        // parseBoolean returns true only for "true" in any letter case, so "yes" or "1" gives
        // false.
        boolean eea = Boolean.parseBoolean(option("eea", "true"));
        String event = option("event", "Jump");
        String startEvent = option("startEvent", "LevelStart");
        // Kept as text because the notification calls below take their seconds as strings.
        String alarmSeconds = option("alarmSeconds", "60");

        // The play-test servers, with short sessions for the example.
        Properties settings = new Properties();
        // The path is relative to the working directory; a missing file throws and ends the run
        // before any server starts.
        try (InputStream in = Files.newInputStream(Paths.get("stubs/server/session.properties"))) {
            settings.load(in);
        }
        // These are set after load, so they override the same keys in the file.
        settings.setProperty("startEvents", startEvent);
        settings.setProperty("maxSeconds", option("maxSeconds", "4"));
        settings.setProperty("chunkSeconds", option("chunkSeconds", "2"));
        // Port 0 is passed, and the port actually used is read back with server.port(). The data
        // directory is a new temp directory each run and is not removed here.
        PlayTestServer server = PlayTestServer.start(0, Files.createTempDirectory("play-test-server"), settings);
        // JVM-wide proxy settings: from here on, HTTPS connections that use the default proxy
        // selector, OkHttp clients built without a proxy among them, go to the local server as
        // their proxy.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.port()));

        // The device and the app, as they are before the game starts.
        GameActivity[] started = new GameActivity[1];
        // runOnMainSync blocks until the lambda has run on the main thread. The one-slot array
        // carries the activity out, because a lambda cannot assign a local. setup() drives the
        // activity through create, start and resume.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() ->
                started[0] = Robolectric.buildActivity(GameActivity.class).setup().get());
        GameActivity activity = started[0];
        DeviceStandIn.connect(activity);
        DeviceStandIn.installCodecs();
        // WorkManager.initialize may run only once per process and must come before any
        // getInstance; its internal tasks run on a single-thread executor.
        WorkManager.initialize(activity, new Configuration.Builder().setTaskExecutor(Executors.newSingleThreadExecutor()).build());
        ComponentName launcher = new ComponentName(activity, GameActivity.class);
        IntentFilter launch = new IntentFilter(Intent.ACTION_MAIN);
        launch.addCategory(Intent.CATEGORY_LAUNCHER);
        // Registers GameActivity with a MAIN/LAUNCHER filter in the shadow package manager, so a
        // launcher query for this package resolves to it.
        Shadows.shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        Shadows.shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, launch);

        // Consent first, as the game asks before it loads ads.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("IABTCF_VendorConsents", option("vendorConsents", "1".repeat(800)))
                .putString("IABTCF_AddtlConsent", option("additionalConsent", "2~89.3234~dv.")).apply();
        AVConsentManager consent = new AVConsentManager(activity, new AVConsentCallback() {
            @Override public void OnConsentInfoUpdated(boolean required) { print("consent info updated, privacy options required = " + required); }
            @Override public void OnConsentFormLoaded(int status) { print("consent form loaded, status = " + status); }
            @Override public void OnConsentFormClosed() { print("consent form closed"); }
        }, false);
        consent.SetDebugSettings(eea ? 1 : 2, "example-device");
        // The first argument is true exactly when age is below AVAdMobManager.AgeOfConsent. Create
        // has finished on the main thread before ShowConsentForm is posted in a runOnMainSync of
        // its own.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> consent.Create(age < AVAdMobManager.AgeOfConsent, "ca-app-pub-0~0"));
        InstrumentationRegistry.getInstrumentation().runOnMainSync(consent::ShowConsentForm);
        // Read on the test thread after both main-thread calls have returned.
        print("CanRequestAds = " + consent.CanRequestAds() + ", ShouldShowConsentForm = " + consent.ShouldShowConsentForm()
                + ", CanUpdateConsentStatus = " + consent.CanUpdateConsentStatus());
        print("consent for AdMob (755) = " + consent.GetConsentForNetwork(755)
                + ", for Unity Ads without IAB (3234) = " + consent.GetConsentForNetworkWithoutIABReg(3234));

        // Ads.
        CountDownLatch initialised = new CountDownLatch(1);
        // The manager's callback counts the latch down. await returns false if 5 s pass without
        // it, and that false is printed, not thrown.
        AVAdMobManager ads = new AVAdMobManager(activity, initialised::countDown, false);
        ads.SetRequestConfig(eea, age, new String[] {"example-test-device"});
        ads.Initialise();
        print("AdMob initialised = " + initialised.await(5, TimeUnit.SECONDS));
        ads.SetVolume(Float.parseFloat(option("volume", "0.5")));
        // Read back from the global MobileAds state to show what SetRequestConfig and SetVolume
        // applied.
        RequestConfiguration config = MobileAds.getRequestConfiguration();
        print("request configuration: underAgeOfConsent = " + config.getTagForUnderAgeOfConsent()
                + ", childDirected = " + config.getTagForChildDirectedTreatment()
                + ", maxAdContentRating = " + config.getMaxAdContentRating() + ", testDevices = " + config.getTestDeviceIds()
                + ", volume = " + MobileAds.getAppVolume() + ", muted = " + MobileAds.isAppMuted());
        AdRequest request = ads.GetAdRequest().build();
        print("ad request AdMob extras: adw = " + request.getNetworkExtrasBundle(AdMobAdapter.class).getString("adw"));
        AVUnityAdsOptions unityAds = new AVUnityAdsOptions();
        unityAds.Initialise(activity);
        unityAds.SetConsent();
        print("Unity Ads metadata: user.nonbehavioral = " + MetaData.getCommitted("user.nonbehavioral")
                + ", privacy.useroveragelimit = " + MetaData.getCommitted("privacy.useroveragelimit")
                + ", gdpr.consent = " + MetaData.getCommitted("gdpr.consent"));

        // Immersive mode and notifications.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> {
            AndroidPlugins.enableImmersion(activity);
            AndroidPlugins.enableImmersion(activity);
        });
        // The decor view's system UI flags, printed in hex, as they stand after both
        // enableImmersion calls.
        print("system UI flags = 0x" + Integer.toHexString(activity.getWindow().getDecorView().getSystemUiVisibility()));
        print("bundle version = " + AndroidPlugins.getBundleVersion(activity));
        // Schedules notifications with ids 1 to 4; the clear call below names id 2, the repeating
        // one scheduled with 86400.
        AndroidPlugins.pushNotificationsStart("Your lives are full!", 1, alarmSeconds, activity);
        AndroidPlugins.repeatNotification("Daily reward", 2, alarmSeconds, "86400", activity);
        AndroidPlugins.repeatWeeklyNotification("Weekly league", 3, 0, 18, 6, activity);
        AndroidPlugins.repeatMonthlyNotification("Monthly pass", 4, 0, 12, 1, activity);
        AndroidPlugins.pushNotificationsClear(2, activity);
        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            // Integer division truncates, so a trigger 59,999 ms away prints as 59 s, and a
            // one-shot alarm has interval 0, so it prints as repeating every 0 s.
            print("alarm scheduled: in " + (alarm.getTriggerAtMs() - System.currentTimeMillis()) / 1000 + " s, repeating every "
                    + alarm.getIntervalMs() / 1000 + " s");
        }
        ShadowAlarmManager.ScheduledAlarm first = alarms.peekNextScheduledAlarm();
        // The alarm is fired on the main thread; waitForIdleSync then lets the work it posted
        // finish before the notification is read.
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> alarms.fireAlarm(first));
        InstrumentationRegistry.getInstrumentation().waitForIdleSync();
        // Reads the notification posted with id 0; when none was posted this is null and prints as
        // none.
        Notification posted = Shadows.shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
        print("notification posted: " + (posted == null ? "none" : posted.extras.getCharSequence(Notification.EXTRA_TITLE)
                + ": " + posted.extras.getCharSequence(Notification.EXTRA_TEXT)));

        // The play-test SDK, created from a thread of the game's own.
        Thread creation = new Thread(() -> ZenraVex.Create(activity, activity.gameView, developer, project, true, false, null));
        // join waits for Create to return, so the prints below read the state it left.
        creation.start();
        creation.join();
        print("stored device id = " + SessionHelper.getPreference("AVClearViewDeviceId") + ", session = " + EventSender.sessionId);
        // Kept because the session-start event below may replace EventSender.sessionId, and the
        // server's file for the recorded session is named by this id.
        String recordedSession = EventSender.sessionId;
        ZenraVex.LogEvent(event, 1);
        ZenraVex.ToggleBookmark("Boss fight", true);
        Thread.sleep(500);
        // A DOWN and then an UP at (100, 200), each stamped with its own uptime, go through the
        // window callback on the main thread, the same way framework input does.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            InstrumentationRegistry.getInstrumentation().runOnMainSync(() ->
                    activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, action, 100, 200, 0)));
        }
        Path sessionFile = server.dataDir().resolve("sessions").resolve(recordedSession + ".json");
        long deadline = System.currentTimeMillis() + 60000;
        // Polls every 250 ms, for up to 60 s, until the session file contains "final":true; after
        // the deadline the run simply goes on.
        while (!Files.readString(sessionFile).contains("\"final\":true") && System.currentTimeMillis() < deadline) {
            Thread.sleep(250);
        }
        Thread.sleep(2000);
        ZenraVex.LogEvent(startEvent);
        print("session-start event gave session = " + EventSender.sessionId);
        InstrumentationRegistry.getInstrumentation().runOnMainSync(() -> ZenraVex.getInstance().recorder.abort());

        print("server kept in " + server.dataDir() + ":");
        try (Stream<Path> files = Files.walk(server.dataDir())) {
            // The stream's iterator is cast to Iterable so for-each can walk it; sorting by path
            // keeps the listing order stable from run to run.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                String name = server.dataDir().relativize(file).toString();
                // && binds tighter than ||, so text covers .jsonl, .json and logcat*.txt. For
                // example, notes.txt is not text, while logcat-1.txt is text but the next test
                // skips its lines.
                boolean text = name.endsWith(".jsonl") || name.endsWith(".json") || name.endsWith(".txt") && name.startsWith("logcat");
                print("  " + name + " (" + Files.size(file) + " bytes)");
                if (text && !name.startsWith("logcat")) {
                    for (String line : Files.readAllLines(file)) {
                        // Lines over 600 characters are cut to their first 600 plus "...", so a
                        // 900-character line prints as 603.
                        print("    " + (line.length() > 600 ? line.substring(0, 600) + "..." : line));
                    }
                }
            }
        }
        // Stopped only after the listing, which reads the server's data directory.
        server.stop();
    }
}
