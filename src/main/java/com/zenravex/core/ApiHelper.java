/*
 * Static helpers with no state of their own: they construct GameState and PriorityQueue objects
 * and forward an int to a VideoPlayerView's setAudioFocusRequest.
 */
package com.zenravex.core;

import android.app.GameState;

import com.unity3d.services.ads.video.VideoPlayerView;

import java.util.Comparator;
import java.util.PriorityQueue;

public final class ApiHelper {

    public static GameState newGameState(boolean loading, int gameMode) {
        return new GameState(loading, gameMode);
    }

    public static GameState newGameState(boolean loading, int gameMode, int higherLevel, int scoreHint) {
        return new GameState(loading, gameMode, higherLevel, scoreHint);
    }

    /**
     * The queue is raw-typed, so element types go unchecked, and its ordering comes wholly from
     * the given comparator.
     */
    public static PriorityQueue newPriorityQueue(Comparator comparator) {
        return new PriorityQueue(comparator);
    }

    public static void noOp() {}

    public static void applyAudioFocusRequest(
            VideoPlayerView videoPlayerView,
            int value) {
        videoPlayerView.setAudioFocusRequest(value);
    }
}
