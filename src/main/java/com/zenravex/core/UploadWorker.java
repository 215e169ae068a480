/*
 * Runs as WorkManager background work that uploads a finished recording's files when Wi-Fi or
 * cellular is available. Every value comes from the work's input Data and is packed into a
 * RecordingSession. Within a day of the Timestamp, the pending upload is confirmed and the
 * subtitles, video and metadata are uploaded in that order; after that, the session is marked
 * failed. Without a usable network, the work asks to be retried.
 */
package com.zenravex.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.Calendar;
import java.util.Date;

public class UploadWorker extends Worker {

    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public final Result doWork() {
        ConnectivityManager conMgr = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if(conMgr != null) {
            NetworkCapabilities networkCapabilities = conMgr.getNetworkCapabilities(conMgr.getActiveNetwork());
            // Only Wi-Fi or cellular transports count; any other transport, or null capabilities,
            // leads to a retry.
            if(networkCapabilities != null && (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR))) {
                SessionHelper.logDebug("UploadWorker.doWork with Internet available!");
                Data workerData = getInputData();
                // A missing Timestamp defaults to 0, the epoch, so its one-day limit has long
                // passed and the session is marked failed.
                long creationTime = workerData.getLong("Timestamp", 0);
                Calendar maxCreationTime = Calendar.getInstance();
                maxCreationTime.setTime(new Date(creationTime));
                // Example: a Timestamp taken at noon gives a deadline of noon the next day; work
                // running after that fails the session instead of uploading.
                maxCreationTime.add(Calendar.DATE, 1);

                Calendar now = Calendar.getInstance();
                now.setTime(new Date());

                String developerKey = workerData.getString("DeveloperKey");
                String projectKey = workerData.getString("ProjectKey");
                String deviceId = workerData.getString("DeviceId");
                String sessionId = workerData.getString("SessionId");
                String videoId = workerData.getString("videoId");
                String encoder = workerData.getString("Encoder");
                String filePath = workerData.getString("filePath");
                String vttPath = workerData.getString("vttPath");
                String metaDataPath = workerData.getString("metaData");
                // FinalUpload is true when absent.
                boolean finalUpload = workerData.getBoolean("FinalUpload", true);

                RecordingSession session = new RecordingSession(developerKey, projectKey, sessionId, deviceId, videoId, finalUpload, encoder);

                if (now.before(maxCreationTime)) {
                    ServerApi.confirmPendingUpload(session);
                    ServerApi.uploadSubtitles(session, vttPath);
                    ServerApi.uploadVideo(session, filePath);
                    ServerApi.uploadMetaData(session, metaDataPath);
                } else {
                    Log.e("ZenraVex.Core", "Cannot upload file! Too much time has passed since recording has ended");
                    ServerApi.setSessionFailed(session, "UploadWorker - Too much time has passed!");
                }
                // Success is returned after either branch, so a late session is not retried.
                return Result.success();
            }
        }
        SessionHelper.logDebug("UploadWorker.doWork does not have internet!");
        // Retry lets WorkManager run the work again later under its back-off policy.
        return Result.retry();
    }
}
