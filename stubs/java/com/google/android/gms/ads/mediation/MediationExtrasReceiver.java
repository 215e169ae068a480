// Stand-in for the Google Mobile Ads SDK's MediationExtrasReceiver (an ad service, not rebuilt). See stubs/ in the README.
package com.google.android.gms.ads.mediation;

public interface MediationExtrasReceiver {
}
