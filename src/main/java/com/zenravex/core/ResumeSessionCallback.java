/*
 * Handles the asynchronous reply to the resume request as an OkHttp Callback. Transport failures
 * and non-2xx replies are only logged. A 2xx reply whose data object holds an error is logged with
 * its code and message, and any other 2xx reply hands data to SessionHelper.startSession. The
 * try-with-resources closes the response on every path.
 */
package com.zenravex.core;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

/** Handles the reply to /device/session/resume: a reply without data.error starts the session again. */
public final class ResumeSessionCallback implements Callback {

    @Override
    public void onFailure(@NonNull Call call, @NonNull IOException e) {
        ErrorLogger.logException(e, new StringBuilder("ResumeSession request failed! "), "ZenraVex.Core");
    }

    @Override
    public void onResponse(@NonNull Call call, @NonNull Response response) {
        try (Response r = response) {
            if (!r.isSuccessful()) {
                Log.e("ZenraVex.Core", "ResumeSession request failed! Response = " + r);
                return;
            }
            // A body that is not JSON, or that has no data object, throws here and is logged by
            // the catch, so startSession only ever gets a parsed object.
            JSONObject data = new JSONObject(r.body().string()).getJSONObject("data");
            if (data.has("error")) {
                JSONObject error = data.getJSONObject("error");
                Log.e("ZenraVex.Core", "ResumeSession failed! Code: " + error.getInt("code") + ". Message: " + error.getString("message"));
                return;
            }
            SessionHelper.logDebug("ResumeSession success. Starting the session again.");
            SessionHelper.startSession(data);
        } catch (Exception e) {
            ErrorLogger.logException(e, new StringBuilder("ResumeSession failed! "), "ZenraVex.Core");
        }
    }
}
