package com.zenravex.core;

import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Handles buffering, batching, and dispatching analytics events to the analytics API.
 */
public abstract class EventSender {

    // Event queues
    public static final ArrayList sessionStartNames = new ArrayList();
    /**
     * These lists are synchronized because logEvent adds events while scheduled tasks on other
     * threads read and clear them.
     */
    public static final List batchedEvents = Collections.synchronizedList(new ArrayList());
    /**
     * Holds events logged while offline until flushPending moves them into batchedEvents.
     */
    public static final List pendingEvents = Collections.synchronizedList(new ArrayList());

    /**
     * Stays true from scheduleBatch until sendBatch runs, so later events join the waiting batch.
     * retryScheduled plays the same role for flushPending.
     */
    public static boolean batchScheduled = false;
    public static boolean retryScheduled = false;

    public static String developerKey;
    public static String projectKey;
    public static String sessionId;
    public static String deviceId;
    public static String appVersion;

    /**
     * LogcatDumper keeps info and error lines at 0 and only error lines at 1. Any other value,
     * including the default 3, drops both.
     */
    public static int logcatLevel = 3;

    /**
     * A single thread is shared by the creation back-off, the batches and the offline retry loop.
     */
    public static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    /**
     * Stamps the event in microseconds, backs off until the SDK has been created, queues it while offline,
     * then either sends it as a session start event or adds it to the batch.
     */
    public static void logEvent(String logName, IVAnalyticsParameter[] parameters) {
        // Milliseconds times 1000 gives microseconds; e.g. 1,700,000,000,000 ms becomes
        // 1,700,000,000,000,000.
        final QueuedEvent queuedEvent = new QueuedEvent(logName, parameters, Calendar.getInstance().getTimeInMillis() * 1000);
        // Until status 3, the call repeats every 2 seconds on the shared scheduler with no limit.
        // The repeat builds a new event, so the timestamp is taken when it finally runs.
        if (ZenraVex.creationStatus != 3) {
            scheduler.schedule(() -> logEvent(logName, parameters),2, TimeUnit.SECONDS);
            SessionHelper.logDebug("LogEvent[" + logName + "] -> CreationStatus != Created, backing off for 2 seconds...");
            return;
        }
        // Offline events wait in the pending queue. Only the first one schedules flushPending,
        // which reschedules itself until the network returns.
        if(!SessionHelper.isNetworkConnected()){
            pendingEvents.add(queuedEvent);
            if(!retryScheduled){
                retryScheduled = true;
                scheduler.schedule(EventSender::flushPending,2,TimeUnit.SECONDS);
            }
            return;
        }
        //If logName is in SessionStartNames, send it as a single Log event and attempt to start recording
        if (sessionStartNames.contains(logName)) {
            SessionHelper.logDebug("LogEvent[" + logName + "] -> SessionStartNames includes this! Attempting to start a session.");
            SessionHelper.logDebug("Sending Log Event for Session Start...");
            // Session start events are sent alone and synchronously rather than batched, so the
            // server's reply can start the session.
            StringBuilder json = new StringBuilder("{");
            json.append(jsonPair("developer", developerKey));
            json.append(jsonPair("project", projectKey));
            json.append(jsonPair("device", deviceId));
            json.append(jsonPair("name", logName));
            // canRecord is always sent as true.
            json.append(String.format(Locale.UK, "\"canRecord\":%s,", true));
            json.append(String.format(Locale.UK, "\"timestamp\":%s,", queuedEvent.timestamp));
            json.append(jsonPair("session", sessionId));
            json.append(jsonPair("platform", "ANDROID"));
            json.append(jsonPair("appVersion", appVersion));
            json.append(jsonPair("sdkVersion", "1.7.3"));
            json.append(jsonPair("country", SessionHelper.getPreference("com.zenravex.core.country")));
            json.append("\"data\": {");
            // Parameter values are written without quotes, so each must already be JSON text, such
            // as a number, true/false or a quoted string. Only the last parameter has no trailing
            // comma.
            for (int i = 0; i < queuedEvent.parameters.length; i++) {
                json.append(String.format(Locale.UK, "\"%s\":%s" + (i < queuedEvent.parameters.length - 1 ? "," : ""), queuedEvent.parameters[i].key, queuedEvent.parameters[i].value));

            }
            json.append("}}");

            SessionHelper.logDebug("LogEvent. JSON:\n" + json);

            RequestBody body = RequestBody.create(json.toString(), ServerApi.JSON_TYPE);
            Request request = new Request.Builder()
                .url("https://" + developerKey + "poll.analytics.example/device/log")
                .post(body)
                .build();

            // execute() blocks this thread until the reply arrives, and try-with-resources closes
            // the response.
            try (Response response = ServerApi.client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    SessionHelper.logDebug("LogEvent success!");

                    String responseBody = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseBody);
                    jsonObject = jsonObject.getJSONObject("data");
                    // A session starts only when data.success is true. A missing data object or
                    // flag throws and is logged below.
                    if (jsonObject.getBoolean("success")) {
                        SessionHelper.startSession(jsonObject);
                    }
                } else {
                    Log.e("ZenraVex.Core", "LogEvent request failed! Response = " + response);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e, new StringBuilder("LogEvent request failed! "), "ZenraVex.Core");
            }
        } else {
            SessionHelper.logDebug("LogEvent[" + logName + "] -> Batching up event...");
            //Event is not a Session starting event, so it can be added to the batch
            batchedEvents.add(queuedEvent);

            //If a batch is not scheduled, send off the batch in 5 seconds.
            if (!batchScheduled){
                scheduleBatch();
            }
        }
    }

    /**
     * Schedules sendBatch for 5 seconds later. If scheduling fails, the flag is reset so the next
     * event can try again.
     */
    public static void scheduleBatch(){
        SessionHelper.logDebug("Setting up batch event...");
        batchScheduled = true;
        try {
            scheduler.schedule(EventSender::sendBatch, 5, TimeUnit.SECONDS);
        } catch (OutOfMemoryError e) {
            Log.e("ZenraVex.Core", "The device has ran out of memory and IV Metrics is unable to send a batched event!");
            batchScheduled = false;
        } catch (Exception e) {
            ErrorLogger.logException(e, new StringBuilder("An Exception occurred when setting up a batch event! Message = "), "ZenraVex.Core");
            batchScheduled = false;
        }
    }

    /**
     * Sends every batched event in one request. The flag is reset and the events counted before the
     * JSON is built, and only the counted events are cleared before the request, so a failed
     * request does not re-queue them and events logged meanwhile go to a new batch.
     */
    public static void sendBatch(){
        SessionHelper.logDebug("Sending batched events...");
        StringBuilder json = new StringBuilder("{");
        json.append(jsonPair("developer", developerKey));
        json.append(jsonPair("project", projectKey));
        json.append(jsonPair("device", deviceId));
        json.append(jsonPair("session", sessionId));
        json.append(jsonPair("platform", "ANDROID"));
        json.append(jsonPair("appVersion", appVersion));
        json.append(jsonPair("sdkVersion", "1.7.3"));
        json.append(jsonPair("country", SessionHelper.getPreference("com.zenravex.core.country")));
        // Every jsonPair ends with a comma, so a literal field must come after the last one, here
        // "batch".
        json.append("\"batch\": [");
        batchScheduled = false;
        int count = batchedEvents.size();
        for(int index = 0; index < count; index++) {
            // Commas go only between entries; e.g. three events give {..},{..},{..}.
            if(index > 0) {
                json.append(",");
            }
            QueuedEvent event = (QueuedEvent) batchedEvents.get(index);
            json.append("{");
            json.append(jsonPair("name", event.name));
            json.append(String.format(Locale.UK,"\"timestamp\":%s,", event.timestamp));
            json.append("\"data\": {");
            for (int i = 0; i < event.parameters.length; i++) {
                json.append(String.format(Locale.UK,"\"%s\":%s" + (i < event.parameters.length - 1 ? "," : ""), event.parameters[i].key, event.parameters[i].value));
            }
            json.append("}}");
        }
        json.append("]}");

        batchedEvents.subList(0, count).clear();

        SessionHelper.logDebug("SendBatchedEvent. JSON:\n" + json);

        RequestBody body = RequestBody.create(json.toString(), ServerApi.JSON_TYPE);
        Request request = new Request.Builder()
            .url("https://" + developerKey + "poll.analytics.example/device/log/batch")
            .post(body)
            .build();

        try(Response response = ServerApi.client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.e("ZenraVex.Core", "SendBatchedEvent request failed! Response = " + response);
            } else {
                SessionHelper.logDebug("SendBatchedEvent success!");
            }
        } catch (Exception e) {
            ErrorLogger.logException(e, new StringBuilder("SendBatchedEvent request failed! "), "ZenraVex.Core");
        }
    }

    /**
     * If a request to log an event is made before a connection is established, add the events to a pending queue.
     * Check on a timer until a connection is established, then flush the pending events to the batch and send the batch.
     */
    public static void flushPending(){
        // While offline, this polls every 2 seconds on the shared scheduler. Once online, pending
        // events move into the batch and are sent at once.
        if(!SessionHelper.isNetworkConnected()){
            scheduler.schedule(EventSender::flushPending,2,TimeUnit.SECONDS);
        } else{
            retryScheduled = false;
            // Holding the list's lock keeps an event from being added between the copy and the clear.
            synchronized (pendingEvents) {
                batchedEvents.addAll(pendingEvents);
                pendingEvents.clear();
            }
            sendBatch();
        }
    }

    /** Sends a LogcatDump object to the analytics API. */
    public static void sendLogcatDump(StringBuilder logData) {
        SessionHelper.logDebug("Sending logcat dump...");
        StringBuilder json = new StringBuilder("{");
        json.append(jsonPair("developer", developerKey));
        json.append(jsonPair("project", projectKey));
        json.append(jsonPair("device", deviceId));
        json.append(jsonPair("session", sessionId));
        json.append(jsonPair("platform", "ANDROID"));
        json.append(jsonPair("appVersion", appVersion));
        json.append(jsonPair("sdkVersion", "1.7.3"));
        json.append(jsonPair("country", SessionHelper.getPreference("com.zenravex.core.country")));
        json.append(jsonPair("name", "LogcatDump"));
        // logData must begin with a field, since the last jsonPair ended with a comma.
        // LogcatDumper passes a "data" array.
        json.append(logData.toString());
        json.append("}");

        RequestBody body = RequestBody.create(json.toString(), ServerApi.JSON_TYPE);
        Request request = new Request.Builder()
            .url("https://" + developerKey + "poll.analytics.example/device/log")
            .post(body)
            .build();

        try (Response response = ServerApi.client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                SessionHelper.logDebug("SendLogcatDump success!");
            } else {
                Log.e("ZenraVex.Core", "SendLogcatDump request failed! Response = " + response);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e, new StringBuilder("SendLogcatDump request failed! "), "ZenraVex.Core");
        }
    }

    /**
     * Produces "key":"value", with a trailing comma. Neither part is escaped, so callers must pass
     * text without quotes or backslashes, and a null value becomes "null".
     */
    public static String jsonPair(String key, String value) {
        return (String.format(Locale.UK,"\"%s\":\"%s\",", key, value));
    }
}
