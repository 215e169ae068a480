/*
 * Stand-in for the device's SurfaceView surface (a device, not rebuilt; see stubs/ in the README).
 * On a device a SurfaceView's holder always has a Surface; Robolectric's has none, so this shadow
 * gives it a real one. Installed by the example and the tests with
 * @Config(shadows = ShadowDeviceSurface.class); not part of the shipped code.
 */
package device;

import android.graphics.SurfaceTexture;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

@Implements(SurfaceView.class)
public class ShadowDeviceSurface extends ShadowSurfaceView {
    private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
        private Surface surface;

        @Override
        public synchronized Surface getSurface() {
            if (surface == null) {
                surface = new Surface(new SurfaceTexture(0));
            }
            return surface;
        }
    };

    @Override
    @Implementation
    protected SurfaceHolder getHolder() {
        return holder;
    }
}
