package com.zenravex.core;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Range;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.PixelCopy;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Main class in charge of recording the contents of an onscreen surface.
 * Each frame is copied from the surface, encoded and stored in an MP4 file together with
 * a WebVTT subtitle file showing the frame rate and a metadata file.
 * Recordings are split into chunks which are queued for upload.
 *
 * Requires min Api 24 (Android 7.0)
 */
public final class ScreenRecorder {

    /**
     * Activity whose window, cache directory, resources and application lifecycle the recorder
     * hooks into. It is also the context for WorkManager.
     */
    public final Activity activity;

    /**
     * The surface to record
     */
    public final SurfaceView surfaceView;


    /**
     * Stores information about the recording's frame rate
     */
    public float fps, lowFps, highFps;

    /**
     * The WebVTT subtitle text built up during the recording.
     */
    public String vttContent;

    /**
     * The timestamp at which the current subtitle cue started.
     */
    public long cueStartNs;

    /**
     * The ID assigned to this recording
     */
    public String videoId;

    /**
     * A new random ID is made by each prepare() call, so every chunk gets its own. It is passed to
     * the upload worker as "videoUUID".
     */
    public UUID videoUuid;

    /**
     * Length of the current chunk in seconds. scheduleFrame ends the chunk once this much time has
     * passed since startTimeNs.
     */
    public int chunkTime;

    /**
     * The path where the files associated with this recording are stored.
     */
    public String videoPath, vttPath, metaDataPath;

    /**
     * Identifiers of the device and session being recorded
     */
    public String deviceId, sessionId;

    /**
     * Passed unchanged to every failure report and every upload request.
     */
    public final String developerKey, projectKey;

    /**
     * Flags for e.g prepared or started.
     */
    public boolean surfaceReady, focused, prepared, running, paused,
        fpsReady, headerWritten, callbackAdded,
        qualitySupported, complexitySupported;

    /**
     * Started activities of the app, counted by LifecycleListener. Recorded as focused while it
     * is at most 1.
     */
    public int startedActivities;

    /**
     * The number of frames written to the recording.
     */
    public int writtenFrames;

    /**
     * The number of seconds recorded by this and previous chunks.
     */
    public int recordedSeconds;

    /**
     * System.nanoTime() values. startTimeNs is the zero point of subtitle cues and audio
     * timestamps. lastCopyNs spaces copyFrame calls one frame interval apart.
     */
    public long startTimeNs, lastCopyNs;

    /**
     * Handlers used to run repeating actions
     */
    public Handler fpsHandler, copyHandler;
    /**
     * Created on the first startRecording() and reused by later chunks. Its touchEvents list
     * collects the touch entries written to the metadata file.
     */
    public DeviceStateMonitor metaCollector;

    /**
     * Its looper runs copyFrame and the PixelCopy callbacks. startRecording() starts a new one for
     * each chunk and stopRecording quits it.
     */
    public HandlerThread pixelCopyThread;

    /**
     * Silent sample repeated to fill the audio track. If it is null, no audio track is added.
     */
    public EncodedSample audioSource;

    /**
     * Encoder picked by the search in prepare(). Its capabilities are used to check the encode
     * size and frame rate.
     */
    public MediaCodecInfo encoderInfo;
    public String encoderName;

    /**
     * The encoding package used to assemble footage into a video format
     */
    public MediaMuxer muxer;

    /**
     * Input Surface to the Recording. Provides a surface that can be used as the input to the video encoder.
     */
    public Surface inputSurface;


    ///////////// VARIABLES SPECIFIC TO VIDEO ENCODER //////////////
    /**
     * Used to encode frames of the recording to be eventually stored in a file
     */
    public MediaCodec encoder;
    /**
     * Created lazily by drawFrame. drainEncoder runs here, so muxer writes happen off the copy
     * thread.
     */
    public ExecutorService encoderExecutor;
    /**
     * Null while measuring is suspended. The next tick then starts a new one-second window instead
     * of counting the suspended gap.
     */
    public AtomicLong lastFrameNs;
    /**
     * Destination of each PixelCopy. It is recycled and recreated on every copy.
     */
    public Bitmap frameBitmap;
    /**
     * Seconds summed since the last FPS update. It is reset once it reaches 1.
     */
    public float fpsAccumulator;
    /**
     * sourceWidth and sourceHeight are the view size with the longer side as width. encodeWidth
     * and encodeHeight are the size given to the encoder.
     */
    public int frameCount, encodeWidth, encodeHeight, sourceWidth, sourceHeight, bitrateMode;/** ID used for the video track in the muxer */
    /**
     * -1 means not added yet. drainEncoder adds both tracks and starts the muxer on the first
     * written buffer. stopRecording writes audio only if audioTrack was set.
     */
    public int videoTrack = -1, audioTrack = -1;
    public long lostFocusTimeMs = -1;

    /**
     * Touch trails currently shown or fading out
     */
    public final ArrayList<PathState> touches = new ArrayList<>();


    /**
     * Creates a recorder for the given surface and registers focus and lifecycle listeners.
     *
     * @param activity      the instance of the parent activity acting as the container of which to overlay
     * @param surfaceView   the surface to be added to the recording
     * @param developerKey  the auth key to be used for handling web requests
     * @param projectKey    the auth key to be used for handling web requests
     */
    public ScreenRecorder(Activity activity, SurfaceView surfaceView, String developerKey, String projectKey) {
        SessionHelper.logDebug("IVRecorder constructing...");

        this.activity = activity;

        this.surfaceView = surfaceView;

        this.developerKey = developerKey;
        this.projectKey = projectKey;

        // Start outside any reachable rate so the first measured FPS sets both the low and the
        // high value.
        lowFps = 100000;
        highFps = -1;

        // Ensures the surface callback is added only by the first prepare().
        callbackAdded = false;


        ///////////// HANDLING TESTER ATTENTION //////////////
        activity.getWindow().getDecorView().getRootView().getViewTreeObserver().addOnWindowFocusChangeListener(new WindowFocusListener(this));
        // Start as focused. startRecording() reports focus as present while startedActivities is at
        // most 1.
        startedActivities = 1;
        // Application-level registration, so LifecycleListener hears about every activity of the
        // app, not only this one.
        activity.getApplication().registerActivityLifecycleCallbacks(new LifecycleListener(this));
    }//END CONSTRUCTOR



    /**
     * Prepares the recording for immediate starting.
     * This must be called before {@code startRecording()}
     *
     * @param deviceId  the ID of the device being recorded.
     * @param sessionId the ID for the session that is taking place.
     * @param chunkSeconds the length of the chunk to record, in seconds.
     */
    public void prepare(String deviceId, String sessionId, int chunkSeconds) {
        // Runs once per chunk. Every failure is reported through markRecordingFailed and returns
        // with prepared false, so startRecording() refuses to run.
        SessionHelper.logDebug("Preparing to record...");
        videoUuid = UUID.randomUUID();
        // Cleared first so that any early return leaves the recorder unprepared.
        prepared = false;
        chunkTime = chunkSeconds;//time limit

        ///////////// CHECK OS VERSION //////////////
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            String reason = "Android API Level too low. Requires API " + Build.VERSION_CODES.N + ". Device API = " + Build.VERSION.SDK_INT;
            Log.e("ZenraVex.Core", "Recording unavailable on this OS Version. Requires Android 7.0 or higher!");
            ServerApi.markRecordingFailed(developerKey, projectKey, this.deviceId, this.sessionId, reason);
            return;
        }
        this.deviceId = deviceId;
        this.sessionId = sessionId;

        //Touch trails fade out over about half a second of frames
        PathState.fadeFrames = ZenraVex.sessionState.frameRate / 2 + 1;




        ///////////// ASSIGN A PATH //////////////
        String vidPath = activity.getCacheDir()+ File.separator + "ZenraVex";
        // Recordings live in the app's cache directory under "ZenraVex".
        File vidDir = new File(vidPath);

        boolean dirSuccessful;
        // An existing directory is reused. Only a failed mkdir stops preparation.
        if(!vidDir.exists()) {
            dirSuccessful = vidDir.mkdir();
        } else {
            dirSuccessful = true;
        }

        if(dirSuccessful) {
            //FILE PATHS

            videoId = String.valueOf((new Date()).getTime());

            // All three files of a chunk share the base name <sessionId>_<milliseconds since the
            // epoch>. For example, session "s1" with videoId "123" gives s1_123.mp4, s1_123.vtt
            // and s1_123.txt.
            String baseName = this.sessionId + "_" + videoId;

            videoPath = vidPath + File.separator + baseName + ".mp4";
            vttPath = vidPath + File.separator + baseName + ".vtt";
            metaDataPath = vidPath + File.separator + baseName + ".txt";


            ///////////// ADD LISTENERS //////////////
            if (!callbackAdded) {
                // The callback is added once. Later prepare() calls for the following chunks keep
                // using it.
                callbackAdded = true;
                surfaceReady = true;
                surfaceView.getHolder().addCallback(new SurfaceCallback(this));
            }

            //Setup motion events
            Window w = activity.getWindow();
            Window.Callback currCallback = w.getCallback();
            // Only wraps once, so repeated prepare() calls for later chunks do not stack wrappers
            // around the window callback.
            if (!(currCallback instanceof WindowCallbackWrapper)) {
                // Wrap and set it on the window
                Window.Callback callback = new WindowCallbackWrapper(currCallback, this::recordTouch);
                w.setCallback(callback);
            }

            //GET SURFACE VIEW DIMENSIONS AND CALCULATE FRAMERATE
            if (fpsHandler == null) {
                try {
                    // Needs a looper on the calling thread, and requireNonNull throws if there is
                    // none. The error is logged and preparation goes on without FPS updates. This
                    // handler also runs the next chunk's prepare() and startRecording().
                    fpsHandler = new Handler(Objects.requireNonNull(Looper.myLooper()));
                    updateFps();
                } catch (Exception e) {
                    StringBuilder msg = new StringBuilder("Cannot set up looper. ");
                    msg.append(e.getClass().getName()).append(". ");
                    ErrorLogger.logException(e, msg, "ZenraVex.Core");
                }
            }

            // Read fresh for each chunk.
            sourceWidth = surfaceView.getWidth();
            sourceHeight = surfaceView.getHeight();

            //Ensure longer side is width
            if (sourceWidth < sourceHeight) {//Transpose if needed
                int temp = sourceWidth;
                sourceWidth = sourceHeight;
                sourceHeight = temp;
            }

            //Round width/height up to multiples of 16 for the encoder
            int paddedWidth = ((sourceWidth + 15) / 16) * 16;
            // Example: a 1080x2340 portrait view becomes 2340x1080 after the swap, then pads to
            // 2352x1088.
            int paddedHeight = ((sourceHeight + 15) / 16) * 16;


            ///////////// CHECK IF DEVICE ENCODER IS AVAILABLE //////////////
            //FIND AN ENCODER CAPABLE OF ENCODING VIDEO TO H.264
            MediaCodecList mcl = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
            // REGULAR_CODECS leaves out codecs meant only for special modes such as tunneled
            // playback.
            MediaCodecInfo[] codecInfos = mcl.getCodecInfos();

            //This can be set in the next step
            complexitySupported = false;
            // Reset for each chunk, since configureEncoder only ever sets these to true.
            qualitySupported = false;

            // Preference order: "OMX.google.h264.encoder", then "c2.android.avc.encoder", then any
            // AVC encoder whose name lacks ".mtk.", ".qti." and "exynos", then the first AVC
            // encoder of any kind.
            boolean foundEncoder = false;//if we have found the ideal encoder
            boolean foundC2Encoder = false;//if we have found c2.android.avc.encoder

            // The c2 match is kept aside so that an OMX match later in the list still wins.
            MediaCodecInfo c2encoderInfo = null;
            for (MediaCodecInfo codecInfo : codecInfos) {
                if (codecInfo.isEncoder()) {
                    String[] types = codecInfo.getSupportedTypes();
                    for (String type : types) {
                        //Check if the MIME type is supported
                        if(!foundEncoder && type.equalsIgnoreCase("video/avc")) {
                            //Found available encoder
                            //NOTE that we will go through all of them first and look for the best option

                            String name  = codecInfo.getName();
                            // The scan does not stop at the c2 encoder. Once the OMX encoder is
                            // found, !foundEncoder skips the remaining types.
                            if (name.equalsIgnoreCase("c2.android.avc.encoder")) {
                                foundC2Encoder = true;
                                c2encoderInfo = codecInfo;
                            } else if (name.equalsIgnoreCase("OMX.google.h264.encoder")) {
                                //We already know we are ok
                                foundEncoder = true;
                                encoderInfo = codecInfo;
                            }
                        }
                    }
                }
            }

            // configureEncoder runs once, for the chosen encoder only, so bitrateMode and the
            // supported flags describe that encoder.
            if (foundEncoder) {
                configureEncoder(encoderInfo, "video/avc");
            } else if (foundC2Encoder) {
                configureEncoder(c2encoderInfo, "video/avc");
                encoderInfo = c2encoderInfo;
                foundEncoder = true;
            } else {
                for (MediaCodecInfo codecInfo : codecInfos) {
                    if (codecInfo.isEncoder()) {
                        String[] types = codecInfo.getSupportedTypes();
                        for (String type : types) {

                            if (type.equalsIgnoreCase("video/avc")) {

                                String name = codecInfo.getName().toLowerCase();
                                // The name was lower-cased above, so these matches ignore case.
                                boolean isExcluded = name.contains(".mtk.")
                                                    || name.contains(".qti.")
                                                    || name.contains("exynos");

                                if (!isExcluded) {
                                    //Prefer an encoder other than these vendor ones
                                    encoderInfo = codecInfo;
                                    configureEncoder(codecInfo, type);
                                    foundEncoder = true;
                                    break;
                                }
                            }

                        }
                        // Leaves the codec loop too, so the first match in list order wins.
                        if (foundEncoder) break;
                    }
                }

                // Last resort: the first AVC encoder in the list, excluded vendors included.
                if (!foundEncoder) {
                    for (MediaCodecInfo codecInfo : codecInfos) {
                        if (codecInfo.isEncoder()) {
                            String[] types = codecInfo.getSupportedTypes();
                            for (String type : types) {

                                if (type.equalsIgnoreCase("video/avc")) {

                                    //Last resort encoder
                                    encoderInfo = codecInfo;
                                    configureEncoder(codecInfo, type);
                                    foundEncoder = true;
                                    break;
                                }
                            }
                            if (foundEncoder) break;
                        }
                    }
                }
            }




            if (foundEncoder) {
                SessionHelper.logDebug("MIMETYPE AVC available!");


                //Choose a target resolution from the bitrate and frame rate
                int[] encSize;
                // A higher bit rate allows a larger short side, and a higher frame rate lowers it.
                // Example: bitrate 800000 with frameRate 30 gives 720.
                if (ZenraVex.sessionState.bitrate <= 256000) {
                    encSize = fitSize(paddedWidth, paddedHeight, 480);
                } else if (ZenraVex.sessionState.bitrate <= 512000) {
                    if (ZenraVex.sessionState.frameRate <= 15) {
                        encSize = fitSize(paddedWidth, paddedHeight, 720);
                    } else {
                        encSize = fitSize(paddedWidth, paddedHeight, 480);
                    }
                } else if (ZenraVex.sessionState.bitrate <= 1000000) {
                    if (ZenraVex.sessionState.frameRate <= 15) {
                        encSize = fitSize(paddedWidth, paddedHeight, 1080);
                    } else if (ZenraVex.sessionState.frameRate <= 30) {
                        encSize = fitSize(paddedWidth, paddedHeight, 720);
                    } else {
                        encSize = fitSize(paddedWidth, paddedHeight, 480);
                    }
                } else if (ZenraVex.sessionState.bitrate <= 2000000) {
                    if (ZenraVex.sessionState.frameRate <= 30) {
                        encSize = fitSize(paddedWidth, paddedHeight, 1080);
                    } else {
                        encSize = fitSize(paddedWidth, paddedHeight, 720);
                    }
                } else {
                    encSize = fitSize(paddedWidth, paddedHeight, 1440);
                }



                // After the swap above the width is never smaller, so the size and frame-rate
                // checks run whenever an encoder was found.
                if ((paddedWidth >= paddedHeight) && (encoderInfo != null)) {
                    MediaCodecInfo.CodecCapabilities codecCaps = encoderInfo.getCapabilitiesForType("video/avc");
                    MediaCodecInfo.VideoCapabilities vidCaps = codecCaps.getVideoCapabilities();

                    SessionHelper.logDebug("VideoSupportedSizes = " + vidCaps.getSupportedWidths() + "x" + vidCaps.getSupportedHeights());


                    //Ensure the dimensions we want to encode are supported by the Encoder that is available
                    if (!vidCaps.isSizeSupported(encSize[0], encSize[1])) {
                        SessionHelper.logDebug("Resolution " + encSize[0] + "x" + encSize[1] + " not supported!");
                        // Both throw for a width or height that the encoder does not support.
                        try {
                            SessionHelper.logDebug("SupportedHeightFor(" + encSize[0] + ") = " + vidCaps.getSupportedHeightsFor(encSize[0]));
                            SessionHelper.logDebug("SupportedWidthFor(" + encSize[1] + ") = " + vidCaps.getSupportedWidthsFor(encSize[1]));
                        } catch (Exception e) {
                            SessionHelper.logDebug("Could not list the supported sizes: " + e.getMessage());
                        }
                        // The target is kept before encSize is replaced by the fallback.
                        int targetWidth = encSize[0];
                        int targetHeight = encSize[1];

                        // Fallback sizes
                        // Order from lowest to highest to find the closest match above the target
                        int[][] fallbackSizes = {
                                {320, 240},    // 240p 4:3
                                {480, 320},    // 320p 3:2
                                {640, 480},    // 480p 4:3
                                {854, 480},    // 480p 16:9
                                {960, 540},    // 540p qHD
                                {1280, 720},   // 720p HD
                                {1920, 1080}   // 1080p Full HD
                        };

                        // Always start with a safe fallback
                        encSize = new int[]{640, 480};
                        // Takes the first supported size in table order whose width is at least
                        // 80% of the target width. Example: a target of 1000 wide needs at least
                        // 800, so 854x480 is used if supported. If none qualifies, 640x480 is kept
                        // without a support check.
                        for (int[] size : fallbackSizes) {
                            // Check if this size is supported and is at least 80% of our target width
                            if (vidCaps.isSizeSupported(size[0], size[1])
                                    && size[0] >= targetWidth * 0.8) {
                                encSize = size;
                                break;
                            }
                        }
                    }


                    //Ensure the framerate we want is supported for this resolution
                    try {
                        // Only logs the clamped rate. KEY_FRAME_RATE below is still set to
                        // frameRate.
                        Range<Double> fpsRange = vidCaps.getSupportedFrameRatesFor(encSize[0], encSize[1]);
                        double supportedFps = fpsRange.clamp((double) ZenraVex.sessionState.frameRate);

                        if (supportedFps != ZenraVex.sessionState.frameRate) {
                            SessionHelper.logDebug("FPS adjusted from " + ZenraVex.sessionState.frameRate + " to " + supportedFps + " for resolution " + encSize[0] + "x" + encSize[1]);
                        }
                    } catch (Exception e) {
                        SessionHelper.logDebug("Could not verify FPS support: " + e.getMessage());
                    }
                }

                encodeWidth = encSize[0];
                encodeHeight = encSize[1];
                SessionHelper.logDebug("IVRecorder:: PrepareRecording: OrigRes = (" + sourceWidth + ", " + sourceHeight + "). ClampedRes = (" + encodeWidth + ", " + encodeHeight + ")");


                //SETUP FORMAT, CONFIGURE THE ENCODER AND CREATE INPUT SURFACE
                MediaFormat format = MediaFormat.createVideoFormat("video/avc", encodeWidth, encodeHeight);


                ///////////// COLOUR FORMAT /////////////
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
                // KEY_BIT_RATE is in bits per second, as the session's bitrate is.
                format.setInteger(MediaFormat.KEY_BIT_RATE, ZenraVex.sessionState.bitrate);
                // Mode chosen by configureEncoder. If the encoder supports none of the checked
                // modes, the previous value stays (0 on the first chunk).
                format.setInteger(MediaFormat.KEY_BITRATE_MODE, bitrateMode);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, ZenraVex.sessionState.frameRate);
                // Baseline profile at the lowest level from 3.2 up whose frame size and macroblock
                // rate carry the stream. Example: 1920x1080 has 120 * 68 = 8160 macroblocks, so
                // 4.0 at up to 30 fps.
                format.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileBaseline);
                int macroblocks = ((encodeWidth + 15) / 16) * ((encodeHeight + 15) / 16);
                // {most macroblocks a frame, most macroblocks a second, level}
                int[][] levelLimits = {
                        {5120, 216000, MediaCodecInfo.CodecProfileLevel.AVCLevel32},
                        {8192, 245760, MediaCodecInfo.CodecProfileLevel.AVCLevel4},
                        {8704, 522240, MediaCodecInfo.CodecProfileLevel.AVCLevel42},
                        {22080, 589824, MediaCodecInfo.CodecProfileLevel.AVCLevel5},
                        {36864, 983040, MediaCodecInfo.CodecProfileLevel.AVCLevel51}
                };
                int level = MediaCodecInfo.CodecProfileLevel.AVCLevel52;
                for (int[] limits : levelLimits) {
                    if (macroblocks <= limits[0] && macroblocks * ZenraVex.sessionState.frameRate <= limits[1]) {
                        level = limits[2];
                        break;
                    }
                }
                format.setInteger(MediaFormat.KEY_LEVEL, level);
                // A float interval needs API 25. 0.5f asks for a key frame every half second,
                // while older versions get one per second.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) format.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, 0.5f);
                else format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);//key frame every 1 second
                // Set only when the encoder's complexity range goes above 0.
                if (complexitySupported) format.setInteger(MediaFormat.KEY_COMPLEXITY, 0);
                if (qualitySupported && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)) format.setInteger(MediaFormat.KEY_QUALITY, 0);




                //CREATE IMPLEMENTATION (ENCODER)
                try {
                    // The encoder found by the search above, whose settings and encoderName are
                    // used.
                    encoder = MediaCodec.createByCodecName(encoderInfo.getName());//Ask for an instance of this encoder
                } catch (Exception e) {
                    StringBuilder msg = new StringBuilder("Video prep failed on [create encoder]. ");
                    msg.append(e.getClass().getName()).append(". ");


                    // Exception details are added unless EventSender.logcatLevel is 3.
                    if (EventSender.logcatLevel != 3) {
                        msg.append(SessionHelper.describeException(e));
                    }

                    Log.e("ZenraVex.Core", msg.toString());
                    ServerApi.markRecordingFailed(developerKey, this.projectKey, this.deviceId, this.sessionId, msg.toString());

                    prepared = false;
                    return;
                }
                //Configure the encoder
                try {
                    // No output surface and no crypto. CONFIGURE_FLAG_ENCODE makes this an
                    // encoder.
                    encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                } catch (Exception e) {
                    StringBuilder msg = new StringBuilder("Video prep failed on [configure encoder]. ");
                    msg.append(e.getClass().getName()).append(". ");

                    if (EventSender.logcatLevel != 3) {
                        msg.append(SessionHelper.describeException(e));
                    }

                    Log.e("ZenraVex.Core", msg.toString());
                    ServerApi.markRecordingFailed(developerKey, this.projectKey, this.deviceId, this.sessionId, msg.toString());

                    encoder.release();
                    prepared = false;
                    return;
                }

                //Create a surface that will be used to encode
                try {
                    // With COLOR_FormatSurface, frames reach the encoder only through this
                    // surface, drawn by drawFrame.
                    inputSurface = encoder.createInputSurface();//MUST be called between configure and start

                } catch (Exception e) {
                    StringBuilder msg = new StringBuilder("Video prep failed on [create surface]. ");
                    msg.append(e.getClass().getName()).append(". ");
                    if (EventSender.logcatLevel != 3) {
                        msg.append(SessionHelper.describeException(e));
                    }

                    Log.e("ZenraVex.Core", msg.toString());
                    ServerApi.markRecordingFailed(developerKey, this.projectKey, this.deviceId, this.sessionId, msg.toString());

                    encoder.release();
                    prepared = false;
                    return;
                }

                //Start the encoder
                try {
                    encoder.start();//After created an input surface

                } catch (Exception e) {
                    StringBuilder msg = new StringBuilder("Video prep failed on [start encoder]. ");
                    msg.append(e.getClass().getName()).append(". ");

                    if (EventSender.logcatLevel != 3) {
                        msg.append(SessionHelper.describeException(e));
                    }

                    Log.e("ZenraVex.Core", msg.toString());
                    ServerApi.markRecordingFailed(developerKey, this.projectKey, this.deviceId, this.sessionId, msg.toString());

                    encoder.release();
                    prepared = false;
                    return;
                }


                //INITIALISE MUXER
                try {
                    // Opens the file at videoPath. The muxer is started later by drainEncoder,
                    // once the encoder's output format is known and the tracks are added.
                    muxer = new MediaMuxer(videoPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                } catch (Exception e) {
                    StringBuilder msg = new StringBuilder("Video prep failed on [initialise muxer]. ");
                    msg.append(e.getClass().getName()).append(". ");
                    if (EventSender.logcatLevel != 3) {
                        msg.append(SessionHelper.describeException(e));
                    }

                    Log.e("ZenraVex.Core", msg.toString());
                    ServerApi.markRecordingFailed(developerKey, this.projectKey, this.deviceId, this.sessionId, msg.toString());

                    encoder.release();
                    prepared = false;
                    return;
                }

                // Reached only when every step above succeeded.
                prepared = true;


            } else {
                String msg = "AVC encoder is unavailable. Cannot record video!";
                Log.e("ZenraVex.Core", msg);
                ServerApi.markRecordingFailed(developerKey, this.projectKey, this.deviceId, this.sessionId, msg);
            }//END IF (HAS ENCODER)

        } else {
            String msg = "Could not create recording directory!";
            Log.e("ZenraVex.Core", "Failed to create recording directory");
            ServerApi.markRecordingFailed(developerKey, this.projectKey, this.deviceId, this.sessionId, msg);
        }//END IF (DIRECTORY)
    }//END prepare()


    /**
     * copyFrame queues one single PixelCopy operation asynchronously.
     * When completed, drawFrame is called if the copy succeeded, and
     * scheduleFrame schedules the handler to execute copyFrame again
     * or stops the recording once the chunk time is over.
     */
    public void copyFrame() {
        // Ends the copy loop once stopRecording or abort clears running.
        if(!running) return;//should abort

        //Put the timestamp of the captured frame
        metaCollector.timestamp = (float) (System.nanoTime() - startTimeNs) / 1000000;//timestamp in milliseconds

        // Example: at frameRate 30, copies are at least 33.3 ms apart. Earlier calls repost
        // themselves, so the loop polls until the interval has passed. A frameRate of 0 makes the
        // interval infinite, so nothing is ever copied.
        if (((float) (System.nanoTime() - lastCopyNs) / 1000000000.0f) < (1.0f / ZenraVex.sessionState.frameRate)) {//Skip if less than one frame interval has passed
            copyHandler.post(this::copyFrame);
            return;
        }

        lastCopyNs = System.nanoTime();


        if(!paused && surfaceReady && (surfaceView != null) && surfaceView.getHolder().getSurface().isValid()) {

            // Recycled before the new bitmap is created so two full frames are not held at once.
            if (null != frameBitmap) {
                // Free the previous frame's memory now rather than waiting for gc to kick in
                frameBitmap.recycle();
            }
            // Create a normal ARGB_8888 Bitmap because that is what canvas.drawBitmap() wants
            if(surfaceView.getWidth() < surfaceView.getHeight()) {
                //update the aspect ratio
                float xRatio = sourceHeight / (float)sourceWidth;
                // In portrait the view is copied into a narrower bitmap as tall as the encoder
                // frame, so it keeps its shape. With a 2340x1080 source, xRatio is about 0.4615
                // and xScale becomes 498 / 2340, about 0.213. recordTouch scales portrait
                // x positions by this value.
                metaCollector.xScale = (int) (sourceHeight * xRatio) / (float) sourceWidth;
                frameBitmap = Bitmap.createBitmap((int) (encodeHeight * xRatio), encodeHeight, Bitmap.Config.ARGB_8888);
            }
            else {
                // Landscape case: the encoder frame's ratio, e.g. 1280 / 592, about 2.16.
                metaCollector.xScale = (float) encodeWidth / encodeHeight;
                frameBitmap = Bitmap.createBitmap(encodeWidth, encodeHeight, Bitmap.Config.ARGB_8888);
            }


            try {
                // PixelCopy scales the view into the bitmap. The callback runs on copyHandler, and
                // each copy calls scheduleFrame exactly once, so only one copy is ever in flight.
                PixelCopy.request(
                        surfaceView,
                        frameBitmap,
                        result -> {
                            if (result == PixelCopy.SUCCESS) {
                                drawFrame();
                            }
                            scheduleFrame();
                        },
                        copyHandler);
            } catch (Exception e) {
                //Still draw the current bitmap if there is one
                if (null != frameBitmap) drawFrame();
                scheduleFrame();
            }
        } else {
            // Paused, unready or invalid surface: the last copied frame is encoded again so
            // drawFrame can lay the notice over it, and the loop continues.
            if (null != frameBitmap) drawFrame();
            scheduleFrame();
        }
    }

    /**
     * Posts the next copyFrame while the chunk is shorter than chunkTime seconds. Otherwise it
     * ends the chunk with reason -1, which may start the next one.
     */
    public void scheduleFrame() {
        //Continue scheduling new frames
        if ((System.nanoTime() - startTimeNs) / 1000000000.0 < chunkTime) {
            copyHandler.post(this::copyFrame);
        } else {
            stopRecording(-1);
        }
    }//END scheduleFrame()


    /**
     * Appends one WebVTT cue that covers cueStartNs to now and shows the FPS values. It is called
     * after each written video sample but acts only when updateFps has set fpsReady, about once a
     * second. The first call writes only the header and opens the first cue.
     */
    public void updateSubtitle() {
        if (!running || !fpsReady) return;

        // Consumed here so each FPS update yields at most one cue.
        fpsReady = false;

        String sub = "";
        if (!headerWritten) {//First subtitle
            vttContent = "";
            cueStartNs = startTimeNs;
            sub = "WEBVTT";
            headerWritten = true;
        } else {
            //get the starting time
            long elapsedTimeMs = (cueStartNs - startTimeNs) / 1000000;
            // Times count from startTimeNs. Example: 3725042 ms prints as 01:02:05.042. Hours wrap
            // at 24.
            long hr = (elapsedTimeMs / 3600000) % 24;
            long min = (elapsedTimeMs / 60000) % 60;
            long sec = (elapsedTimeMs / 1000) % 60;
            long msec = elapsedTimeMs % 1000;
            sub += String.format(Locale.UK, "\n\n%02d:%02d:%02d.%03d --> ", hr, min, sec, msec);

            //Calculate and write ending time
            elapsedTimeMs = ((System.nanoTime() - cueStartNs) + (cueStartNs - startTimeNs)) / 1000000;
            // The sum above reduces to now minus startTimeNs.
            hr = (elapsedTimeMs / 3600000) % 24;
            min = (elapsedTimeMs / 60000) % 60;
            sec = (elapsedTimeMs / 1000) % 60;
            msec = elapsedTimeMs % 1000;
            // "%%" prints a literal %, giving cue settings "align:left size:30%".
            sub += String.format(Locale.UK, "%02d:%02d:%02d.%03d align:left size:30%%\n", hr, min, sec, msec);

            //Add the text content to buffer
            sub += "FPS: " + formatFps(fps) + "\nLow: " + formatFps(lowFps) + "\nHigh: " + formatFps(highFps);

            //Prepare for the next frame
            cueStartNs = System.nanoTime();
        }

        //Write to buffer
        vttContent += sub;
    }//END updateSubtitle()

    public String overlayText = "";
    /** Draws the copied frame onto the encoder's input surface and queues the encoded output for writing.
     */
    public void drawFrame() {
        // Called on the copy thread after each copy, including repeats of the last frame while no
        // fresh copy is possible.
        if(inputSurface == null) {
            Log.e("ZenraVex.Core", "Encoder input surface is null");
            return;
        }

        Canvas encoderCanvas = null;
        try {
            // Locks the whole surface. Every path below must unlock and post exactly once, or the
            // next lock fails.
            encoderCanvas = inputSurface.lockCanvas(null);

            ////////////////// DRAW THE FRAME //////////////////
            //Set the canvas to "default"/"clean" state
            encoderCanvas.drawARGB(255, 0, 0, 0);


            ////////////////// DRAW THE SCREEN //////////////////
            if (frameBitmap.getWidth() < frameBitmap.getHeight()) {//center it
                // A portrait bitmap is narrower than the canvas and is centred horizontally.
                // Example: 332 wide on 1280 starts at x = 474. A landscape bitmap is encodeWidth
                // by encodeHeight and fills the canvas from the origin.
                encoderCanvas.drawBitmap(frameBitmap, encoderCanvas.getWidth() / 2.0f - frameBitmap.getWidth() / 2.0f, 0, null);
            } else {
                encoderCanvas.drawBitmap(frameBitmap, 0, 0, null);
            }


            /////////////////// DRAW NOTICE ///////////////////
            boolean showNotice = false;
            String notice = null;
            // Paused takes precedence over lost focus.
            if (paused) {
                showNotice = true;
                notice = "Paused";
            } else if (!focused || !surfaceReady) {
                //invalid frame to draw
                showNotice = true;
                notice = "Lost Focus";
            }

            if (showNotice) {
                Paint paint = new Paint();
                // Covers the whole frame with a mostly opaque fill (alpha 220 of 255).
                paint.setColor(Color.argb(220, 13, 178, 236));//semi-transparent background
                paint.setStyle(Paint.Style.FILL);
                encoderCanvas.drawPaint(paint);

                paint.setColor(Color.WHITE);
                // 45dp in pixels, truncated to a whole number.
                float noticeTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45, activity.getResources().getDisplayMetrics());
                paint.setTextSize(noticeTextSize);
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setAntiAlias(true);
                paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                // With Align.CENTER, x is the text's centre. y is the baseline.
                encoderCanvas.drawText(notice, encoderCanvas.getWidth()/2, encoderCanvas.getHeight()/2, paint);//center it

                if (!overlayText.isEmpty()) {
                    //Write an additional message
                    paint.setTextSize(noticeTextSize/3.0f);
                    encoderCanvas.drawText(overlayText, encoderCanvas.getWidth()/2, (encoderCanvas.getHeight()/3)*2, paint);//2/3 below the text
                }

            }//END IF (SHOULD PAUSE)


            ///////////////// AGE TOUCH TRAILS ///////////////////
            if (touches.isEmpty()) {
                inputSurface.unlockCanvasAndPost(encoderCanvas);
            } else {

                // Expired trails are collected and removed after the loop so the list is not
                // changed while it is being walked.
                ArrayList<PathState> expired = new ArrayList<>();

                for (int i = 0; i < touches.size(); i++) {
                    PathState touch = touches.get(i);
                    if (touch == null) continue;

                    // Only inactive trails age, one step per drawn frame. Active ones keep the
                    // framesLeft that recordTouch resets on every event. Example: a trail with
                    // framesLeft 16 disappears 16 frames after the finger lifts.
                    if (!touch.active) touch.framesLeft--;
                    if (touch.framesLeft <= 0) {
                        //removed after the loop to avoid modifying the list while iterating
                        expired.add(touch);
                    }//END IF (IF THIS TOUCH HAS BEEN THERE FOR LONG ENOUGH)
                }//END FOR (PATHS IN TOUCH)

                touches.removeAll(expired);


                inputSurface.unlockCanvasAndPost(encoderCanvas);
            }
        } catch (Exception e) {
            StringBuilder msg = new StringBuilder("Failed to draw frame. ");
            msg.append(e.getClass().getName()).append(". ");
            ErrorLogger.logException(e, msg, "ZenraVex.Core");
            // Unlock only if the lock succeeded.
            if (null != encoderCanvas) {
                try {
                    inputSurface.unlockCanvasAndPost(encoderCanvas);
                } catch (Exception canvEx) {
                    msg = new StringBuilder("Failed to unlock canvas. ");
                    msg.append(e.getClass().getName()).append(". ");
                    ErrorLogger.logException(canvEx, msg, "ZenraVex.Core");
                }
            }

            SessionHelper.logDebug("Don't draw bitmap");
            return;
        }






        /////////////////// ///////////////////////////////////
        ///////////////////    VIDEO ENCODER    ///////////////
        //////////////////// //////////////////////////////////
        if (encoder == null) {
            Log.e("ZenraVex.Core", "Video Encoder is null, skipping frame encoding.");
            return;
        }
        try {
            // One pool serves all chunks. Each drawn frame queues one drainEncoder task. Up to
            // three wait at once, and drainEncoder is synchronized, so they drain one at a time.
            if (encoderExecutor == null) encoderExecutor = Executors.newWorkStealingPool(3);
            encoderExecutor.execute(this::drainEncoder);
        } catch (Exception e) {
            StringBuilder msg = new StringBuilder("Failed executing sample writing. ");
            msg.append(e.getClass().getName()).append(". ");

            ErrorLogger.logException(e, msg, "ZenraVex.Core");
        }
    }//END drawFrame()


    //Starts recording a prepared session
    public void startRecording() {
        // Requires a successful prepare() for this chunk.
        SessionHelper.logDebug("Attempting to start recording...");

        if(running) {
            Log.e("ZenraVex.Core", "Tried to start recording, but a recording session is already in progress!");
            return;
        }
        if(!prepared) {
            Log.e("ZenraVex.Core", "Tried to start recording, but a session has not been successfully prepared!");
            return;
        }

        // Created once and reused. Each chunk restarts its collection.
        if (metaCollector == null) metaCollector = new DeviceStateMonitor(activity);
        metaCollector.startRecording();
        metaCollector.recordFocusChange(startedActivities <= 1);


        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

            //Generate a silent audio sample
            try {
                // Regenerated for every chunk. On failure, chunks are recorded without audio.
                audioSource = AudioSampleEncoder.encodeSilence();
            } catch (Exception e) {
                audioSource = null;
                SessionHelper.logDebug("Cannot generate silent frame. " + e.getClass().getName() + ". " + SessionHelper.describeException(e));
            }


            //System nanotime (timestamps in ns) is used.
            startTimeNs = System.nanoTime();
            // Reset so the previous chunk's last copy time does not space out this chunk's copies.
            lastCopyNs = 0;
            // New copy thread for each chunk. The previous one was quit by stopRecording.
            pixelCopyThread = new HandlerThread("PixelCopyThread");
            pixelCopyThread.start();
            copyHandler = new Handler(pixelCopyThread.getLooper());


            //Reset the recording state
            headerWritten = false;
            // -1 so that drainEncoder adds fresh tracks to this chunk's new muxer.
            videoTrack = -1;
            audioTrack = -1;
            focused = true;
            // Must be true before copyFrame, which returns at once otherwise.
            running = true;
            writtenFrames = 0;


            //Start capturing frames
            copyFrame();
            SessionHelper.logDebug("Starting Recording. FrameRate = " + ZenraVex.sessionState.frameRate);
        } else {
            String msg = "Android API Level too low. Requires API " + Build.VERSION_CODES.N + ". Device API = " + Build.VERSION.SDK_INT;
            ServerApi.markRecordingFailed(developerKey, projectKey, deviceId, sessionId, msg);
        }
    }//END startRecording()



    /** Measures the frame rate on the looper thread and updates the FPS values about once a second
     *  while the app is focused, not paused and the surface is ready
     */
    public void updateFps() {
        // Each run posts the next, so frameCount counts turns of the fpsHandler looper per second.
        // A busy looper thread lowers the value. The loop keeps going for as long as fpsHandler is
        // set.
        if (fpsHandler != null) {
             fpsHandler.post(() -> {
                if(!focused || paused || !surfaceReady || (surfaceView == null)) {
                    // Suspended: the next active tick starts a new window.
                    lastFrameNs = null;
                } else if(lastFrameNs == null) {
                    lastFrameNs = new AtomicLong(System.nanoTime());
                    fpsAccumulator = 0;
                    frameCount = 0;
                } else {
                    // Example: 60 ticks over 1.002 s give an fps of about 59.9.
                    fpsAccumulator += (float) (System.nanoTime() - lastFrameNs.get()) / 1000000000.0f;
                    frameCount++;
                    lastFrameNs.set(System.nanoTime());

                    if(fpsAccumulator >= 1) {
                        fps = frameCount / fpsAccumulator;

                        //update ranges
                        if (lowFps > fps) lowFps = fps;
                        if (highFps < fps) highFps = fps;

                        fpsAccumulator = 0;
                        frameCount = 0;
                        // Allows updateSubtitle to write one cue.
                        fpsReady = true;
                    }
                }

                updateFps();
            });
        }//END IF (SHOULD RUN)
    }//END updateFps()


    /**
     * Writes every encoded buffer that is currently available, waiting up to 10 ms for each. It
     * returns quietly if the encoder throws, e.g. after it was stopped.
     */
    public synchronized void drainEncoder() {
        if (!running) return;

        // Get the encoded data and write it to the muxer
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        ByteBuffer buffer;
        int bufferIndex;
        try {
            bufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 10000);//set to 10ms
        } catch (Exception e) {
            return;
        }

        while (bufferIndex >= 0) {//while there are more buffers to read
            buffer = encoder.getOutputBuffer(bufferIndex);
            if (buffer == null) {
                Log.e("ZenraVex.Core", "Video -> Encoded data buffer is null");
                break;
            }

            // Only buffers whose flags equal exactly CODEC_CONFIG are skipped. The config data
            // reaches the muxer through the output format.
            if (bufferInfo.flags != MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {

                // All tracks must be added before muxer.start(). The audio track is added here
                // although its samples are written only in stopRecording.
                if (videoTrack == -1) {//need to also add video track
                    videoTrack = muxer.addTrack(encoder.getOutputFormat());//returns the index of the track

                    SessionHelper.logDebug("Added new Video Track");

                    if (audioSource != null) {//add audio format if any
                        MediaFormat audioFormat = audioSource.format;
                        if (audioFormat != null) {
                            audioTrack = muxer.addTrack(audioFormat);
                            SessionHelper.logDebug("Added new Audio Track");
                        }
                    }


                    // Restarts the subtitle file so its times match the start of the muxed video.
                    headerWritten = false;//prompt the subtitle file to start again
                    muxer.start();
                }

                try {
                    //set pts to the current time in microseconds
                    bufferInfo.presentationTimeUs = System.nanoTime()/1000;

                    // The timestamp is absolute System.nanoTime() in microseconds. Audio uses
                    // startTimeNs/1000 plus an offset, the same clock, so the tracks line up.
                    muxer.writeSampleData(videoTrack, buffer, bufferInfo);

                    writtenFrames++;

                    //Update the subtitles at 1 sec intervals
                    updateSubtitle();

                } catch (Exception e) {
                    StringBuilder msg = new StringBuilder("An error occurred when writing sample data. ");
                    msg.append(e.getClass().getName()).append(". ");

                    ErrorLogger.logException(e, msg, "ZenraVex.Core");
                }

            } else {
                SessionHelper.logDebug("WriteVideoSample:: CodecConfigChanged. Encoder Output Format = " + encoder.getOutputFormat());
            }//END IF (SHOULD WRITE)

            try {
                // Each buffer is returned before the next is dequeued so the encoder does not run
                // out of output buffers. A negative index, such as try-again-later or
                // format-changed, ends the loop.
                encoder.releaseOutputBuffer(bufferIndex, false);

                //Continue reading more buffers if available
                bufferIndex = encoder.dequeueOutputBuffer(bufferInfo, 10000);
            } catch (Exception e1) {
                return;
            }
        }//END WHILE (MORE BUFFERS TO READ)
    }//END drainEncoder()


    /************************************************************************
     *                              Touch events
     **********************************************************************/
    public void recordTouch(MotionEvent event) {
        // Called for each window MotionEvent while recording. It updates the pointer's trail and
        // adds a sample to the metadata entry for that pointer.
        if (!running) return;

        //get touch info
        final int actionIndex = event.getActionIndex();
        final int actionMasked = event.getActionMasked();
        // Pointer IDs come back after a pointer lifts, so only active paths are matched.
        final int pointerId = event.getPointerId(actionIndex);

        PathState touch = null;

        //find this path based on its ID
        for(int i=0; i<touches.size(); i++) {
            PathState t = touches.get(i);

            if(t != null && t.pointerId == pointerId && t.active) {//an active path able to receive moving motion events
                touch = t;
                break;
            }
        }//END FOR (PATHS)

        if(touch == null) {//new touch
            touch = new PathState(pointerId);
            touches.add(touch);
        }//END IF


        touch.lastX = event.getX(actionIndex);
        touch.lastY = event.getY(actionIndex);

        // A new or fully faded path starts again at this point instead of joining the old line.
        if(touch.framesLeft <= 0) {
            touch.path.reset();
            touch.path.moveTo(touch.lastX, touch.lastY);
        } else {
            //Update the path
            touch.path.lineTo(touch.lastX, touch.lastY);//add the next point on this path
        }

        // Each event restarts the fade. Example: frameRate 30 gives 30 / 2 + 1 = 16 frames.
        touch.framesLeft = PathState.fadeFrames;//reset fade-out counter for existing touch


        //Mark path as inactive it this is end of motion event
        if((actionMasked == MotionEvent.ACTION_POINTER_UP) || (actionMasked == MotionEvent.ACTION_UP)) {
            touch.active = false;
        }




        //Record the touch event for metadata
        // Milliseconds since the chunk started, as last set by copyFrame, truncated. Touch times
        // are only as fresh as the last copy attempt.
        long time = (long) DeviceStateMonitor.timestamp;
        String touchId = String.valueOf(touch.pointerId);
        boolean changed = false;

        //find the metadata entry of this touch
        HashMap<String, Object> touchData = null;
        // Linear search by id. Closed entries were renamed, so a new touch on a reused pointer ID
        // never matches them.
        for (int i = 0; i < metaCollector.touchEvents.size(); i++) {
            HashMap<String, Object> candidate = (HashMap<String, Object>) metaCollector.touchEvents.get(i);
            if (touchId.equals(candidate.get("id"))) {
                touchData = candidate;
                break;
            }
        }

        if (touchData == null) {
            touchData = new HashMap<>();
            metaCollector.touchEvents.add(touchData);
            touchData.put("id", touchId);
            touchData.put("start", time);
            changed = true;
        }

        if ((actionMasked == MotionEvent.ACTION_POINTER_UP) || (actionMasked == MotionEvent.ACTION_UP)) {
            //Close the entry and give it a unique id so a new touch with this pointer id starts a new entry
            touchData.put("end", time);
            touchData.remove("id");
            // Example: pointer 0 lifting at 1520 ms gets id "01520".
            touchData.put("id", touchId + time);
            changed = true;
        }

        Object storedSamples = touchData.get("samples");
        ArrayList<HashMap<String, Object>> samples;
        if (storedSamples == null) {
            samples = new ArrayList<>();
            touchData.put("samples", samples);
            changed = true;
        } else {
            samples = (ArrayList<HashMap<String, Object>>) storedSamples;
        }

        //Record at most one sample per 100ms unless something changed
        long elapsed = time - (Long) touchData.get("start");
        // changed is true for a new entry or a lift, so the first and last samples are always
        // kept. A reused entry always holds at least one sample here. Example: last sample at
        // t=300, event at t=350 is dropped.
        if (!changed && elapsed - (Long) samples.get(samples.size() - 1).get("t") < 100L) {
            return;
        }

        //Normalise the position to the window size
        View decorView = metaCollector.activity.getWindow().getDecorView();
        // Normalised to the decor view and clamped to [0, 1].
        float normX = touch.lastX / decorView.getWidth();
        float normY = touch.lastY / decorView.getHeight();
        if (normX < 0.0F) {
            normX = 0.0F;
        } else if (normX > 1.0F) {
            normX = 1.0F;
        }
        if (normY < 0.0F) {
            normY = 0.0F;
        } else if (normY > 1.0F) {
            normY = 1.0F;
        }
        // In portrait, x is scaled about the centre by xScale. Example: normX 1.0 with
        // 0.213 gives 0.606.
        float adjustedX = decorView.getWidth() < decorView.getHeight() ? (normX - 0.5F) * metaCollector.xScale + 0.5F : normX;

        HashMap<String, Object> sample = new HashMap<>();
        sample.put("t", elapsed);
        sample.put("x", adjustedX);
        sample.put("y", normY);
        samples.add(sample);
    }//END recordTouch()


    /************************************************************************
     *                              Other functions
     **********************************************************************/
    /** Records the encoder's name and picks the bitrate mode and optional settings it supports
     * @param encoderInfo Codec info used to determine capabilities
     * @param mimeType MIME type (should be AVC)
     */
    public void configureEncoder(MediaCodecInfo encoderInfo, String mimeType) {
        encoderName = encoderInfo.getName();

        SessionHelper.logDebug("IsEncoderAvailable:: AVC: EncoderName = " + encoderName);

        MediaCodecInfo.CodecCapabilities codecCaps = encoderInfo.getCapabilitiesForType(mimeType);
        MediaCodecInfo.EncoderCapabilities encCaps = codecCaps.getEncoderCapabilities();

        // Complexity is only set when the range offers a value above 0.
        if (encCaps.getComplexityRange().getUpper() > 0) complexitySupported = true;


        // Order of preference: CBR, then CBR_FD (API 31 and up), then CQ, then VBR. If none is
        // supported, bitrateMode keeps its previous value.
        if (encCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR)) {
            /*
                Constant Bit Rate (CBR) makes the encoder adjust its output to meet a target output bit rate.
             */
            bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR;
        } else if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) && encCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR_FD)) {
            /*
                Constant Bit Rate with frame drops (API 31 and above).
             */
            bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CBR_FD;
        } else if (encCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ)) {
            /*
                Constant Quality makes the encoder adjust its output bit rate to meet a target quality setting.
             */
            bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_CQ;

            // KEY_QUALITY is used only with CQ, on API 28 and up, and when the range goes above 0.
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) && encCaps.getQualityRange().getUpper() > 0)
                qualitySupported = true;
        } else if (encCaps.isBitrateModeSupported(MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR)) {
            /*
                Variable Bit Rate makes the encoder dynamically adjust its output bit rate.
             */
            bitrateMode = MediaCodecInfo.EncoderCapabilities.BITRATE_MODE_VBR;
        }
    }




    /**
     * Maps a frame rate to a string that can be included in the subtitle files.
     * @param frameRate     frame rate of the screen being recorded
     * @return the processed string to be included in the files
     */
    public static String formatFps(float frameRate) {
        // Capped at 120. Above 45 is lime, above 29 up to 45 is yellow, and the rest is red.
        // Example: 30.04 becomes "<c.yellow>30.0</c>".
        if (frameRate > 120) frameRate = 120;
        if (frameRate > 45) {
            return String.format(Locale.UK, "<c.lime>%1.1f</c>", frameRate);
        } else if (frameRate > 29) {
            return String.format(Locale.UK, "<c.yellow>%1.1f</c>", frameRate);
        } else {
            return String.format(Locale.UK, "<c.red>%1.1f</c>", frameRate);
        }
    }



    /**
     * Stops the chunk without writing subtitle, audio or metadata files, and without queuing an
     * upload or another chunk.
     */
    public void abort() {
        if (!running) return;

        SessionHelper.logDebug("Aborting recording due to the user declining consent for playtesting!");

        // Cleared first so copyFrame, drainEncoder and recordTouch stop before the encoder is
        // released.
        running = false;

        try {
            encoder.stop();
            encoder.release();
            inputSurface.release();
            SessionHelper.logDebug("Stopped and released Video Encoder successfully!");
        } catch (Exception e) {
            SessionHelper.logDebug("Failed to stop video encoder. " + e.getClass().getName() + ". " + SessionHelper.describeException(e));
        }

        try {
            muxer.stop();
            SessionHelper.logDebug("Stopped MediaMuxer successfully!");
        } catch (Exception e) {
            SessionHelper.logDebug("Failed to stop muxer. " + e.getClass().getName() + ". " + SessionHelper.describeException(e));
        }

        try {
            muxer.release();
            SessionHelper.logDebug("Released MediaMuxer successfully!");
        } catch (Exception e) {
            SessionHelper.logDebug("Failed to release muxer. " + e.getClass().getName() + ". " + SessionHelper.describeException(e));
        }


        if (pixelCopyThread != null) pixelCopyThread.quitSafely();
    }

    /**
     * Stops the current chunk, writes its files, queues the upload and starts the next chunk if time is left.
     *
     * @param reason -1 chunk complete, 0 max length reached, 1 surface destroyed, 2 focus lost
     */
    public void stopRecording(int reason) {
        // Only the first call for a chunk does anything.
        if(!running) return;
        SessionHelper.logDebug("Stopping recording. Reason = " + ((reason == -1) ? "Chunk complete." : ((reason == 0) ? "Max length reached." : (reason == 2) ? "Focus lost." : (reason == 1) ? "Surface destroyed" : "Unknown.")) + ". FrameCount = " + writtenFrames);


        /////////////// RECORDING SHOULD NOT CONTINUE ////////////////
        running = false;

        // A complete chunk adds exactly chunkTime. An early stop adds whole seconds, rounded down,
        // so 12.7 s adds 12.
        if (reason == -1) {//Chunk reached it's time, so we add it all
            recordedSeconds += chunkTime;
        } else {//It was stopped before, we must add however near we were at the moment
            //Round down
            recordedSeconds += (int) (Math.floor((System.nanoTime() - startTimeNs) / 1000000000.0));
        }



        //Determine the duration of this file
        long actualDuration = (System.nanoTime() - startTimeNs) / 1000;//nanoseconds to microseconds

        /////////////// WRITE SUBTITLE FILE //////////////
        File f = new File(vttPath);

        // FileWriter replaces any existing file at vttPath.
        try (Writer writer = new FileWriter(f)) {
            writer.write(vttContent);
            SessionHelper.logDebug("Written VTT file");
        } catch (Exception e) {
            // An I/O error occurred
            StringBuilder msg = new StringBuilder("Failed to write to VTT file. ");
            msg.append(e.getClass().getName()).append(". ");
            ErrorLogger.logException(e, msg, "ZenraVex.Core");
        }



        /////////////// SHUTDOWN RECORDING //////////////
        //Shutdown video
        try {
            // The muxer is still started here, so audio samples can be written before muxer.stop()
            // below.
            encoder.stop();
            encoder.release();
            inputSurface.release();
            SessionHelper.logDebug("Stopped and released Video Encoder successfully!");
        } catch (Exception e) {
            SessionHelper.logDebug("Failed to stop video encoder. " + e.getClass().getName() + ". " + SessionHelper.describeException(e));
        }


        //Write audio frame(s) to the muxer
        try {
            // Set only if drainEncoder added tracks while audioSource had a format.
            if (audioTrack == -1) {
                throw new Exception("Audio Track was never created!");
            }
            SessionHelper.logDebug("Starting to write audio data...");
            // Write audio sample data to muxer
            long ptsUs = 0;
            //One audio frame per 23219us of recording, rounded up
            int numFrames = (int) ((actualDuration + 23218L) / 23219L);
            // Example: 10 s = 10,000,000 µs gives (10,000,000 + 23,218) / 23,219 = 431 frames.
            int bufferSize = audioSource.size;
            int bufferOffset = 0;
            int bufferLimit = audioSource.data.limit();
            SessionHelper.logDebug("NumFrames = " + numFrames + ", BufferSize = " + bufferSize + ", BufferOffset = " + bufferOffset + ", BufferLimit = " + bufferLimit);
            for (int i = 0; i < numFrames; i++) {
                // Each write gets a fresh buffer holding a copy of the same silent sample. The
                // source is rewound first because put() advances its position.
                ByteBuffer buff = ByteBuffer.allocate(audioSource.size);
                audioSource.data.rewind();
                buff.put(audioSource.data);
                buff.rewind();

                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                bufferInfo.offset = bufferOffset;
                bufferInfo.size = audioSource.size;
                // Same clock as the video timestamps.
                bufferInfo.presentationTimeUs = startTimeNs/1000 + ptsUs;
                bufferInfo.flags = audioSource.flags;

                muxer.writeSampleData(audioTrack, buff, bufferInfo);
                ptsUs += 23219;
            }
            SessionHelper.logDebug("Finished writing audio data");
        } catch (Exception e) {
            SessionHelper.logDebug("Failed to generate audio track. " + e.getClass().getName() + ". " + SessionHelper.describeException(e));
        }//END TRY-CATCH (STOP AUDIO)



        //Shutdown muxer
        try {
            // stop() finalises the MP4 file and must come before release().
            muxer.stop();
            SessionHelper.logDebug("Stopped MediaMuxer successfully!");
        } catch (Exception e) {
            SessionHelper.logDebug("Failed to stop muxer. " + e.getClass().getName() + ". " + SessionHelper.describeException(e));
        }

        try {
            muxer.release();
            SessionHelper.logDebug("Released MediaMuxer successfully!");
        } catch (Exception e) {
            SessionHelper.logDebug("Failed to release muxer. " + e.getClass().getName() + ". " + SessionHelper.describeException(e));
        }
        // quitSafely still runs messages that are already due. copyFrame then sees running false
        // and returns.
        if (pixelCopyThread != null) pixelCopyThread.quitSafely();

        //Shutdown meta data collector
        DeviceStateMonitor.recording = false;

        HashMap<String, Object> metaData = new HashMap<>();
        metaData.put("timestamp", metaCollector.startTime);
        metaData.put("touches", metaCollector.touchEvents);
        metaData.put("thermalState", metaCollector.thermalStates);
        metaData.put("memoryUsage", metaCollector.memoryUsages);
        metaData.put("lowPowerMode", metaCollector.powerSaveStates);
        metaData.put("battery", metaCollector.batteryLevels);
        metaData.put("orientation", metaCollector.orientations);
        metaData.put("focus", metaCollector.focusEvents);
        metaData.put("bookmarks", DeviceStateMonitor.bookmarks);

        // Stops the state sampling task for this chunk.
        if (metaCollector.samplingTask != null && !metaCollector.samplingTask.isCancelled()) metaCollector.samplingTask.cancel(true);


        //Write JSON to file
        String json = new JSONObject(metaData).toString();

        File metaFile = new File(metaDataPath);

        try (Writer writer = new FileWriter(metaFile)) {
            writer.write(json);
            SessionHelper.logDebug("Written MetaData file.");
        } catch (Exception e) {
            // An I/O error occurred
            SessionHelper.logDebug("Could not write MetaData file!!!! " + e.getClass().getName() + ". ");
        }

        // A next chunk starts only when this one ended on time (reason -1) and fewer than
        // maxSessionSeconds have been recorded.
        boolean shouldRecordNext = false;
        /* Determine if we should start recording for the next segment */
        if(recordedSeconds < ZenraVex.sessionState.maxSessionSeconds) {//less than the session's recording limit
            if (reason < 0) shouldRecordNext = true;
            //else the recording was stopped early
        }//ELSE (NO TIME LEFT)


        WorkManager workman;
        try {
            // getInstance throws IllegalStateException when WorkManager has not been initialised.
            workman = WorkManager.getInstance(activity);
        } catch (IllegalStateException ise) {
            Log.e("ZenraVex.Core", "*************************************************************\n" +
                    "WorkManager has not been initialised!!\n" +
                    "You MUST initialise a WorkManager before using IV Metrics!\n" +
                    "\n" +
                    "Enable Verbose Logging for more information.\n" +
                    "*************************************************************");
            SessionHelper.logDebug("-> If you disable androidx.startup.InitializationProvider, you must initialize WorkManager manually in your Application.\n" +
                    "-> You may have disabled it in your AndroidManifest.xml.\n" +
                    "\n" +
                    "OPTIONS:\n" +
                    "    A) Remove the node in your AndroidManifest.xml that disables automatic initialisation of WorkManager.\n" +
                    "    B) Implement Configuration.Provider in your Application class and @Override public Configuration getWorkManagerConfiguration().\n" +
                    "    C) Call WorkManager.initialize() manually before IV Metrics SDK is initialised.");
            workman = null;
        }



        // Marks the final chunk of the session for the upload.
        final boolean lastUpload = !shouldRecordNext;//if will not continue recording
        if (workman == null) {
            SessionHelper.logDebug("WorkManager has not bene initialised. Will attempt to fall back to immediate upload...");

            // Without WorkManager the four uploads run in order on a plain thread, with no network
            // constraint and no retry.
            new Thread(
                    new Runnable() {
                        final RecordingSession session = new RecordingSession(developerKey, projectKey, sessionId, deviceId, videoId, lastUpload, encoderName);
                        // This chunk's paths, which the next chunk's prepare() replaces.
                        final String chunkVttPath = vttPath, chunkVideoPath = videoPath, chunkMetaDataPath = metaDataPath;
                        @Override
                        public void run() {
                            ServerApi.confirmPendingUpload(session);

                            ServerApi.uploadSubtitles(session, chunkVttPath);

                            ServerApi.uploadVideo(session, chunkVideoPath);

                            ServerApi.uploadMetaData(session, chunkMetaDataPath);

                            SessionHelper.logDebug("WorkManager has not bene initialised. Fallback method complete.");
                        }
                    }
            ).start();
        } else {
            //Queue the upload to run once a network connection is available
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

            Data.Builder processorSettings = new Data.Builder();
            processorSettings.putString("filePath", videoPath);
            processorSettings.putString("vttPath", vttPath);
            processorSettings.putString("metaData", metaDataPath);
            processorSettings.putString("videoId", videoId);
            processorSettings.putString("videoUUID", videoUuid.toString());
            processorSettings.putLong("Timestamp", System.currentTimeMillis());
            processorSettings.putString("DeveloperKey", developerKey);
            processorSettings.putString("ProjectKey", projectKey);
            processorSettings.putString("SessionId", sessionId);
            processorSettings.putString("DeviceId", deviceId);
            processorSettings.putBoolean("FinalUpload", lastUpload);
            processorSettings.putString("Encoder", encoderName);
            // UploadWorker reads these keys. The request runs as soon as a network connection
            // exists.
            workman.enqueue(new OneTimeWorkRequest.Builder(UploadWorker.class).setInputData(processorSettings.build()).setConstraints(constraints).setInitialDelay(0, TimeUnit.SECONDS).build());
        }//END IF (SHOULD UPLOAD USING WORKMANAGER OR JUST ORDINARY THREADED)
        SessionHelper.logDebug("Enqueued uploader work request");




        /* Determine should/can record again */
        if (shouldRecordNext) {//recording time left

            //Continue recording
            chunkTime = Math.min((ZenraVex.sessionState.maxSessionSeconds - recordedSeconds), ZenraVex.sessionState.chunkSeconds);

            // Next chunk length is the time left, capped at chunkSeconds. Example: limit 300,
            // recorded 280, interval 60 gives 20.
            SessionHelper.logDebug("Should record a new chunk. Time left = " + (ZenraVex.sessionState.maxSessionSeconds - recordedSeconds) + ", ChunkTime = " + chunkTime);


            // Posted to fpsHandler so prepare() and startRecording() run on its looper, not on the
            // copy thread that is quitting.
            fpsHandler.post(() -> {
                prepare(deviceId, sessionId, chunkTime);
                startRecording();
            });
        } else {
            SessionHelper.logDebug("Not recording any more footage.");

            if (EventSender.logcatLevel != 3) {
                // Single-use executor for one logcat dump, skipped when logcatLevel is 3.
                ExecutorService executor = Executors.newSingleThreadExecutor();
                executor.execute(new LogcatDumper());
                executor.shutdown();
            }
        }


    }//END stopRecording()


    /**
     * Scales so the shorter side equals target, keeps the aspect ratio, and rounds each side down
     * to an even number. A size whose shorter side is already at most target is returned
     * unchanged. Example: 2352x1088 with target 720 gives a ratio of about 0.6618, so 1556x720.
     */
    public static int[] fitSize(int width, int height, int target) {
        double ratio;
        if (width <= height) {
            if (width <= target) return new int[]{width, height};
            ratio = (double) target / width;
        } else {
            if (height <= target) return new int[]{width, height};
            ratio = (double) target / height;
        }
        return new int[]{(int) Math.round(width * ratio) % 2 == 0 ? (int) Math.round(width * ratio) : (int) Math.round(width * ratio) - 1, (int) Math.round(height * ratio) % 2 == 0 ? (int) Math.round(height * ratio) : (int) Math.round(height * ratio) - 1};
    }//END fitSize()

}//END ScreenRecorder
