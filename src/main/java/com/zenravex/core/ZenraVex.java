/*
 * Starts an analytics and recording session for the host app. The static Create call fills shared
 * SessionHelper and EventSender state and runs startCreate on a lazily built singleton.
 * startCreate moves creationStatus from 1 through 2 to 3 and builds a ScreenRecorder. It gathers
 * the app version and memory figures, then either registers the device when no id is stored or
 * starts a session with the stored id. Both requests post hand-built JSON through OkHttp
 * synchronously and hand the response's "data" object to SessionHelper.startSession. The class
 * also offers LogEvent overloads that funnel into EventSender.logEvent, a bookmark toggle over
 * DeviceStateMonitor.bookmarks, and the first-session estimate that is sent with registration.
 */
package com.zenravex.core;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.opengl.EGL14;
import android.opengl.GLES10;
import android.os.Build;
import android.os.Process;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

public class ZenraVex {
    public String clientKey;
    public Activity activity;

    /**
     * Replaced with a fresh UploadLimits on every Create call, even when startCreate then returns
     * early.
     */
    public static UploadLimits sessionState;

    /**
     * 1 means creation has not started, 2 means it is in progress, and 3 means it has ended.
     * Status 3 is set after the no-network shortcut and after each server call, whether or not
     * that call succeeded.
     */
    public static int creationStatus = 1;
    public static Date creationTime;
    public static String sdkPlatform = "android";

    /**
     * Built on first use by getInstance and shared by all static entry points.
     */
    public static ZenraVex instance;

    /**
     * Assigned only when startCreate gets past both the status check and the network check;
     * otherwise it keeps its previous value, null on a first run.
     */
    public ScreenRecorder recorder;

    /**
     * The SessionHelper fields are set before startCreate because the creation path reads them.
     * The EventSender device id is read afterwards, so an id stored by a registration during
     * creation is picked up.
     */
    public static void Create(final Activity activity, SurfaceView surfaceView, final String clientId, final String projectId, final boolean debug, final boolean consentForm, final String optionalSessionId) {
        // Stamped on every call, including repeat calls where startCreate returns at the status
        // guard.
        creationTime = Calendar.getInstance().getTime();
        SessionHelper.logDebug("Creation started");

        SessionHelper.activity = activity;
        SessionHelper.debugLogging = debug;
        SessionHelper.consentFormEnabled = consentForm;
        SessionHelper.sessionId = optionalSessionId;

        sessionState = new UploadLimits();
        getInstance().startCreate(activity, surfaceView, clientId, projectId);

        EventSender.developerKey = clientId;
        EventSender.projectKey = projectId;
        EventSender.deviceId = SessionHelper.getPreference("AVClearViewDeviceId");
    }

    private void startCreate(Activity activity, SurfaceView surfaceView, String clientId, String projectId) {
        SessionHelper.logDebug("Creation in progress");
        this.activity = activity;

        // The activity is replaced before this guard, but a second Create after creation has begun
        // or ended does nothing more, so registration or session start runs once while these
        // statics live.
        if (creationStatus != 1) {
            return;
        }

        creationStatus = 2;

        // Without a network, the status goes straight to 3 and no recorder or server request is
        // made.
        if (!SessionHelper.isNetworkConnected()) {
            SessionHelper.logDebug("No internet available! Short-circuiting to CreationStatus.Created and exiting.");
            creationStatus = 3;
            return;
        }

        recorder = new ScreenRecorder( activity, surfaceView, clientId, projectId);

        SessionHelper.logDebug("Recorder Instance created.");

        String sdkVersionString;
        try {
            // Takes the version name of the host app's own package; any failure yields "Unknown".
            PackageInfo pInfo = getInstance().activity.getPackageManager().getPackageInfo(getInstance().activity.getPackageName(), 0);
            sdkVersionString = pInfo.versionName;
        } catch (Exception ex) {
            sdkVersionString = "Unknown";
        }
        EventSender.appVersion = sdkVersionString;

        ActivityManager activityManager = (ActivityManager)getInstance().activity.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memInfo);
        // Converts bytes to MiB by dividing by 1048576 (2^20); for example, a totalMem of
        // 3221225472 gives 3072. availMem is the free RAM figure, and it is later sent in the
        // "storageFreeMB" field.
        final int intTotalRamMB = (int)(memInfo.totalMem / 1048576L);
        final int intFreeRamMB = (int)(memInfo.availMem / 1048576L);

        // Called before the device-id check, so it writes its IVM_HasOpened marker on every path
        // that reaches this line.
        final int intFirstSession = GetFirstSessionPlausibility(getInstance().activity);
        String savedDeviceId = SessionHelper.getPreference("AVClearViewDeviceId");

        // An empty stored id selects registration, which stores the id the server returns.
        // Otherwise the stored id is used to start a session.
        if (savedDeviceId.isEmpty()) {
            registerDevice(clientId, projectId, intTotalRamMB, intFirstSession, intFreeRamMB);
        } else {
            getSessionData(savedDeviceId, clientId, projectId, intFreeRamMB);
        }
    }

    /**
     * Posts device and app details to the session-start endpoint and passes the response's "data"
     * object to SessionHelper.startSession. Every outcome, including server errors and exceptions,
     * ends with creationStatus set to 3.
     */
    private void getSessionData(String deviceId, String developerKey, String projectId, int intFreeRamMB) {
        SessionHelper.logDebug("Beginning to Start Session... SDK = " + sdkPlatform);

        // The JSON text is built by concatenating ServerApi field helpers. The final argument is
        // false only for the last field, which is followed directly by the closing brace. The
        // timezone value is the zone's offset from UTC in milliseconds at the current instant,
        // including daylight saving; for example, UTC+2 gives 7200000.
        String jsonTemplate =
                "{" +
                        ServerApi.stringField("developer", developerKey, true) +
                        ServerApi.stringField("project", projectId, true) +
                        ServerApi.stringField("device", deviceId, true) +
                        ServerApi.stringField("osVersion", Build.VERSION.RELEASE, true) +
                        ServerApi.intField("apiLevel", Build.VERSION.SDK_INT, true) +
                        ServerApi.stringField("appVersion", EventSender.appVersion, true) +
                        ServerApi.stringField("sdk", sdkPlatform, true) +
                        ServerApi.stringField("sdkVersion", "1.7.3", true) +
                        ServerApi.intField("timezone", Calendar.getInstance().getTimeZone().getOffset(Calendar.getInstance().getTime().getTime()), true) +
                        ServerApi.intField("storageFreeMB", intFreeRamMB, false) +
                        "}";

        RequestBody body = RequestBody.create(jsonTemplate, ServerApi.JSON_TYPE);
        Request request = new Request.Builder()
                .url("https://" + developerKey + "poll.telemetry.example/device/session/start")
                .post(body)
                .build();

        // try-with-resources closes the response. A successful HTTP status can still carry an
        // "error" object inside "data"; that object is logged, and no session is started.
        try (Response response = ServerApi.client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                String responseText = response.body().string();
                SessionHelper.logDebug("StartSession success. ReturnJSON =\n" + responseText);
                JSONObject responseData = new JSONObject(responseText).getJSONObject("data");
                if (responseData.has("error")) {
                    SessionHelper.logDebug("Error");
                    JSONObject error = responseData.getJSONObject("error");
                    Log.e("ZenraVex.Core", "StartSession failed! Code: " + error.getInt("code") + ". Message: " + error.getString("message"));
                } else {
                    SessionHelper.logDebug("StartSession success. Loading session data.");
                    // The server's country is stored as a preference before the session data is
                    // loaded.
                    SessionHelper.setPreference("com.zenravex.core.country", responseData.getString("country"));
                    SessionHelper.startSession(responseData);
                }
            } else {
                SessionHelper.logDebug("StartSession failed! Something went wrong contacting the server. Code: " + response.code() + ". Message: " + response.message());
            }
        } catch (Exception e) {
            SessionHelper.logDebug("StartSession failed! Something went wrong contacting the server. " + SessionHelper.describeException(e));
        }

        // Reached after success, error and exception alike, because neither branch nor the catch
        // returns.
        creationStatus = 3;
    }

    /**
     * Collects display, CPU, GPU, carrier, country and H.264 encoder details and posts them to the
     * register endpoint. On success it stores the returned device id and country and starts the
     * session.
     */
    private void registerDevice(String developerKey, String projectId, int intTotalRamMB, int intFirstSession, int intFreeRamMB) {
        DisplayMetrics displayMetrics = getInstance().activity.getResources().getDisplayMetrics();
        String resolution = displayMetrics.widthPixels + "x" + displayMetrics.heightPixels;

        // SUPPORTED_ABIS[0] is the device's most preferred ABI, so the value reads like "hardware
        // (arm64-v8a)".
        String processor = Build.HARDWARE + " ("+ Build.SUPPORTED_ABIS[0] + ")";

        // GL strings need a current EGL context; otherwise fall back to Vulkan and the sysfs/proc files
        String gpuName = null;
        // glGetString needs an EGL context current on this thread, so it is called only when one
        // exists.
        if (EGL14.eglGetCurrentContext() != EGL14.EGL_NO_CONTEXT) {
            gpuName = GLES10.glGetString(GLES10.GL_VENDOR);
        }

        // The fallback order is GL vendor, Vulkan vendor, three system files read with
        // readFirstLine (which gives null for a missing or unreadable file), then Build.HARDWARE.
        // Each later source is consulted only while gpuName is still null.
        if (gpuName == null) {
            gpuName = NativeGpuInfo.getVulkanGpuVendor();
        }
        if (gpuName == null)
        {
            gpuName = readFirstLine("/sys/class/kgsl/kgsl-3d0/gpu_model");
        }
        if (gpuName == null)
        {
            gpuName = readFirstLine("/proc/gpuinfo");
        }
        if (gpuName == null) {
            gpuName = readFirstLine("/sys/class/kgsl/kgsl-3d0/gpu_pwrlevel");
        }
        if (gpuName == null) {
            gpuName = Build.HARDWARE;
        }

        String carrier = "";
        String country = "";
        // Carrier and country stay empty on devices without telephony. Each lookup has its own
        // catch, so a failure in one does not lose the other.
        if (getInstance().activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
            TelephonyManager tManager = (TelephonyManager)getInstance().activity.getSystemService(Context.TELEPHONY_SERVICE);
            try {
                country = tManager.getNetworkCountryIso();
            } catch (Exception e)
            {
                SessionHelper.logDebug("Can't get Country ISO." + SessionHelper.describeException(e));
                country = "";
            }

            try {
                carrier = tManager.getSimOperatorName();
            } catch (Exception e)
            {
                SessionHelper.logDebug("Can't get Sim Operator Name." + SessionHelper.describeException(e));
                carrier = "";
            }
        }

        // names of the H.264 encoders on this device
        ArrayList<String> encodersList = new ArrayList<String>();
        // ALL_CODECS lists every codec on the device. The name of each encoder that declares the
        // "video/avc" (H.264) MIME type is added to the list.
        MediaCodecList allCodecs = new MediaCodecList(MediaCodecList.ALL_CODECS);
        MediaCodecInfo[] encoders = allCodecs.getCodecInfos();
        for (int i = 0; i < encoders.length; i++) {
            if (encoders[i].isEncoder()) {
                String[] types = encoders[i].getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase("video/avc")) {
                        encodersList.add(encoders[i].getName());
                    }
                }
            }
        }

        // Every name is followed by ";", so two encoders give "a;b;" and no encoders give an empty
        // string.
        String encoderNames = "";
        for (String s : encodersList) {
            encoderNames += s + ";";
        }

        SessionHelper.logDebug("Beginning to Register Device... SDK = " + sdkPlatform);

        // Uses the same field format as session start. "first" carries the 0 to 100 score from
        // GetFirstSessionPlausibility, and "storageFreeMB" again carries free RAM.
        String jsonTemplate = "{" +
                ServerApi.stringField("developer", developerKey, true) +
                ServerApi.stringField("project", projectId, true) +
                ServerApi.stringField("country", country, true) +
                ServerApi.stringField("osVersion", Build.VERSION.RELEASE, true) +
                ServerApi.intField("apiLevel", Build.VERSION.SDK_INT, true) +
                ServerApi.stringField("platform", "ANDROID", true) +
                ServerApi.intField("ramMB", intTotalRamMB, true) +
                ServerApi.stringField("screenResolution", resolution, true) +
                ServerApi.stringField("cpu", processor, true) +
                ServerApi.stringField("gpu", gpuName, true) +
                ServerApi.stringField("manufacturer", Build.MANUFACTURER, true) +
                ServerApi.stringField("model", Build.MODEL, true) +
                ServerApi.stringField("carrier", carrier, true) +
                ServerApi.stringField("appVersion", EventSender.appVersion, true) +
                ServerApi.stringField("sdk", sdkPlatform, true) +
                ServerApi.stringField("sdkVersion", "1.7.3", true) +
                ServerApi.intField("timezone", Calendar.getInstance().getTimeZone().getOffset(Calendar.getInstance().getTime().getTime()), true) +
                ServerApi.intField("storageFreeMB", intFreeRamMB, true) +
                ServerApi.intField("first", intFirstSession, true) +
                ServerApi.stringField("encoders", encoderNames, false) +
                "}";

        RequestBody body = RequestBody.create(jsonTemplate, ServerApi.JSON_TYPE);
        Request request = new Request.Builder()
                .url("https://" + developerKey + "poll.telemetry.example/device/register")
                .post(body)
                .build();

        try (Response response = ServerApi.client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                JSONObject responseData = new JSONObject(response.body().string()).getJSONObject("data");
                // An "error" object inside "data" is logged, and nothing is stored.
                if (responseData.has("error")) {
                    JSONObject error = responseData.getJSONObject("error");
                    Log.e("ZenraVex.Core", "Register failed! Code: " + error.getInt("code") + ". Message: " + error.getString("message"));
                } else {
                    if (responseData.has("device")) {
                        JSONObject deviceData = responseData.getJSONObject("device");
                        String deviceId = deviceData.getString("id");
                        SessionHelper.setPreference("AVClearViewDeviceId", deviceId);
                        // The id is read back from preferences into EventSender.deviceId, so both
                        // hold the same stored value before the session starts.
                        EventSender.deviceId = SessionHelper.getPreference("AVClearViewDeviceId");

                        SessionHelper.setPreference("com.zenravex.core.country", deviceData.getString("country"));

                        SessionHelper.startSession(responseData);
                    } else {
                        // A success reply without a "device" object only logs; no id is stored, so
                        // the next creation tries registration again.
                        Log.e("ZenraVex.Core", "Init ERROR. No device data found!");
                    }
                }
            } else {
                Log.e("ZenraVex.Core", "Init failed! Something went wrong contacting the server. Code: " + response.code() + ". Message: " + response.message());
            }
        } catch (Exception e) {
            ErrorLogger.logException(e, new StringBuilder("Init failed! Something went wrong contacting the server. "),
                    "ZenraVex.Core");
        }

        // Like session start, this runs after every outcome, so creation counts as finished even
        // when registration failed.
        creationStatus = 3;
    }

    /**
     * Finds or creates the group with this name in DeviceStateMonitor.bookmarks and records a
     * timestamped on/off sample. A null name throws at the equals call. A group whose "samples"
     * entry has another type fails on the cast.
     */
    public static void ToggleBookmark(String name, boolean bookmarkState) {
        HashMap<String, Object> bookmarkGroup = null;
        ArrayList<HashMap<String, Object>> bookmarkArray = null;

        for (int i = 0; i < DeviceStateMonitor.bookmarks.size(); i++) {
            // The list is searched linearly by name, and the first match wins. Each entry is cast
            // to a HashMap, and an entry without "samples" leaves bookmarkArray null so that one
            // is created below.
            if (name.equals(((HashMap<?, ?>) DeviceStateMonitor.bookmarks.get(i)).get("name"))) {
                bookmarkGroup = (HashMap<String, Object>) DeviceStateMonitor.bookmarks.get(i);
                bookmarkArray = (ArrayList<HashMap<String, Object>>) bookmarkGroup.get("samples");
                break;
            }
        }

        // A new group gets only its name here and is appended to the shared list; its sample list
        // is added in the next step.
        if (bookmarkGroup == null) {
            bookmarkGroup = new HashMap<>();
            bookmarkGroup.put("name", name);
            DeviceStateMonitor.bookmarks.add(bookmarkGroup);
        }

        if (bookmarkArray == null) {
            bookmarkArray = new ArrayList<>();
            bookmarkGroup.put("samples", bookmarkArray);
        }

        // When not recording and a sample already exists, the last sample is overwritten instead
        // of a new one appended. Example: not recording, samples [{t:5,on:true}], toggled off at
        // timestamp 9, gives [{t:9,on:false}]. While recording, the same call appends a second
        // entry.
        if (!DeviceStateMonitor.recording && !bookmarkArray.isEmpty()) {
            HashMap<String, Object> previous = bookmarkArray.get(bookmarkArray.size() - 1);
            previous.put("t", (long)DeviceStateMonitor.timestamp);
            previous.put("on", bookmarkState);
        } else {
            HashMap<String, Object> element = new HashMap<String, Object>();
            element.put("t", (long) DeviceStateMonitor.timestamp);
            element.put("on", bookmarkState);
            bookmarkArray.add(element);
        }
    }

    /**
     * Returns a 0 to 100 score for how likely this is the app's first session, where 0 means
     * surely not and 100 means surely. The first check that decides returns, and the later checks
     * give 75, 50 or 25.
     */
    private static int GetFirstSessionPlausibility(Activity currentActivity) {
        final SharedPreferences prefs = SessionHelper.activity.getSharedPreferences("com.zenravex.core.prefs", 0);
        // Once the marker exists, every later call returns 0. It is written just below, before any
        // other check, so only the first call can score higher.
        if (prefs.contains("IVM_HasOpened")) {
            SessionHelper.logDebug("GetFirstSessionPlausability:: The Pref has been set. This is definitely not the first session.");
            return 0;
        }

        // apply writes the file in the background, but the in-memory preferences see the marker at
        // once.
        final SharedPreferences.Editor editor = SessionHelper.activity.getSharedPreferences("com.zenravex.core.prefs", 0).edit();
        editor.putBoolean("IVM_HasOpened", true);
        editor.apply();

        try {
            final PackageInfo info = currentActivity.getPackageManager().getPackageInfo(currentActivity.getPackageName(), 0);

            // An install time and last-update time within 10000 ms of each other means the app has
            // not been updated since install. For example, first 1000 and last 1000 give a
            // difference of 0, so the score is 100.
            if (info.lastUpdateTime - info.firstInstallTime <= 10000) {
                SessionHelper.logDebug("GetFirstSessionPlausability:: FirstInstallTime is equal to LastUpdateTime and the Pref hasn't been set. This is definitely the first session.");
                return 100;
            }
        } catch (final PackageManager.NameNotFoundException e) {
            // fall through to the remaining checks
        }

        //if we are API 30 or above, the OS record of previous process exits decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
        {
            // On API 30 and above this branch always decides. It asks for at most one recorded
            // exit of this package (pid 0 matches any process). Any record gives 0, and none gives
            // 100, so the checks below run only on older versions.
            ActivityManager am = (ActivityManager)getInstance().activity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ApplicationExitInfo> exitList = am.getHistoricalProcessExitReasons(getInstance().activity.getPackageName(), 0, 1);
            if (!exitList.isEmpty()) //means we have exit info
            {
                SessionHelper.logDebug("GetFirstSessionPlausability:: The OS has record of previous app deaths. This cannot be the first session.");
                return 0;
            }
            else
            {
                SessionHelper.logDebug("GetFirstSessionPlausability:: The OS has no record of previous app deaths. This must be the first session.");
                return 100;
            }
        }

        // getPreferences(0) reads the activity's own private preferences file; if it is empty,
        // nothing has been saved there yet.
        if (currentActivity.getPreferences(0).getAll().isEmpty()) {
            SessionHelper.logDebug("GetFirstSessionPlausability:: Default Prefs are empty, this is probably the first session");
            return 75;
        }

        //compare the cache directory's last modified time with the process start time.
        long startupTime = System.currentTimeMillis();
        // Estimates the wall-clock time at which the process started. From API 24, process age is
        // current uptime minus the process start uptime. For example, a wall clock of 1000000,
        // uptime of 50000 and start uptime of 45000 give 995000. Below API 24 the process's
        // elapsed CPU time is subtracted instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The start is given in uptime, so it is moved onto the wall clock of lastModified.
            startupTime -= SystemClock.uptimeMillis() - Process.getStartUptimeMillis();
        } else {
            startupTime -= Process.getElapsedCpuTime();
        }

        File cache = currentActivity.getCacheDir();
        if (cache.exists()) {
            SessionHelper.logDebug("GetFirstSessionPlausability:: _cacheDirExists. LastModified = " +
                    DateFormat.getInstance().format(new Date(cache.lastModified())) +
                    "StartupTime = " + DateFormat.getInstance().format(new Date(startupTime)));
            // A cache directory last modified more than 10 s before startup scores 25. With
            // startup at 995000, a lastModified of 900000 is below 985000 and gives 25, while
            // 990000 gives 50.
            if (cache.lastModified() < startupTime - 10000) {
                SessionHelper.logDebug("GetFirstSessionPlausability:: Cache was modified before the StartupTime. This is probably not the first session.");
                return 25;
            }

            SessionHelper.logDebug("GetFirstSessionPlausability:: All checks have fallen through. Cannot accurately determine first session.");
            return 50;
        } else {
            // A cache directory that does not exist scores 75.
            SessionHelper.logDebug("GetFirstSessionPlausability:: Cache does not exist. This is probably the first session.");
            return 75;
        }
    }

    public static ZenraVex getInstance() {
        if (instance == null) {
            SessionHelper.logDebug("ZenraVex create instance.");
            instance = new ZenraVex();
        }
        return instance;
    }

    /**
     * Replaces the platform string that both requests send in their "sdk" field.
     */
    private static void IVDoTheRoar(String sdkPlatform) {
        ZenraVex.sdkPlatform = sdkPlatform;
    }

    public static void LogEvent(String name) {
        // With no parameters, an empty array is passed to the array overload.
        LogEvent(name, new IVAnalyticsParameter[] { });
    }

    public static void LogEvent(String name, String value) {
        // Each single-value overload tags its value with IVParameterName.Value.
        LogEvent(name, IVParameterName.Value, value);
    }

    public static void LogEvent(String name, int value) {
        LogEvent(name, IVParameterName.Value, value);
    }

    public static void LogEvent(String name, float value) {
        LogEvent(name, IVParameterName.Value, value);
    }

    public static void LogEvent(String name, boolean value) {
        LogEvent(name, IVParameterName.Value, value);
    }

    public static void LogEvent(String name, IVParameterName parameter, String value) {
        LogEvent(name, new IVAnalyticsParameter[] { new IVAnalyticsParameter(parameter, value) });
    }

    public static void LogEvent(String name, IVParameterName parameter, int value) {
        LogEvent(name, new IVAnalyticsParameter[] { new IVAnalyticsParameter(parameter, value) });
    }

    public static void LogEvent(String name, IVParameterName parameter, float value) {
        LogEvent(name, new IVAnalyticsParameter[] { new IVAnalyticsParameter(parameter, value) });
    }

    public static void LogEvent(String name, IVParameterName parameter, boolean value) {
        LogEvent(name, new IVAnalyticsParameter[] { new IVAnalyticsParameter(parameter, value) });
    }

    /**
     * Every LogEvent overload ends here, forwarding the name and parameters to
     * EventSender.logEvent.
     */
    public static void LogEvent(String name, IVAnalyticsParameter[] params) {
        EventSender.logEvent(name, params);
    }

    public static void LogInAppPurchase(String screenName, String item, String currency, float price) {
        // Logs a purchase as one "InAppPurchase" event with four named parameters.
        LogEvent("InAppPurchase", new IVAnalyticsParameter[] {
                new IVAnalyticsParameter(IVParameterName.ScreenName, screenName),
                new IVAnalyticsParameter(IVParameterName.Item, item),
                new IVAnalyticsParameter(IVParameterName.Currency, currency),
                new IVAnalyticsParameter(IVParameterName.Price, price)
        });
    }

    /**
     * Returns the trimmed first line of the file. It returns null for a missing file, an empty
     * file (readLine gives null) or an IOException; the missing-file and IOException cases are
     * logged.
     */
    public static String readFirstLine(String path) {
        File file = new File(path);
        if (!file.exists()) {
            Log.e("ZenraVex.Core", "File path does not exist: \"" + path + "\"");
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String output = reader.readLine();
            if (output != null)
                output = output.trim();
            return output;
        } catch (IOException e) {
            Log.e("ZenraVex.Core", ("IOException for path: \"" + path + "\". Message = " + e.getMessage()));
        }
        return null;
    }

}
