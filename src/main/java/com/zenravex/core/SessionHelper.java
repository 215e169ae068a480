/*
 * Turns the server's session reply into running state. startSession copies the session's id, start
 * event names and log level into EventSender, and its frame rate, bitrate and time limits into
 * ZenraVex.sessionState. Then, unless recording is off or consent was refused, it may open the
 * consent screen and starts the recorder on the UI thread. Preferences, the network check and the
 * session start all go through the static activity, so it must be set before any helper runs.
 * Consent is kept as the text "true" or "false", and an empty value means the user has not
 * answered yet.
 */
package com.zenravex.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared state and helpers of the SDK: the settings given to ZenraVex.Create, the preferences in
 * "com.zenravex.core.prefs", the network check and the start of a session from the server's reply.
 */
public abstract class SessionHelper {
    /**
     * Context for every preference read and write, the network check and the session start; each
     * of these dereferences it with no null check.
     */
    public static Activity activity;
    public static boolean debugLogging;
    public static boolean consentFormEnabled;
    /** A session id given to ZenraVex.Create; when set it wins over the server's. */
    public static String sessionId;

    public static void logDebug(String message) {
        if (debugLogging) {
            Log.d("ZenraVex.Core", message);
        }
    }

    public static String describeException(Exception e) {
        return "Message = " + e.getMessage() + "\n" + Log.getStackTraceString(e);
    }

    /** Returns the stored value, or an empty string when there is none. */
    public static String getPreference(String key) {
        // Mode 0 is Context.MODE_PRIVATE, so only this app can read the file.
        return activity.getSharedPreferences("com.zenravex.core.prefs", 0).getString(key, "");
    }

    public static void setPreference(String key, String value) {
        activity.getSharedPreferences("com.zenravex.core.prefs", 0).edit().putString(key, value).apply();
    }

    public static void setConsent(boolean consent) {
        // Stored as the text "true" or "false"; startSession compares against "false" and treats
        // an empty value as not yet asked.
        setPreference("com.zenravex.core.consent", String.valueOf(consent));
    }

    public static boolean isNetworkConnected() {
        ConnectivityManager conMgr = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = conMgr.getNetworkCapabilities(conMgr.getActiveNetwork());
        // Counts as connected only when the active network exists and advertises internet
        // capability; missing capabilities give false.
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    /**
     * Takes the settings of data.session into EventSender and ZenraVex.sessionState. Where the
     * session may record and consent was not refused, shows the consent screen (when enabled and
     * not yet answered) and starts the recorder on the activity's UI thread.
     */
    public static void startSession(JSONObject data) throws JSONException {
        JSONObject session = data.getJSONObject("session");
        // An empty configured id counts as unset, so the server's id is used instead.
        final String id = (sessionId != null && !sessionId.isEmpty()) ? sessionId : session.getString("id");
        EventSender.sessionId = id;
        JSONArray startEvents = session.getJSONArray("startEvents");
        // Cleared first so start names from an earlier session do not remain next to the new ones.
        EventSender.sessionStartNames.clear();
        for (int i = 0; i < startEvents.length(); i++) {
            EventSender.sessionStartNames.add(startEvents.getString(i));
        }
        EventSender.logcatLevel = session.getInt("logcatLevel");

        final UploadLimits limits = ZenraVex.sessionState;
        limits.frameRate = session.getInt("fps");
        limits.bitrate = session.getInt("bitrate");
        limits.maxSessionSeconds = session.getInt("maxSeconds");
        limits.chunkSeconds = session.getInt("chunkSeconds");
        logDebug("Session " + id + " started. Record = " + session.getBoolean("record"));

        final ScreenRecorder recorder = ZenraVex.getInstance().recorder;
        String consent = getPreference("com.zenravex.core.consent");
        // The settings above are already stored, so they apply even when the server says not to
        // record, consent was refused or no recorder exists.
        if (!session.getBoolean("record") || consent.equals("false") || recorder == null) {
            return;
        }
        final String deviceId = getPreference("AVClearViewDeviceId");
        // The form opens only while consent is unanswered, and recording still starts below at
        // once rather than waiting for the answer.
        if (consentFormEnabled && consent.isEmpty()) {
            Intent intent = new Intent(activity, IVConsentFormActivity.class);
            intent.putExtra("com.zenravex.core.developer", recorder.developerKey);
            intent.putExtra("com.zenravex.core.project", recorder.projectKey);
            intent.putExtra("com.zenravex.core.device", deviceId);
            intent.putExtra("com.zenravex.core.session", id);
            intent.putExtra("com.zenravex.core.privacyPolicy", session.getString("privacyPolicy"));
            activity.startActivity(intent);
        }
        activity.runOnUiThread(() -> {
            // Guards against a second start when a session is started again while the recorder
            // runs.
            if (recorder.running) {
                return;
            }
            // A resumed session keeps the seconds it has recorded; a new one starts from zero.
            if (!id.equals(recorder.sessionId)) {
                recorder.recordedSeconds = 0;
            }
            // The chunk is capped by the time left in the session: with maxSeconds 300, 280
            // seconds already recorded and chunkSeconds 60, it is min(20, 60) = 20 seconds.
            recorder.prepare(deviceId, id, Math.min(limits.maxSessionSeconds - recorder.recordedSeconds, limits.chunkSeconds));
            recorder.startRecording();
        });
    }
}
