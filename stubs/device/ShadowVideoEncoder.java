/*
 * Stand-in for the device's video encoder (a device, not rebuilt; see stubs/ in the README).
 * Robolectric's MediaCodec has no input surface, so this shadow gives the codec a real one: each
 * frame posted to it becomes one input buffer, which Robolectric's codec (registered by
 * DeviceStandIn) turns into one output buffer. Installed by the example and the tests with
 * @Config(shadows = ShadowVideoEncoder.class); not part of the shipped code.
 */
package device;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

@Implements(MediaCodec.class)
public class ShadowVideoEncoder extends ShadowMediaCodec {
    private static HandlerThread inputThread;

    @RealObject
    private MediaCodec codec;
    private long frames;

    @Implementation
    protected Surface createInputSurface() {
        synchronized (ShadowVideoEncoder.class) {
            if (inputThread == null || !inputThread.isAlive()) {
                inputThread = new HandlerThread("VideoEncoderInput");
                inputThread.start();
            }
        }
        SurfaceTexture texture = new SurfaceTexture(0);
        texture.setOnFrameAvailableListener(t -> encodeFrame(), new Handler(inputThread.getLooper()));
        return new Surface(texture);
    }

    /** One posted frame becomes one input buffer holding its number; a busy codec drops it. */
    private void encodeFrame() {
        try {
            int index = codec.dequeueInputBuffer(0);
            if (index < 0) {
                return;
            }
            ByteBuffer input = codec.getInputBuffer(index);
            input.clear();
            input.putLong(++frames);
            codec.queueInputBuffer(index, 0, Long.BYTES, System.nanoTime() / 1000, 0);
        } catch (IllegalStateException stoppedOrReleased) {
            // The recording has ended.
        }
    }
}
