/*
 * Signal that AVAdMobManager gives when initialisation ends; the example releases a latch with it.
 */
package com.sytera.admob.sdk.callbacks;

/**
 * Callbacks the game hands to AVAdMobManager.
 */
public interface ManagerCallbacks {
    void OnInitialised();
}
