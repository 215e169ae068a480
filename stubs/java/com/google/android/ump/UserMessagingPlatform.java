// Stand-in for the consent SDK's UserMessagingPlatform (a consent service, not rebuilt; see stubs/
// in the README). An update fails while the device has no network, as the real one does; a debug
// geography of EEA makes consent required, with a form, until that form is shown; elsewhere
// consent is not required. Every listener is called at once.
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

public class UserMessagingPlatform {
    public interface OnConsentFormLoadSuccessListener {
        void onConsentFormLoadSuccess(ConsentForm consentForm);
    }

    public interface OnConsentFormLoadFailureListener {
        void onConsentFormLoadFailure(FormError formError);
    }

    private static final State state = new State();

    public static ConsentInformation getConsentInformation(Context context) {
        return state;
    }

    public static void loadConsentForm(Context context, OnConsentFormLoadSuccessListener onSuccess,
                                       OnConsentFormLoadFailureListener onFailure) {
        if (state.formAvailable) {
            onSuccess.onConsentFormLoadSuccess((activity, onDismissed) -> {
                state.obtained = true;
                state.status = ConsentInformation.ConsentStatus.OBTAINED;
                onDismissed.onConsentFormDismissed(null);
            });
        } else {
            onFailure.onConsentFormLoadFailure(new FormError(3, "No available form can be built."));
        }
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener onDismissed) {
        onDismissed.onConsentFormDismissed(null);
    }

    private static final class State implements ConsentInformation {
        int status = ConsentStatus.UNKNOWN;
        PrivacyOptionsRequirementStatus optionsStatus = PrivacyOptionsRequirementStatus.UNKNOWN;
        boolean formAvailable;
        boolean obtained;

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters parameters,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivity.getActiveNetwork() == null) {
                onFailure.onConsentInfoUpdateFailure(new FormError(2, "No network connection."));
                return;
            }
            ConsentDebugSettings debug = parameters.getConsentDebugSettings();
            boolean inEea = debug != null
                    && debug.getDebugGeography() == ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA;
            status = !inEea ? ConsentStatus.NOT_REQUIRED : obtained ? ConsentStatus.OBTAINED : ConsentStatus.REQUIRED;
            optionsStatus = inEea ? PrivacyOptionsRequirementStatus.REQUIRED : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
            formAvailable = inEea;
            onSuccess.onConsentInfoUpdateSuccess();
        }

        @Override public int getConsentStatus() { return status; }

        @Override public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus() { return optionsStatus; }

        @Override public boolean isConsentFormAvailable() { return formAvailable; }

        @Override
        public boolean canRequestAds() {
            return status == ConsentStatus.OBTAINED || status == ConsentStatus.NOT_REQUIRED;
        }

        @Override
        public void reset() {
            status = ConsentStatus.UNKNOWN;
            optionsStatus = PrivacyOptionsRequirementStatus.UNKNOWN;
            formAvailable = false;
            obtained = false;
        }
    }
}
