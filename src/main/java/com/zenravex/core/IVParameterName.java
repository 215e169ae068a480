/*
 * Event parameter names; IVAnalyticsParameter uses each constant's name() as the key.
 */
package com.zenravex.core;

/** Names of event parameters; each is sent as its own name. */
public enum IVParameterName {
    Value, ScreenName, Item, Currency, Price
}
