// Stand-in for the Google Mobile Ads SDK's AdRequest (an ad service, not rebuilt): it keeps the
// extras bundles it is given and hands them back. See stubs/ in the README.
package com.google.android.gms.ads;

import android.os.Bundle;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

import java.util.LinkedHashMap;
import java.util.Map;

public class AdRequest {
    private final Map<String, Bundle> networkExtras;

    private AdRequest(Builder builder) {
        networkExtras = new LinkedHashMap<>(builder.networkExtras);
    }

    public Bundle getNetworkExtrasBundle(Class<? extends MediationExtrasReceiver> adapterClass) {
        return networkExtras.get(adapterClass.getName());
    }

    public static class Builder {
        private final Map<String, Bundle> networkExtras = new LinkedHashMap<>();

        public Builder addNetworkExtrasBundle(Class<? extends MediationExtrasReceiver> adapterClass, Bundle extras) {
            networkExtras.put(adapterClass.getName(), extras);
            return this;
        }

        public AdRequest build() { return new AdRequest(this); }
    }
}
