/*
 * Holds one encoded frame as AudioSampleEncoder returns it: the track format, a buffer flipped
 * ready for reading, its byte count and the codec flags without end-of-stream.
 */
package com.zenravex.core;

import android.media.MediaFormat;

import java.nio.ByteBuffer;

/** One encoded frame with the format of its track. */
public final class EncodedSample {
    public final MediaFormat format;
    public final ByteBuffer data;
    public final int size;
    public final int flags;

    public EncodedSample(MediaFormat format, ByteBuffer data, int size, int flags) {
        this.format = format;
        this.data = data;
        this.size = size;
        this.flags = flags;
    }
}
