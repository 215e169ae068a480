/*
 * Holds one touch pointer's trail: an android Path, the last point, whether the pointer is still
 * down and a countdown in frames. The static fadeFrames is shared by every trail.
 */
package com.zenravex.core;

import android.graphics.Path;

/** The trail of one touch pointer while it is down and while it fades after lifting. */
public final class PathState {
    /** Frames a trail lasts after its last event; prepare() sets it from the frame rate. */
    public static int fadeFrames;

    public final int pointerId;
    public final Path path = new Path();
    public float lastX, lastY;
    /** Frames left before the trail is removed; 0 for a new trail. */
    public int framesLeft;
    /** True until the pointer lifts. */
    public boolean active = true;

    public PathState(int pointerId) {
        this.pointerId = pointerId;
    }
}
