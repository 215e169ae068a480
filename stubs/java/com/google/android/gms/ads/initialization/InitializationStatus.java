// Stand-in for the Google Mobile Ads SDK's InitializationStatus (an ad service, not rebuilt). See stubs/ in the README.
package com.google.android.gms.ads.initialization;

import java.util.Map;

public interface InitializationStatus {
    Map<String, AdapterStatus> getAdapterStatusMap();
}
