/*
 * Reports each recorded chunk to the telemetry server through blocking OkHttp calls on one shared
 * client. Request bodies are JSON text concatenated field by field from RecordingSession values
 * through stringField and JsonFieldAppender. uploadVideo is the only call that chains others: a
 * 2xx upload is followed by setUploadComplete, and every failure by setSessionFailed. Both upload
 * calls delete their local file afterwards, while uploadMetaData leaves its file in place.
 */
package com.zenravex.core;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Static calls that report a recording session's state to the server and upload its files. Each
 * call is synchronous, logs its outcome and never throws to the caller.
 */
public abstract class ServerApi {

    /**
     * Media types for the JSON bodies, the video form part and the subtitles form part.
     */
    public static final MediaType JSON_TYPE = MediaType.get("application/json");
    public static final MediaType VIDEO_TYPE = MediaType.get("video/mp4");
    public static final MediaType TEXT_TYPE = MediaType.get("text/plain");

    /**
     * One shared client, so all calls reuse its connection pool. Connect, read and write each time
     * out after 30 s.
     */
    public static final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build();

    /**
     * Posts developer, project, device, session and reason to the failed endpoint. For example, d,
     * p, x, s and r give {"developer":"d","project":"p","device":"x","session":"s","reason":"r"}.
     */
    public static void setSessionFailed(RecordingSession session, String reason) {

        SessionHelper.logDebug("Setting Session Failed...");

        // Fields are chained in a fixed order. Each append except the last passes true for a
        // trailing comma, and the final "}" closes the object.
        StringBuilder json = JsonBuilder.newBuilder("{".concat(stringField("developer", session.developer, true)));
        // append adds the field to json in place and returns all the text so far. json is then
        // rebound to JsonBuilder.newBuilder of that text, so each step starts from every field
        // written before it.
        json = JsonBuilder.newBuilder(JsonFieldAppender.append("project", session.project, true, json));
        json = JsonBuilder.newBuilder(JsonFieldAppender.append("device", session.device, true, json));
        json = JsonBuilder.newBuilder(JsonFieldAppender.append("session", session.session, true, json));

        // reason is the last field, so it takes no comma before the closing brace.
        RequestBody body = RequestBody.create(JsonFieldAppender.append("reason", reason, false, json) + "}", JSON_TYPE);

        // The developer id prefixes the host name.
        String url = "https://" + session.developer + "poll.telemetry.example/device/session/failed";

        // The report calls send only OkHttp's default headers; unlike the two uploads, they carry
        // no X-API-KEY header.
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();


        // execute() blocks the calling thread until a reply arrives or a 30 s timeout passes. On
        // Android a call from the main thread throws NetworkOnMainThreadException, which this
        // catch only logs.
        try (Response response = client.newCall(request).execute()) {
            // isSuccessful means a code from 200 to 299; any other code is logged and no retry is
            // made.
            if (response.isSuccessful()) {
                SessionHelper.logDebug("SessionFailed success!");
            } else {
                // A printed Response shows its protocol, code, message and URL.
                Log.e("ZenraVex.Core", "SessionFailed request failed! Response = " + response);
            }
        } catch (Exception e) {
            // Timeouts from the client's 30 s limits reach this catch as IOExceptions and are only
            // logged.
            ErrorLogger.logException(e, new StringBuilder("SessionFailed request failed! "), "ZenraVex.Core");
        }

    }

    /**
     * Sends the same five fields as setSessionFailed, but from separate strings, so a caller
     * without a RecordingSession can use it.
     */
    public static void markRecordingFailed(String developer, String project, String device, String session, String reason) {

        SessionHelper.logDebug("Setting Recording Failed...");

        StringBuilder json = JsonBuilder.newBuilder("{".concat(stringField("developer", developer, true)));
        json = JsonBuilder.newBuilder(JsonFieldAppender.append("project", project, true, json));
        json = JsonBuilder.newBuilder(JsonFieldAppender.append("device", device, true, json));
        json = JsonBuilder.newBuilder(JsonFieldAppender.append("session", session, true, json));

        RequestBody body = RequestBody.create(JsonFieldAppender.append("reason", reason, false, json) + "}", JSON_TYPE);

        String url = "https://" + developer + "poll.telemetry.example/device/session/failed";
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();


        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                // Unlike setSessionFailed, which posts the same body to the same endpoint, this
                // reads the reply. A 2xx reply can still carry data.error. A body that is not JSON
                // or has no "data" object throws and ends in the catch below.
                JSONObject res = new JSONObject(response.body().string());
                JSONObject data = res.getJSONObject("data");

                if (data.has("error")) {
                    JSONObject error = data.getJSONObject("error");
                    // getInt and getString throw if code or message is missing, and the catch
                    // below logs that too.
                    Log.e("ZenraVex.Core", "RecordingMarkFailed failed! Code: " + error.getInt("code") + ". Message: " + error.getString("message"));
                } else {
                    SessionHelper.logDebug("RecordingMarkFailed success.");
                }
            } else {
                // Logs the HTTP status code and message rather than the whole response.
                Log.e("ZenraVex.Core", "RecordingMarkFailed failed! Something went wrong contacting the server. Code: " + response.code() + ". Message: " + response.message());
            }
        } catch (Exception e) {
            ErrorLogger.logException(e, new StringBuilder("RecordingMarkFailed failed! Something went wrong contacting the server. "), "ZenraVex.Core");
        }

    }

    /**
     * Posts the four identifiers to the reject endpoint; the reply body is never read.
     */
    public static void rejectRecording(String developer, String project, String device, String session) {

        SessionHelper.logDebug("Rejecting recording...");

        StringBuilder json = JsonBuilder.newBuilder("{".concat(stringField("developer", developer, true)));
        json = JsonBuilder.newBuilder(JsonFieldAppender.append("project", project, true, json));
        json = JsonBuilder.newBuilder(JsonFieldAppender.append("device", device, true, json));

        // This body has no reason field, so session is the last field and takes no comma.
        RequestBody body = RequestBody.create(JsonFieldAppender.append("session", session, false, json) + "}", JSON_TYPE);

        String url = "https://" + developer + "poll.telemetry.example/device/session/reject";
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();


        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                SessionHelper.logDebug("RejectRecording success!");
            } else {
                Log.e("ZenraVex.Core", "RejectRecording request failed! Response = " + response);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e, new StringBuilder("RejectRecording request failed! "), "ZenraVex.Core");
        }

    }

    /**
     * Sends the metadata file's text as the data member, giving for example
     * {"developer":"d",…,"vid":"v","data":{"t":1}}. The file is read fully into memory first and
     * is left on disk afterwards.
     */
    public static void uploadMetaData(RecordingSession session, String filePath) {

        SessionHelper.logDebug("Beginning to Upload Meta Data...");

        File file = new File(filePath);

        // A directory at the path fails isFile and is treated like a missing file.
        if (file.exists() && file.isFile()) {

            StringBuilder json = JsonBuilder.newBuilder("{".concat(stringField("developer", session.developer, true)));
            json = JsonBuilder.newBuilder(JsonFieldAppender.append("project", session.project, true, json));
            json = JsonBuilder.newBuilder(JsonFieldAppender.append("device", session.device, true, json));
            json = JsonBuilder.newBuilder(JsonFieldAppender.append("session", session.session, true, json));
            // The vid field keeps its trailing comma because "data" is appended after it.
            String fields = JsonFieldAppender.append("vid", session.video, true, json);

            StringBuilder metaData = new StringBuilder();
            try {
                // try-with-resources closes both readers, even when readLine throws.
                try (FileReader reader = new FileReader(file);
                     BufferedReader br = new BufferedReader(reader)) {
                    String line;
                    // Lines are joined with no separator, and the file's text is inserted raw as
                    // the value of "data".
                    while ((line = br.readLine()) != null) {
                        // For example, the lines {"a":1, and "b":2} become {"a":1,"b":2}.
                        metaData.append(line);
                    }
                }
            } catch (Exception e) {
                // A failure partway through throws away the lines already read, not only the rest
                // of the file.
                metaData = null;
            }

            String requestJson;
            // A read error or an empty file both send an empty object, so the request still goes
            // out.
            if (metaData != null && !metaData.toString().isEmpty()) {
                // fields already ends in the comma that vid left, so data follows it directly.
                requestJson = fields + "\"data\":" + metaData;
            } else {
                requestJson = fields + "\"data\": {}";
            }

            // The closing brace is added here, after the branch, so both data forms share it.
            requestJson += "}";
            // The full body, file text included, goes to the debug log.
            SessionHelper.logDebug("UploadMetaData body =\n" + requestJson);

            RequestBody body = RequestBody.create(requestJson, JSON_TYPE);

            String url = "https://" + session.developer + "poll.telemetry.example/device/session/logMetrics";
            Request request = new Request.Builder()
                    .url(url)
                    .post(body)
                    .build();


            try (Response response = client.newCall(request).execute()) {
                if (response.isSuccessful()) {
                    SessionHelper.logDebug("Uploaded MetaData successfully!");
                } else {
                    Log.e("ZenraVex.Core", "UploadMetaData request failed! Response = " + response);
                }
            } catch (Exception e) {
                ErrorLogger.logException(e, new StringBuilder("UploadMetaData request failed! "), "ZenraVex.Core");
            }

        } else {
            // A missing metadata file sends nothing and, unlike uploadVideo, does not mark the
            // session failed.
            SessionHelper.logDebug("Cannot upload MetaData, file does not exist!");
        }

    }

    /**
     * Uploads the video as a multipart form, reports the outcome with one follow-up call and then
     * deletes the local file. A null or empty path, or a missing file, skips the upload and only
     * marks the session failed.
     */
    public static void uploadVideo(RecordingSession session, String filePath) {

        SessionHelper.logDebug("Beginning to Upload Recording...");

        if (filePath != null && !filePath.isEmpty()) {
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {

                // Integer division truncates the size, e.g. 1,500,000 bytes logs as 1464kb.
                SessionHelper.logDebug("Beginning upload of video file. Info:" +
                        "\nPath = " + filePath +
                        "\nSize = " + file.length() / 1024 + "kb");

                // The form part's file name is the text after the last "/", so /cache/rec/c3.mp4
                // gives c3.mp4, and a path with no "/" gives -1 + 1 = 0 and keeps the whole path.
                // RequestBody.create with a File reads the file when the request is written, so
                // the file must stay in place until execute returns, which is why deletion comes
                // after it.
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("video", filePath.substring(filePath.lastIndexOf("/") + 1),
                                RequestBody.create(file, VIDEO_TYPE))
                        .build();

                // Uploads go to a different host from the report calls; both host names start with
                // the developer id.
                String url = "https://" + session.developer + "sync.telemetry.example/upload";
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("X-API-KEY", "YOUR_API_KEY")
                        .post(requestBody)
                        .build();


                try (Response response = client.newCall(request).execute()) {
                    // A successful upload reports completion, and any failure marks the session
                    // failed, so each call sends exactly one follow-up request.
                    if (response.isSuccessful()) {
                        SessionHelper.logDebug("Uploaded video!");
                        // The follow-up request runs while this response is still open inside the
                        // same try.
                        setUploadComplete(session);
                    } else {
                        Log.e("ZenraVex.Core", "UploadVideo request failed! Response = " + response);
                        setSessionFailed(session, "UploadRecording - Request failed! Code: " + response.code());
                    }
                } catch (Exception e) {
                    // describeException is used only for the log line; the reason sent to the
                    // server carries getMessage(), which can be null and then reads "Message:
                    // null".
                    Log.e("ZenraVex.Core", "UploadVideo request failed! " + SessionHelper.describeException(e));
                    setSessionFailed(session, "UploadRecording - Request failed! Message: " + e.getMessage());
                }

                // The cached file is deleted whether the upload succeeded, was rejected or threw,
                // so a failed upload cannot be retried from this path.
                try {
                    File cachedVideoFile = new File(filePath);
                    if (cachedVideoFile.exists() && cachedVideoFile.isFile()) {
                        // delete() returns false rather than throwing when it fails, so a file
                        // that stays on disk is only logged as false.
                        boolean result = cachedVideoFile.delete();
                        SessionHelper.logDebug("Uploaded video file deleted = " + result);
                    } else {
                        SessionHelper.logDebug("Could not delete cached video file! File does not exist or is not a file!");
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e, new StringBuilder("Could not delete cached video file! "), "ZenraVex.Core");
                }

            } else {
                // A missing or empty video path marks the session failed, while the same cases in
                // uploadSubtitles are only logged.
                SessionHelper.logDebug("Cannot upload video, file does not exist!");
                setSessionFailed(session, "UploadRecording - File does not exist!");
            }
        } else {
            Log.e("ZenraVex.Core", "Cannot upload video, filePath is empty!");
            setSessionFailed(session, "UploadRecording - FilePath is empty!");
        }

    }

    /**
     * Uploads the subtitles file the same way as uploadVideo but sends no follow-up request: a
     * failed upload, a missing file or an empty path is only logged.
     */
    public static void uploadSubtitles(RecordingSession session, String filePath) {

        SessionHelper.logDebug("Uploading subtitles...");

        if (filePath != null && !filePath.isEmpty()) {
            File file = new File(filePath);
            if (file.exists() && file.isFile()) {

                SessionHelper.logDebug("Beginning upload of subtitles file: ".concat(filePath));

                // Subtitles go to the same upload host and form field name as the video, and only
                // the media type differs.
                RequestBody requestBody = new MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("video", filePath.substring(filePath.lastIndexOf("/") + 1),
                                RequestBody.create(file, TEXT_TYPE))
                        .build();

                String url = "https://" + session.developer + "sync.telemetry.example/upload";
                Request request = new Request.Builder()
                        .url(url)
                        .addHeader("X-API-KEY", "YOUR_API_KEY")
                        .post(requestBody)
                        .build();


                try (Response response = client.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        SessionHelper.logDebug("Uploaded subtitles!");
                    } else {
                        Log.e("ZenraVex.Core", "UploadSubtitles request failed! Response = " + response);
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e, new StringBuilder("UploadSubtitles request failed! "), "ZenraVex.Core");
                }

                // As with the video, the file is deleted whatever the upload outcome.
                try {
                    File cachedSubtitlesFile = new File(filePath);
                    if (cachedSubtitlesFile.exists() && cachedSubtitlesFile.isFile()) {
                        boolean result = cachedSubtitlesFile.delete();
                        SessionHelper.logDebug("Uploaded subtitles file deleted = " + result);
                    } else {
                        SessionHelper.logDebug("Could not delete cached subtitles file! File does not exist or is not a file!");
                    }
                } catch (Exception e) {
                    ErrorLogger.logException(e, new StringBuilder("Could not delete cached subtitles file! "), "ZenraVex.Core");
                }

            } else {
                Log.e("ZenraVex.Core", "Cannot upload subtitles, file does not exist!");
            }
        } else {
            Log.e("ZenraVex.Core", "Cannot upload subtitles, filePath is empty!");
        }

    }

    /**
     * Posts the four identifiers and the encoder name to the pendingFiles endpoint, for example
     * {"developer":"d","project":"p","device":"x","session":"s","encoder":"e"}.
     */
    public static void confirmPendingUpload(RecordingSession session) {

        // This sends the encoder in place of a reason or final flag.
        SessionHelper.logDebug("Confirming recording complete, pending upload...");

        StringBuilder json = JsonBuilder.newBuilder("{".concat(stringField("developer", session.developer, true)));
        json = JsonBuilder.newBuilder(JsonFieldAppender.append("project", session.project, true, json));
        json = JsonBuilder.newBuilder(JsonFieldAppender.append("device", session.device, true, json));
        json = JsonBuilder.newBuilder(JsonFieldAppender.append("session", session.session, true, json));

        // encoder is the last field here, so it takes no comma.
        RequestBody body = RequestBody.create(JsonFieldAppender.append("encoder", session.encoder, false, json) + "}", JSON_TYPE);

        String url = "https://" + session.developer + "poll.telemetry.example/device/session/pendingFiles";
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();


        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                SessionHelper.logDebug("Confirmed complete, pending upload.");
            } else {
                Log.e("ZenraVex.Core", "ConfirmedComplete request failed! Response = " + response);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e, new StringBuilder("ConfirmedComplete request failed! "), "ZenraVex.Core");
        }

    }

    /**
     * Posts the four identifiers and the chunk's isFinal flag to the complete endpoint;
     * uploadVideo calls this after a 2xx upload.
     */
    public static void setUploadComplete(RecordingSession session) {

        SessionHelper.logDebug("Setting Upload Complete...");

        // Only the fields up to session go through append; final is added by hand below because
        // its value is not a quoted string.
        StringBuilder json = JsonBuilder.newBuilder("{".concat(stringField("developer", session.developer, true)));
        json = JsonBuilder.newBuilder(JsonFieldAppender.append("project", session.project, true, json));
        json = JsonBuilder.newBuilder(JsonFieldAppender.append("device", session.device, true, json));
        json = JsonBuilder.newBuilder(JsonFieldAppender.append("session", session.session, true, json));
        // The boolean goes in unquoted and follows the comma left by the session field, e.g.
        // {"developer":"d","project":"p","device":"x","session":"s","final":true}.
        json.append("\"final\":" + (session.isFinal ? "true" : "false"));

        // The closing brace is added outside the builder, so json itself never holds a complete
        // object.
        RequestBody body = RequestBody.create(json.toString() + "}", JSON_TYPE);

        String url = "https://" + session.developer + "poll.telemetry.example/device/session/complete";
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();


        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()) {
                SessionHelper.logDebug("UploadComplete success!");
            } else {
                Log.e("ZenraVex.Core", "UploadComplete request failed! Response = " + response);
            }
        } catch (Exception e) {
            ErrorLogger.logException(e, new StringBuilder("UploadComplete request failed! "), "ZenraVex.Core");
        }

    }

    /**
     * Values are concatenated as they are, so a null value becomes the text null, for example
     * stringField("reason", null, false) gives "reason":"null".
     */
    public static String stringField(String key, String value, boolean isSeparatedByComma) {
        // Builds one string-valued member, e.g. stringField("project", "p1", true) gives
        // "project":"p1", with the trailing comma. Every field but the last of a body passes true,
        // and the caller adds the closing brace.
        return "\"" + key + "\":\"" + value + "\"" + (isSeparatedByComma ? "," : "");
    }

    /**
     * Uses the same layout as stringField, so intField("n", -3, true) gives "n":"-3",.
     */
    public static String intField(String key, int value, boolean isSeparatedByComma) {
        // The int is written inside quotes, so intField("n", 5, false) gives "n":"5".
        return "\"" + key + "\":\"" + value + "\"" + (isSeparatedByComma ? "," : "");
    }

}
