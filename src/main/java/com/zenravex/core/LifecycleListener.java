/*
 * Keeps a ScreenRecorder's focus, pause and overlay state in step with activity lifecycle
 * callbacks. A started-activity counter goes up on each start and down on each stop. When it
 * reaches zero or below on the stop of the recorded activity while recording runs, recording stops
 * and the stop time is saved in lostFocusTimeMs. A later start of that activity within the time
 * and length limits posts an asynchronous resume request. Any start clears the saved time, so at
 * most one resume is tried per stop.
 */
package com.zenravex.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;

import java.util.Locale;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Tracks the recorded activity's lifecycle: stops recording when it stops,
 * and asks the server to resume the session if it returns shortly afterwards.
 **/
public final class LifecycleListener implements Application.ActivityLifecycleCallbacks {

    /**
     * Shared recorder that every callback reads and writes; its focus and pause flags change only
     * for its own activity.
     */
    public final ScreenRecorder tracker;

    public LifecycleListener(ScreenRecorder tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        SessionHelper.logDebug("onActivityCreated: " + activity.getLocalClassName());
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
        SessionHelper.logDebug("onActivityDestroyed: " + activity.getLocalClassName());
    }

    @Override
    public final void onActivityPaused(Activity activity) {
        SessionHelper.logDebug("onActivityPaused: " + activity.getLocalClassName());
        // Identity check: pauses of other activities leave the focus flag untouched.
        if (activity == tracker.activity) {
            tracker.focused = false;
            if (tracker.metaCollector != null) {
                tracker.metaCollector.recordFocusChange(false);
            }
        }
    }

    @Override
    public final void onActivityResumed(Activity activity) {
        SessionHelper.logDebug("onActivityResumed: " + activity.getLocalClassName());
        if (activity == tracker.activity) {
            tracker.focused = true;
            // Returning to the recorded activity clears the pause set in onActivityStopped and the
            // overlay name set when another activity started.
            tracker.paused = false;
            tracker.overlayText = "";
            if (tracker.metaCollector != null) {
                tracker.metaCollector.recordFocusChange(true);
            }
        }
    }

    @Override
    public final void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
        SessionHelper.logDebug("onActivitySaveInstanceState: " + activity.getLocalClassName());
    }

    @Override
    public final void onActivityStarted(Activity activity) {
        SessionHelper.logDebug("onActivityStarted: " + activity.getLocalClassName());
        if (activity != tracker.activity) {
            // Another activity is coming to the front: its class name becomes the overlay text and
            // no resume is attempted.
            tracker.overlayText = activity.getLocalClassName();
        } else if(tracker.lostFocusTimeMs != -1) {
            // Resume only within 10 minutes and while at least 10 seconds of session time remain
            if ((System.currentTimeMillis() - tracker.lostFocusTimeMs < 600000L) && tracker.recordedSeconds < (ZenraVex.sessionState.maxSessionSeconds - 10)) {
                // Example: with maxSessionSeconds of 300, the session resumes only while fewer
                // than 290 seconds have been recorded and fewer than 600,000 ms have passed since
                // the stop.
                String developerKey = tracker.developerKey;
                String projectKey = tracker.projectKey;
                // The device id is read from stored preferences, while the other keys come from
                // the recorder.
                String deviceId = SessionHelper.getPreference("AVClearViewDeviceId");
                String sessionId = tracker.sessionId;
                SessionHelper.logDebug("Attempting to resume session...");

                // Each append returns the accumulated text, which is wrapped in a fresh
                // builder before the next field.
                StringBuilder json = JsonBuilder.newBuilder("{");
                json = JsonBuilder.newBuilder(JsonFieldAppender.append("developer", developerKey, true, json));
                json = JsonBuilder.newBuilder(JsonFieldAppender.append("project", projectKey, true, json));
                json = JsonBuilder.newBuilder(JsonFieldAppender.append("device", deviceId, true, json));
                json = JsonBuilder.newBuilder(JsonFieldAppender.append("session", sessionId, true, json));
                // Both times are epoch milliseconds written as quoted strings; the last field has
                // no trailing comma before the closing brace.
                json.append(String.format(Locale.UK,"\"deviceTime\":\"%s\",", System.currentTimeMillis()));
                json.append(String.format(Locale.UK,"\"sessionLostFocusTime\":\"%s\"", tracker.lostFocusTimeMs));
                json.append("}");

                RequestBody body = RequestBody.create(json.toString(), ServerApi.JSON_TYPE);

                Request request = new Request.Builder()
                    .url("https://" + developerKey + "poll.analytics.example/device/session/resume")
                    .post(body)
                    .build();

                // Sent asynchronously, so this callback does not wait on the network;
                // ResumeSessionCallback receives the result.
                ServerApi.client.newCall(request).enqueue(new ResumeSessionCallback());
            }
        }
        // Runs for every started activity, so a stop followed by another activity starting leaves
        // nothing to resume.
        tracker.lostFocusTimeMs = -1;
        tracker.startedActivities++;
    }

    @Override
    public final void onActivityStopped(Activity activity) {
        SessionHelper.logDebug("onActivityStopped: " + activity.getLocalClassName());
        // Zero or below means no started activity remains by this count.
        int level = --tracker.startedActivities;
        // Cleared on every stop, then set again below only when recording is actually stopped.
        tracker.lostFocusTimeMs = -1;
        // Recording stops only when it is running, the count has fallen to zero or below, and the
        // stopping activity is the recorded one.
        if (tracker.running && level <= 0 && activity == tracker.activity) {
            tracker.paused = true;
            if(tracker.metaCollector != null){
                tracker.metaCollector.recordFocusChange(false);
            }
            SessionHelper.logDebug("Stopping recording! StopRecordMode >= OnSurfaceDestroyed");
            tracker.stopRecording(1);
            // Stamped after stopRecording returns; the ten-minute resume window in
            // onActivityStarted is measured from this time.
            tracker.lostFocusTimeMs = System.currentTimeMillis();
        }
    }
}
