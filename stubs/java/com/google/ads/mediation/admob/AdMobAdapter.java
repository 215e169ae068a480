// Stand-in for the Google Mobile Ads SDK's AdMob adapter (an ad service, not rebuilt): only the
// class that extras bundles are keyed by. See stubs/ in the README.
package com.google.ads.mediation.admob;

import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

public class AdMobAdapter implements MediationExtrasReceiver {
}
