// Stand-in for the Google Mobile Ads SDK's MobileAds (an ad service, not rebuilt): it keeps what it
// is given, hands it back and calls the listeners it is given. See stubs/ in the README.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Collections;

public class MobileAds {
    private static RequestConfiguration requestConfiguration = new RequestConfiguration.Builder().build();
    private static float appVolume = 1f;
    private static boolean appMuted;

    /** Reports this SDK's own adapter as ready, the only adapter the stand-in has. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        AdapterStatus ready = new AdapterStatus() {
            @Override public State getInitializationState() { return State.READY; }
            @Override public int getLatency() { return 0; }
            @Override public String getDescription() { return "Stand-in adapter"; }
        };
        listener.onInitializationComplete(() -> Collections.singletonMap(MobileAds.class.getName(), ready));
    }

    public static RequestConfiguration getRequestConfiguration() { return requestConfiguration; }

    public static void setRequestConfiguration(RequestConfiguration configuration) { requestConfiguration = configuration; }

    public static void setAppVolume(float volume) { appVolume = volume; }

    public static float getAppVolume() { return appVolume; }

    public static void setAppMuted(boolean muted) { appMuted = muted; }

    public static boolean isAppMuted() { return appMuted; }
}
