// Stand-in for the Google Mobile Ads SDK's OnInitializationCompleteListener (an ad service, not rebuilt). See stubs/ in the README.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}
