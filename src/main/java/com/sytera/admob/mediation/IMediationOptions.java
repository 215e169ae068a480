/*
 * Contract for one mediation adapter's options; the example calls Initialise with the activity
 * before SetConsent.
 */
package com.sytera.admob.mediation;

import android.app.Activity;

/**
 * Options of one mediation network's adapter.
 */
public interface IMediationOptions {
    void Initialise(Activity activity);

    void SetConsent();

    int VendorId();
}
