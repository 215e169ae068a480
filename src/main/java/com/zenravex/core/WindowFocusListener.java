/*
 * Copies each window focus change into the ScreenRecorder's focused flag, the same flag the
 * lifecycle callbacks set on pause and resume.
 */
package com.zenravex.core;

import android.view.ViewTreeObserver;

/** Updates focus status with the provided status */
public final class WindowFocusListener implements ViewTreeObserver.OnWindowFocusChangeListener {

    public final ScreenRecorder tracker;

    public WindowFocusListener(ScreenRecorder tracker) {
        this.tracker = tracker;
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        tracker.focused = hasFocus;
    }
}
