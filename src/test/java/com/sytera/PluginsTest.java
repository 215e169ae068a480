/*
 * Exercises the plugin layer under Robolectric: ad SDK start-up, request configuration and extras,
 * the consent manager's flow and consent string parsing, Unity Ads consent metadata, local
 * notification alarms and immersive mode. setUp gives each test a freshly built activity and a
 * reset consent state. consentIn builds a consent manager whose callbacks are recorded in order in
 * consentEvents, so assertions compare that list. Tests also rely on shared global state, namely
 * the MobileAds request configuration, the default shared preferences holding the IABTCF strings
 * and the Unity MetaData, which later calls within a test overwrite.
 */
package com.sytera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.View;

import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.mediation.MediationExtrasReceiver;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.UserMessagingPlatform;
import com.sytera.admob.mediation.unityads.AVUnityAdsOptions;
import com.sytera.admob.sdk.AVAdMobManager;
import com.sytera.jrplugins.AlarmReceiver;
import com.sytera.jrplugins.AndroidPlugins;
import com.sytera.jrplugins.ImmersiveController;
import com.sytera.plugininterface.avconsentmanagement.AVConsentCallback;
import com.sytera.plugininterface.avconsentmanagement.AVConsentManager;
import com.unity3d.ads.metadata.MetaData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PluginsTest {
    private Activity activity;
    /**
     * Each callback appends a short text, for example "updated true" or "loaded " plus the status,
     * so tests can check which callbacks ran and in what order.
     */
    private final List<String> consentEvents = new ArrayList<>();
    private final AVConsentCallback consentCallback = new AVConsentCallback() {
        @Override public void OnConsentInfoUpdated(boolean required) { consentEvents.add("updated " + required); }
        @Override public void OnConsentFormLoaded(int status) { consentEvents.add("loaded " + status); }
        @Override public void OnConsentFormClosed() { consentEvents.add("closed"); }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Clears consent answers kept from an earlier test so each test starts with none gathered.
        UserMessagingPlatform.getConsentInformation(activity).reset();
    }

    private AVConsentManager consentIn(boolean eea) {
        AVConsentManager manager = new AVConsentManager(activity, consentCallback, true);
        // The first argument picks the debug region, 1 when eea is true and 2 otherwise, so one
        // device can be tested both inside and outside the EEA.
        manager.SetDebugSettings(eea ? 1 : 2, "test-device");
        // Tests read consentEvents right after this returns, so for an online device Create's
        // callbacks must already have run.
        manager.Create(false, "ca-app-pub-1~2");
        return manager;
    }

    private void storeConsentStrings(String vendorConsents, String additionalConsent) {
        // Writes the keys the consent manager reads back, letting a test set exact vendor and
        // additional consent strings without showing a form.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("IABTCF_VendorConsents", vendorConsents)
                .putString("IABTCF_AddtlConsent", additionalConsent).apply();
    }

    @Test
    public void adMobInitialiseLogsAdaptersAndCallsBack() throws Exception {
        CountDownLatch initialised = new CountDownLatch(1);
        // The second argument is the completion callback; counting down the latch lets the test
        // block until initialisation reports back, for at most five seconds.
        new AVAdMobManager(activity, initialised::countDown, true).Initialise();
        assertTrue(initialised.await(5, TimeUnit.SECONDS));
        // Initialisation must log each mediation adapter's status, with at least one reported as
        // READY.
        assertTrue(ShadowLog.getLogsForTag("AVAdMobManager").stream()
                .anyMatch(log -> log.msg.contains("MEDIATION ADAPTER STATUS") && log.msg.contains("READY")));
    }

    @Test
    public void adMobRequestConfigFollowsRegionAndAge() {
        consentIn(true);
        AVAdMobManager manager = new AVAdMobManager(activity, () -> { }, false);

        // Underage at age 10 tags the request as under the age of consent, caps ads at PG and sets
        // the test devices.
        manager.SetRequestConfig(true, 10, new String[] {"device-a"});
        RequestConfiguration child = MobileAds.getRequestConfiguration();
        assertEquals(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE, child.getTagForUnderAgeOfConsent());
        assertEquals("PG", child.getMaxAdContentRating());
        assertEquals(Arrays.asList("device-a"), child.getTestDeviceIds());
        assertTrue(AVAdMobManager.IsUserUnderage());
        assertTrue(AVAdMobManager.IsInEEA());

        // Passing null for test devices leaves the earlier list in place; age 30 and not underage
        // gives MA and no child-directed treatment.
        manager.SetRequestConfig(false, 30, null);
        RequestConfiguration adult = MobileAds.getRequestConfiguration();
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE, adult.getTagForChildDirectedTreatment());
        assertEquals("MA", adult.getMaxAdContentRating());
        assertEquals("earlier test devices are kept", Arrays.asList("device-a"), adult.getTestDeviceIds());
        assertFalse(AVAdMobManager.IsUserUnderage());

        // Age 12 without the underage flag is still child-directed, with rating T, and age 6 gives
        // G, so the rating follows the age and not the flag alone.
        manager.SetRequestConfig(false, 12, null);
        assertEquals(RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE, MobileAds.getRequestConfiguration().getTagForChildDirectedTreatment());
        assertEquals("T", MobileAds.getRequestConfiguration().getMaxAdContentRating());
        manager.SetRequestConfig(true, 6, null);
        assertEquals("G", MobileAds.getRequestConfiguration().getMaxAdContentRating());
    }

    public static class OtherAdapter implements MediationExtrasReceiver { }

    @Test
    public void adMobVolumeAndAdRequestExtras() {
        AVAdMobManager manager = new AVAdMobManager(activity, () -> { }, false);
        // Volume 0 mutes the app; 0.5 unmutes it and becomes the app volume.
        manager.SetVolume(0f);
        assertTrue(MobileAds.isAppMuted());
        manager.SetVolume(0.5f);
        assertFalse(MobileAds.isAppMuted());
        assertEquals(0.5f, MobileAds.getAppVolume(), 0f);

        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        manager.SetAdapterExtras(OtherAdapter.class, extras);
        AdRequest request = manager.GetAdRequest().build();
        // The AdMob adapter bundle carries adw set to "true", and extras given for another adapter
        // reach the request unchanged.
        assertEquals("true", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("adw"));
        assertEquals("1", request.getNetworkExtrasBundle(OtherAdapter.class).getString("npa"));
    }

    @Test
    public void consentFlowInEeaLoadsShowsAndResets() {
        AVConsentManager manager = consentIn(true);
        // In the EEA, Create reports that consent is required and then loads a form with status
        // REQUIRED, in that order.
        assertEquals(Arrays.asList("updated true", "loaded " + ConsentInformation.ConsentStatus.REQUIRED), consentEvents);
        assertTrue(manager.ShouldShowConsentForm());
        assertFalse(manager.CanRequestAds());
        assertTrue(manager.CanUpdateConsentStatus());

        // Showing the form here closes it with consent obtained, after which ads may be requested.
        manager.ShowConsentForm();
        assertTrue(consentEvents.contains("closed"));
        assertTrue(manager.CanRequestAds());
        assertFalse("consent obtained", manager.ShouldShowConsentForm());

        // Reset drops the gathered consent, so ads are blocked and the status can no longer be
        // updated.
        manager.ResetConsentState();
        assertFalse(manager.CanRequestAds());
        assertFalse(manager.CanUpdateConsentStatus());
    }

    @Test
    public void consentOutsideEeaNeedsNoForm() {
        AVConsentManager manager = consentIn(false);
        assertEquals(Arrays.asList("updated false"), consentEvents);
        assertTrue(manager.CanRequestAds());
        // Where consent is not required, any network counts as consented, here id 755.
        assertTrue("not required answers true", manager.GetConsentForNetwork(755));
        // With no form needed, ShowConsentForm still reports closed, so callers still get an end
        // to the flow.
        manager.ShowConsentForm();
        assertEquals("closed", consentEvents.get(consentEvents.size() - 1));
    }

    @Test
    public void consentCreateRetriesAfterTenSecondsWhenOffline() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, Create must neither call back nor allow ads.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AVConsentManager manager = consentIn(false);
        assertTrue(consentEvents.isEmpty());
        assertFalse(manager.CanRequestAds());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Polls every 200 ms for up to 15 seconds, which leaves room for the retry ten seconds
        // after the failed attempt; the single "updated false" shows it ran once.
        long deadline = System.currentTimeMillis() + 15000;
        while (consentEvents.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertEquals(Arrays.asList("updated false"), consentEvents);
    }

    @Test
    public void consentStringsAndNetworks() {
        AVConsentManager manager = consentIn(true);
        storeConsentStrings("0101", "1~35.41.3234");
        assertEquals("0101", manager.GetConsentString());
        assertEquals("1~35.41.3234", manager.GetConsentStringForNonIABReg());
        // Vendor ids are 1-based positions in the vendor string: in "0101" id 2 reads the second
        // character '1' and id 1 the first '0'; id 5 lies past the four characters and id 0 has no
        // position, so both give false.
        assertTrue(manager.GetConsentForNetwork(2));
        assertFalse(manager.GetConsentForNetwork(1));
        assertFalse("past the string", manager.GetConsentForNetwork(5));
        assertFalse(manager.GetConsentForNetwork(0));

        // In spec 1 the ids after the tilde are dot-separated; 41 matches an entry, while 4 is
        // only part of 41 and does not count.
        assertTrue(manager.GetConsentForNetworkWithoutIABReg(41));
        assertFalse("whole ids only", manager.GetConsentForNetworkWithoutIABReg(4));

        storeConsentStrings("", "2~35.41~dv.89");
        // In spec 2 the consented ids sit between the first and second tilde, so 35 is found,
        // while 89 appears only in the dv section of disclosed ids.
        assertTrue("spec 2 reads between the separators", manager.GetConsentForNetworkWithoutIABReg(35));
        assertFalse("disclosed only", manager.GetConsentForNetworkWithoutIABReg(89));
        storeConsentStrings("", "2~dv.35");
        assertFalse(manager.GetConsentForNetworkWithoutIABReg(35));
        storeConsentStrings("", "3~35");
        // Spec 3 is not read, so it gives no consent, and neither does an empty string.
        assertFalse("unknown spec", manager.GetConsentForNetworkWithoutIABReg(35));
        storeConsentStrings("", "");
        assertFalse(manager.GetConsentForNetworkWithoutIABReg(35));
    }

    @Test
    public void unityAdsConsentFollowsAgeAndAdditionalConsent() {
        consentIn(true);
        AVAdMobManager manager = new AVAdMobManager(activity, () -> { }, false);
        AVUnityAdsOptions options = new AVUnityAdsOptions();
        options.Initialise(activity);
        // Initialise must set the vendor id the consent checks look for; the same id appears in
        // the additional consent strings below.
        assertEquals(3234, options.VendorId());

        manager.SetRequestConfig(true, 10, null);
        // For an underage user, SetConsent marks ads non-behavioural, reports the user below the
        // age limit and gives no GDPR consent.
        options.SetConsent();
        assertEquals(true, MetaData.getCommitted("user.nonbehavioral"));
        assertEquals(false, MetaData.getCommitted("privacy.useroveragelimit"));
        assertEquals(false, MetaData.getCommitted("gdpr.consent"));

        // An adult with the vendor id listed in the additional consent string gets both the age
        // limit and GDPR consent flags set to true.
        storeConsentStrings("", "1~35.3234");
        manager.SetRequestConfig(true, 20, null);
        options.SetConsent();
        assertEquals(true, MetaData.getCommitted("privacy.useroveragelimit"));
        assertEquals(true, MetaData.getCommitted("gdpr.consent"));

        // Removing the vendor id from the string withdraws GDPR consent at the next SetConsent.
        storeConsentStrings("", "1~35");
        options.SetConsent();
        assertEquals(false, MetaData.getCommitted("gdpr.consent"));
    }

    @Test
    public void notificationsAreScheduledClearedAndPosted() {
        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager shadowAlarms = shadowOf(alarms);
        long now = System.currentTimeMillis();

        // The delay is seconds given as text, so "60" schedules the alarm 60000 ms ahead, allowing
        // two seconds of drift.
        AndroidPlugins.pushNotificationsStart("Come back", 1, "60", activity);
        ShadowAlarmManager.ScheduledAlarm once = shadowAlarms.peekNextScheduledAlarm();
        assertEquals(now + 60000, once.getTriggerAtMs(), 2000);

        // Delay and interval are seconds as text; "86400" becomes the daily interval of 86400000
        // ms checked below.
        AndroidPlugins.repeatNotification("Daily", 2, "3600", "86400", activity);
        AndroidPlugins.repeatWeeklyNotification("Weekly", 3, 30, 9, 2, activity);
        // Midnight today, already past.
        AndroidPlugins.repeatMonthlyNotification("Monthly", 4, 0, 0, Calendar.getInstance().get(Calendar.DATE), activity);
        // One alarm per call: the one-off, daily, weekly and monthly ones.
        assertEquals(4, shadowAlarms.getScheduledAlarms().size());
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowAlarms.getScheduledAlarms()) {
            // 604800000 ms is one week, so this selects the weekly and monthly alarms, whose first
            // trigger must still lie ahead, even for the monthly one set to midnight today.
            if (alarm.getIntervalMs() >= 604800000L) {
                assertTrue("weekly and monthly alarms lie ahead", alarm.getTriggerAtMs() > now);
            }
        }
        assertTrue(shadowAlarms.getScheduledAlarms().stream().anyMatch(a -> a.getIntervalMs() == 86400000L));

        // Clearing id 1 cancels only the one-off alarm, leaving three.
        AndroidPlugins.pushNotificationsClear(1, activity);
        assertEquals(3, shadowAlarms.getScheduledAlarms().size());
        // Gives the package a known versionCode for getBundleVersion to read back.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).versionCode = 7;
        assertEquals(7, AndroidPlugins.getBundleVersion(activity));

        // The game's launcher activity, which the notification opens.
        ComponentName launcher = new ComponentName(activity, Activity.class);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // The notification opens the launcher activity, so one is registered with a MAIN and
        // LAUNCHER filter before the alarm fires.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(launcher, filter);

        // Calls the receiver directly instead of waiting for the alarm; the name extra becomes the
        // notification's text.
        new AlarmReceiver().onReceive(activity, new Intent(activity, AlarmReceiver.class).putExtra("name", "Come back"));
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = shadowOf(notifications).getNotification(0);
        assertNotNull(posted);
        assertEquals("ZenraVex Play-Test", posted.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Come back", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The notification must cancel itself when tapped, and its sound must point at the app's
        // raw resource named notif.
        assertTrue((posted.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertTrue(posted.sound.toString().endsWith("/" + activity.getResources().getIdentifier("notif", "raw", activity.getPackageName())));
    }

    @Test
    public void immersionHidesAndShowsSystemUi() {
        View decor = activity.getWindow().getDecorView();
        AndroidPlugins.enableImmersion(activity);
        // The first call creates the controller and leaves the visibility flags at 0; only a later
        // call hides the bars.
        assertEquals("the first call only creates the controller", 0, decor.getSystemUiVisibility());
        AndroidPlugins.enableImmersion(activity);
        int hidden = decor.getSystemUiVisibility();
        assertTrue((hidden & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0);
        assertTrue((hidden & View.SYSTEM_UI_FLAG_IMMERSIVE) != 0);

        ImmersiveController controller = new ImmersiveController(activity);
        // Regaining focus while hidden hides the bars again, now with the sticky immersive flag.
        controller.onWindowFocusChanged(true);
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY) != 0);
        // Showing the bars leaves only the layout flags, so content keeps its full-screen layout
        // while the bars are visible.
        controller.showSystemUI();
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN,
                decor.getSystemUiVisibility());
        controller.onWindowFocusChanged(true);
        assertEquals("shown bars stay shown", View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN,
                decor.getSystemUiVisibility());
        controller.onResume();
        assertEquals(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN,
                decor.getSystemUiVisibility());
        // Once shown, the bars stayed shown on focus and on resume; only after hideSystemUI does
        // onResume hide them again.
        controller.hideSystemUI();
        controller.onResume();
        assertTrue((decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE) != 0);
    }
}
