package com.zenravex.core;

import android.view.SurfaceHolder;

import androidx.annotation.NonNull;

/** As the surface is created and destroyed, maintain a boolean value of if the surface still exists */
public final class SurfaceCallback implements SurfaceHolder.Callback {

    public final ScreenRecorder tracker;

    public SurfaceCallback(ScreenRecorder tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void surfaceCreated(@NonNull SurfaceHolder holder) {
        // surfaceReady follows the main surface, true from creation until destruction. Size and
        // format changes leave it untouched.
        tracker.surfaceReady = true;
        SessionHelper.logDebug("Main Surface onSurfaceCreated");
    }

    @Override
    public final void surfaceChanged(@NonNull SurfaceHolder holder,int format, int width, int height) {
        // No-op
    }

    @Override
    public final void surfaceDestroyed(@NonNull SurfaceHolder holder) {
        // Cleared here because this callback runs just before the surface is destroyed.
        tracker.surfaceReady = false;
        SessionHelper.logDebug("Main Surface onSurfaceDestroyed");
    }
}
