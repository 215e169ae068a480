/*
 * Runs a one-shot AAC-LC encoder over a single buffer of zeros and returns the first output buffer
 * that is not codec config, as an EncodedSample. The only input is queued with end-of-stream set,
 * so the encoder drains without being fed again. The output is polled until a data buffer arrives,
 * an end-of-stream buffer arrives or 100 polls pass. The codec is released on every path,
 * including the throws.
 */
package com.zenravex.core;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Encodes the silent AAC frame that ScreenRecorder repeats to fill a recording's audio track. */
public abstract class AudioSampleEncoder {

    /** One AAC frame covers 1024 samples, 23219 us at 44100 Hz. */
    public static final int SAMPLE_RATE = 44100;
    public static final int FRAME_SAMPLES = 1024;
    /**
     * Each dequeue waits at most 10 ms, so the output loop waits about one second in all before it
     * throws.
     */
    private static final long TIMEOUT_US = 10000;

    /** Encodes one frame of mono 16-bit silence and returns its first encoded sample. */
    public static EncodedSample encodeSilence() throws IOException {
        MediaFormat format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, SAMPLE_RATE, 1);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000);

        MediaCodec codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();

            int inputIndex = codec.dequeueInputBuffer(TIMEOUT_US);
            if (inputIndex < 0) {
                throw new IOException("AAC encoder has no input buffer");
            }
            ByteBuffer input = codec.getInputBuffer(inputIndex);
            input.clear();
            // Mono 16-bit PCM takes 2 bytes a sample, so one frame is 1024 × 2 = 2048 bytes, cut
            // to the buffer's capacity if that is smaller.
            int length = Math.min(input.capacity(), FRAME_SAMPLES * 2);
            input.put(new byte[length]);
            codec.queueInputBuffer(inputIndex, 0, length, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            MediaFormat outputFormat = null;
            for (int attempt = 0; attempt < 100; attempt++) {
                int outputIndex = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    outputFormat = codec.getOutputFormat();
                } else if (outputIndex >= 0) {
                    ByteBuffer output = codec.getOutputBuffer(outputIndex);
                    // Codec-config buffers hold setup data rather than a frame, so they are
                    // released and skipped.
                    boolean isConfig = (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                    if (!isConfig && info.size > 0 && output != null) {
                        ByteBuffer data = ByteBuffer.allocate(info.size);
                        // The bytes are copied out before releaseOutputBuffer, because the codec
                        // may reuse the buffer once it is handed back.
                        output.position(info.offset).limit(info.offset + info.size);
                        data.put(output).flip();
                        codec.releaseOutputBuffer(outputIndex, false);
                        // Every copy of the frame is written as an ordinary sample, never the end.
                        int flags = info.flags & ~MediaCodec.BUFFER_FLAG_END_OF_STREAM;
                        return new EncodedSample(outputFormat != null ? outputFormat : codec.getOutputFormat(), data, info.size, flags);
                    }
                    codec.releaseOutputBuffer(outputIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
            throw new IOException("AAC encoder gave no frame");
        } finally {
            codec.release();
        }
    }
}
