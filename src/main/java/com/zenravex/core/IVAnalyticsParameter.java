/*
 * Holds one event parameter. The key is the enum constant's name(). A string value is quoted and
 * escaped by JSONObject.quote, for example ab becomes "ab", while numbers and booleans go through
 * String.valueOf, so Price 0.99f gives 0.99 unquoted and value can be spliced into JSON text as it
 * is.
 */
package com.zenravex.core;

import org.json.JSONObject;

/** One event parameter; value holds its JSON text, a quoted string, a number or true/false. */
public final class IVAnalyticsParameter {
    public final String key;
    public final String value;

    public IVAnalyticsParameter(IVParameterName name, String value) {
        this.key = name.name();
        this.value = JSONObject.quote(value);
    }

    public IVAnalyticsParameter(IVParameterName name, int value) {
        this.key = name.name();
        this.value = String.valueOf(value);
    }

    public IVAnalyticsParameter(IVParameterName name, float value) {
        this.key = name.name();
        this.value = String.valueOf(value);
    }

    public IVAnalyticsParameter(IVParameterName name, boolean value) {
        this.key = name.name();
        this.value = String.valueOf(value);
    }
}
