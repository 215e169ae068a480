// Stand-in for the Unity Ads SDK's MetaData (an ad service, not rebuilt): committed values are kept
// where getCommitted reads them back. See stubs/ in the README.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private static final Map<String, Object> committed = new HashMap<>();
    private final Map<String, Object> pending = new HashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        pending.put(key, value);
        return true;
    }

    public void commit() {
        synchronized (committed) {
            committed.putAll(pending);
        }
        pending.clear();
    }

    public static Object getCommitted(String key) {
        synchronized (committed) {
            return committed.get(key);
        }
    }
}
