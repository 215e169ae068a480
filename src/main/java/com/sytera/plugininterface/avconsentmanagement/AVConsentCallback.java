/*
 * Three notifications from AVConsentManager to the game: consent info updated, form loaded and
 * form closed.
 */
package com.sytera.plugininterface.avconsentmanagement;

/**
 * Callbacks the game hands to AVConsentManager.
 */
public interface AVConsentCallback {
    void OnConsentInfoUpdated(boolean privacyOptionsRequired);

    void OnConsentFormLoaded(int consentStatus);

    void OnConsentFormClosed();
}
