package com.sytera.plugininterface.avconsentmanagement;

import android.app.Activity;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.preference.PreferenceManager;

import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Wraps the User Messaging Platform consent flow. Create builds the request and asks for a consent
 * info update. On success it reports the privacy options requirement and preloads the form. On
 * failure it retries every 10 seconds. Results reach the caller only through AVConsentCallback.
 */
public class AVConsentManager
{
    /**
     * Overwritten by every constructor, so it always refers to the most recently constructed
     * manager.
     */
    public static AVConsentManager currentInstance;

    private final Activity thisActivity;
    private final AVConsentCallback callbacks;

    private ConsentInformation consentInfo;
    private ConsentForm consentForm;
    private ConsentRequestParameters requestParams;

    private final String LogTag = "AVConsentManager.Native";

    /**
     * Written only by the update success listener and read only for logging there. The public
     * queries ask consentInfo directly.
     */
    private int consentStatus = ConsentInformation.ConsentStatus.UNKNOWN;
    private ConsentDebugSettings debugSettings = null;
    private boolean verboseLoggingEnabled = false;

    /**
     * Created lazily on the first update failure and reused for every later retry.
     */
    private ScheduledExecutorService scheduledDelayService = null;
    private ScheduledFuture<?> scheduledDelayAction;

    public AVConsentManager (Activity activity, AVConsentCallback aCallback, boolean verboseLogging)
    {
        thisActivity = activity;
        callbacks = aCallback;
        // Set before the check below so the construction log already obeys the flag.
        SetVerboseLogging(verboseLogging);
        currentInstance = this;
        if (verboseLoggingEnabled)
        {
            Log.i (LogTag, "AVConsent construction complete.");
        }
    }

    /**
     * SetDebugSettings must run before this, because debugSettings is read only here. A null or
     * empty appid leaves the app id unset on the builder. Calling Create again replaces both
     * requestParams and consentInfo.
     */
    public void Create (boolean tagUnderAge, String appid)
    {
        if (verboseLoggingEnabled)
        {
            Log.i (LogTag, "Creating...");
        }

        ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder()
                .setTagForUnderAgeOfConsent(tagUnderAge);

        if (appid != null && !appid.isEmpty()) {
            builder.setAdMobAppId(appid);
        }
        if (debugSettings != null) {
            builder.setConsentDebugSettings(debugSettings);
        }
        requestParams = builder.build();
        if (verboseLoggingEnabled)
        {
            Log.i (LogTag, "RequestParams built, getting consent info...");
        }
        // Must be assigned before RequestConsentInfoUpdate, which dereferences consentInfo and
        // whose listeners read it.
        consentInfo = UserMessagingPlatform.getConsentInformation(thisActivity);
        this.RequestConsentInfoUpdate();
        if (verboseLoggingEnabled)
        {
            Log.i (LogTag, "Created!");
        }
    }

    /**
     * Has no null guard. It is reached only from Create, after consentInfo is assigned, and from
     * retries scheduled after that.
     */
    private void RequestConsentInfoUpdate()
    {
        if (verboseLoggingEnabled)
        {
            Log.i (LogTag, "Requesting consent info update...");
        }
        this.consentInfo.requestConsentInfoUpdate(thisActivity,
                requestParams,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener()
                {
                    /**
                     * Consent info update was a success but we might not be able to request ads.
                     */
                    @Override
                    public void onConsentInfoUpdateSuccess()
                    {
                        consentStatus = consentInfo.getConsentStatus();
                        // No retry is needed any more, so the retry thread ends. A later failure
                        // makes a new one.
                        if (scheduledDelayService != null) {
                            scheduledDelayService.shutdown();
                            scheduledDelayService = null;
                        }
                        ConsentInformation.PrivacyOptionsRequirementStatus optionsStatus = consentInfo.getPrivacyOptionsRequirementStatus();
                        if (verboseLoggingEnabled)
                        {
                            switch (consentStatus)
                            {
                                case ConsentInformation.ConsentStatus.UNKNOWN:
                                    Log.i (LogTag, "Consent Status == UNKNOWN");
                                    break;

                                case ConsentInformation.ConsentStatus.NOT_REQUIRED:
                                    Log.i (LogTag, "Consent Status == NOT_REQUIRED");
                                    break;

                                case ConsentInformation.ConsentStatus.REQUIRED:
                                    Log.i (LogTag, "Consent Status == REQUIRED");
                                    break;

                                case ConsentInformation.ConsentStatus.OBTAINED:
                                    Log.i (LogTag, "Consent Status == OBTAINED");
                                    break;
                            }

                            switch (optionsStatus)
                            {
                                case REQUIRED:
                                    Log.i (LogTag, "Privacy Options Requirement Status == REQUIRED");
                                    break;
                                case NOT_REQUIRED:
                                    Log.i (LogTag, "Privacy Options Requirement Status == NOT_REQUIRED");
                                    break;
                                case UNKNOWN:
                                    Log.i (LogTag, "Privacy Options Requirement Status == UNKNOWN");
                                    break;
                            }
                        }

                        // OnConsentInfoUpdated fires before the preload, so the caller learns the
                        // privacy options requirement even when no form is available.
                        boolean optionsRequired = optionsStatus == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
                        callbacks.OnConsentInfoUpdated(optionsRequired);
                        // If no form is available, LoadConsentForm only logs and stops, and
                        // OnConsentFormLoaded never fires.
                        LoadConsentForm();
                    }

                }, new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    /**
                     * Consent info update was unsuccessful.
                     */
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        Log.e(LogTag, "An error occurred updating consent info! Message: " + formError.getMessage());
                        // A failed update is retried with the same requestParams, and every
                        // further failure schedules another retry, with no upper limit.
                        RetryCreateWithDelay();
                    }
                });
    }

    /**
     * Retries the consent info update after a delay, unless a retry is already pending.
     */
    private void RetryCreateWithDelay()
    {
        if (scheduledDelayService == null) {
            scheduledDelayService = Executors.newSingleThreadScheduledExecutor();
        }
        // Keeps at most one retry pending. A failure arriving while a retry is still scheduled
        // does not add a second one.
        if (scheduledDelayAction == null || scheduledDelayAction.isDone()) {
            // Runs after 10000 ms = 10 s on the executor's own thread, not on the UI thread.
            scheduledDelayAction = scheduledDelayService.schedule(this::RequestConsentInfoUpdate,
                    10000, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Used for setting up creating a consent form with test data for a specific geography.
     * This function must be called BEFORE Create()
     * @param geography The test geography for the consent form.
     * @param userGaid The hashed id of the test device.
     */
    public void SetDebugSettings (int geography, String userGaid)
    {
        if (verboseLoggingEnabled)
        {
            Log.i (LogTag, "Setting up debug info...");
        }
        // Only takes effect once Create copies it into the request parameters.
        debugSettings = new ConsentDebugSettings.Builder(thisActivity)
                .setDebugGeography(geography)
                .addTestDeviceHashedId(userGaid)
                .setForceTesting(true)
                .build();
        if (verboseLoggingEnabled)
        {
            Log.i (LogTag, "Debug info built!");
        }
    }

    public void SetVerboseLogging (boolean verboseLogging)
    {
        this.verboseLoggingEnabled = verboseLogging;
    }

    /**
     * Once consent info update was a success and form is available, we will pre-load the consent
     * form so it's available when the app needs it.
     */
    public void LoadConsentForm()
    {
        if (verboseLoggingEnabled)
        {
            Log.i (LogTag, "LoadConsentForm()");
        }
        if (consentInfo == null)
        {
            Log.e (LogTag, "ConsentInfo is NULL, did you forget to call Create?");
        }
        else if (consentInfo.isConsentFormAvailable())
        {
            // UMP forms are loaded on the main thread, and this may be reached from a listener or
            // the retry thread.
            thisActivity.runOnUiThread(this::LoadForm);
        }
        else
        {
            Log.e (LogTag, "Consent form unavailable");
        }
    }

    /**
     * Loads the actual form object we use for showing information
     */
    private void LoadForm()
    {
        if (verboseLoggingEnabled)
        {
            Log.i (LogTag, "Attempting to load the form...");
        }
        UserMessagingPlatform.loadConsentForm(
                thisActivity,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        // Replaced on every successful load, so ShowConsentForm always uses the
                        // latest form.
                        AVConsentManager.this.consentForm = consentForm;
                        if (verboseLoggingEnabled)
                        {
                            Log.i (LogTag, "Form load success!");
                        }
                        // Reports the status as read at load time, not the cached consentStatus.
                        callbacks.OnConsentFormLoaded(consentInfo.getConsentStatus());
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError loadError) {
                        // A load failure is not retried, fires no callback and leaves consentForm
                        // at its previous value, possibly null.
                        Log.e (LogTag, "An error occurred loading the consent form! Message: " + loadError.getMessage());
                    }
                });
    }

    /**
     * Every path ends in exactly one OnConsentFormClosed call. That happens directly on the early
     * returns and the last branch, or in a dismissal listener. An available consent form takes
     * priority over the privacy options form.
     */
    public void ShowConsentForm()
    {
        if (verboseLoggingEnabled)
        {
            Log.i (LogTag, "Attempting to show consent form...");
        }
        if (consentInfo == null)
        {
            Log.e (LogTag, "An error occurred showing the consent form! ConsentInfo is null, did you forget to call create?");
            callbacks.OnConsentFormClosed();
            return;
        }
        if (consentInfo.isConsentFormAvailable())
        {
            if (consentForm == null)
            {
                Log.e (LogTag, "An error occurred showing the consent form! Did you not wait for the form to load?");
                callbacks.OnConsentFormClosed();
                return;
            }
            thisActivity.runOnUiThread(() -> consentForm.show(
                    thisActivity,
                    new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(FormError formError) {
                            if (formError != null)
                            {
                                Log.e (LogTag, "An error occurred showing the consent form! Message: " + formError.getMessage());
                            }
                            else if (verboseLoggingEnabled)
                            {
                                Log.i (LogTag, "Consent form dismissed!");
                            }
                            // The callback fires before the reload, so the caller is told of the
                            // close even if the reload fails.
                            callbacks.OnConsentFormClosed();
                            LoadConsentForm();
                        }
                    }));
        }
        else if(CanUpdateConsentStatus() == true)
        {
            thisActivity.runOnUiThread(() -> UserMessagingPlatform.showPrivacyOptionsForm (
                    thisActivity,
                    new ConsentForm.OnConsentFormDismissedListener() {
                        @Override
                        public void onConsentFormDismissed(FormError formError) {
                            if (formError != null)
                            {
                                Log.e (LogTag, "An error occurred showing the privacy options form! Message: " + formError.getMessage());
                            }
                            else if (verboseLoggingEnabled)
                            {
                                Log.i (LogTag, "Privacy options form dismissed!");
                            }
                            callbacks.OnConsentFormClosed();
                            LoadConsentForm();
                        }
                    }));
        }
        else
        {
            if (verboseLoggingEnabled)
            {
                Log.i(LogTag, "Not showing consent form. ConsentForm is unavailable and privacy options requirement != REQUIRED");
            }
            callbacks.OnConsentFormClosed();
        }
    }

    /**
     * Gets whether or not we can request ads.
     * @return True if consent info exists and allows requesting ads, false otherwise.
     */
    public boolean CanRequestAds()
    {
        // False before Create, because consentInfo is still null.
        return consentInfo != null && this.consentInfo.canRequestAds();
    }

    /**
     * Gets whether or not we can show the consent form.
     * @return True if we can show the consent form, false otherwise.
     */
    public boolean ShouldShowConsentForm()
    {
        // True requires both a finished preload and status REQUIRED. OBTAINED or NOT_REQUIRED
        // gives false even when a form is loaded.
        if (consentInfo == null || consentForm == null)
        {
            if (verboseLoggingEnabled)
            {
                Log.i (LogTag, "ShouldShowConsentForm -> No. Consent info or consent form is null!");
            }
            return false;
        }
        int status = consentInfo.getConsentStatus();
        if (status == ConsentInformation.ConsentStatus.REQUIRED)
        {
            if (verboseLoggingEnabled)
            {
                Log.i (LogTag, "ShouldShowConsentForm -> Yes!");
            }
            return true;
        }
        if (verboseLoggingEnabled)
        {
            Log.i (LogTag, "ShouldShowConsentForm -> No. ConsentStatus is not valid for showing. Status = " + status);
        }
        return false;
    }

    /**
     * Gets whether or not we can edit or update the consent status.
     * @return True if consent can be edited, false otherwise.
     */
    public boolean CanUpdateConsentStatus()
    {
        if (consentInfo == null)
        {
            if (verboseLoggingEnabled)
            {
                Log.i (LogTag, "CanUpdateConsentStatus -> No. Consent info is null!");
            }
            return false;
        }
        // Only the privacy options requirement status decides the result. The consent status is
        // not read.
        if (consentInfo.getPrivacyOptionsRequirementStatus() ==
                ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED)
        {
            if (verboseLoggingEnabled)
            {
                Log.i (LogTag, "CanUpdateConsentStatus -> Yes!");
            }
            return true;
        }
        if (verboseLoggingEnabled)
        {
            Log.i (LogTag, "CanUpdateConsentStatus -> No. PrivacyOptionsRequirementStatus != REQUIRED or ConsentStatus == NOT_REQUIRED.");
        }
        return false;
    }

    /**
     * Resets the users consent state.
     * Should use CanUpdateConsentStatus to determine whether or not the user can revoke their state.
     */
    public void ResetConsentState()
    {
        if (verboseLoggingEnabled)
        {
            Log.i (LogTag, "Resetting consent state.");
        }
        if (consentInfo != null)
        {
            // Does nothing before Create. It does not clear consentForm or consentStatus.
            consentInfo.reset();
        }
    }

    /**
     * Returns the current TCF vendor consent string from the default shared preferences of the device.
     * If no data is available then this returns an empty string.
     * @return The raw consent string or an empty string.
     */
    public String GetConsentString()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(thisActivity);
        // Read from the default SharedPreferences. An absent key gives an empty string.
        return prefs.getString("IABTCF_VendorConsents", "");
    }

    /**
     * Returns Google's additional consent string from the default shared preferences of the device,
     * listing the ad networks outside of IAB regulation that the user has approved.
     * If no data is available then this returns an empty string.
     * @return The raw consent List
     */
    public String GetConsentStringForNonIABReg()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(thisActivity);
        return prefs.getString("IABTCF_AddtlConsent", "");
    }

    /**
     * Breaks down the TCF-compliant consent stored to see if the network we have requested has
     * been accepted by the user. If consent isn't required this will always return true.
     * @param vendorId The numeric id of the vendor/network. Must not be 0 and cannot be greater than
     *                 the size of the vendor list.
     * @return The consent status for a network, true if they are approved, false if not.
     */
    public boolean GetConsentForNetwork(int vendorId)
    {
        if (verboseLoggingEnabled)
        {
            Log.i (LogTag, "Getting consent for network with id [" + vendorId + "]...");
        }
        // Requires Create to have run, because consentInfo is dereferenced here. NOT_REQUIRED
        // answers true without reading the string.
        if (consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED)
        {
            if (verboseLoggingEnabled)
            {
                Log.i (LogTag, "Consent not required. Returning consent given = TRUE");
            }
            return true;
        }
        String consentString = GetConsentString();
        // Ids are numerical so let's just deal with that here.
        if (vendorId <= 0 || vendorId > consentString.length())
        {
            Log.e(LogTag, "Could not find vendor [" +  vendorId + "] in TCF string!");
            return false;
        }
        // Vendor ids start at 1, Indexes start at 0 so take 1 off.
        int vendorIdIndex = vendorId-1;
        // Any character other than '1' counts as no consent.
        boolean gotConsent = consentString.charAt(vendorIdIndex) == '1';
        if (verboseLoggingEnabled)
        {
            Log.i (LogTag, "Consent found for network [" + vendorId + "]! Consent given = " + gotConsent);
        }
        return gotConsent;
    }

    /**
     * Breaks down the TCF-compliant IABTCF_AddtlConsent field to determine if we have consent for an
     * Ad network that operates outside of the IAB GDPR consent spec.
     * @param vendorId A valid ad network id that we want to check.
     * @return True if the network is in the list of consented networks.
     */
    public boolean GetConsentForNetworkWithoutIABReg (int vendorId)
    {
        if (verboseLoggingEnabled)
        {
            Log.i (LogTag, "Getting consent for network without IAB Regulation [" + vendorId + "]...");
        }
        // Requires Create to have run, as in GetConsentForNetwork. NOT_REQUIRED answers true
        // before the preference is read.
        if (consentInfo.getConsentStatus() == ConsentInformation.ConsentStatus.NOT_REQUIRED)
        {
            if (verboseLoggingEnabled)
            {
                Log.i (LogTag, "Consent not required. Returning consent given = TRUE");
            }
            return true;
        }

        String addConsent = GetConsentStringForNonIABReg();
        if (addConsent.isEmpty())
        {
            if (verboseLoggingEnabled)
            {
                Log.i (LogTag, "Additional consent is empty, returning consent given = FALSE");
            }
            return false;
        }

        // The first character gives the spec version of the additional consent.
        int startConsentIndex = -1;
        int endConsentIndex = -1;
        String consentedIds;
        // Only versions '1' and '2' are parsed. Any other leading character gives false.
        if (addConsent.charAt(0) == '1')
        {
            if (verboseLoggingEnabled)
            {
                Log.i (LogTag, "Using spec v1 of Google's Additional Consent.");
            }
            // Version 1 takes everything after the first '~' separator.
            startConsentIndex = addConsent.indexOf('~');
            consentedIds = addConsent.substring(startConsentIndex+1);
        }
        else if (addConsent.charAt(0) == '2')
        {
            if (verboseLoggingEnabled)
            {
                Log.i (LogTag, "Using spec v2 of Google's Additional Consent.");
            }
            startConsentIndex = addConsent.indexOf('~');
            endConsentIndex = addConsent.lastIndexOf('~');
            // Version 2 takes the text between the first and last separators. With a single
            // separator both indexes are equal, so consentedIds is empty and the result is false.
            consentedIds = addConsent.substring(startConsentIndex+1, Math.max(startConsentIndex+1, endConsentIndex));
        }
        else
        {
            Log.e(LogTag, "Using unknown specification of Google's Additional Consent! Fallback to NO CONSENT! This spec version = " + addConsent.charAt(0));
            return false;
        }

        if (consentedIds.isEmpty())
        {
            if (verboseLoggingEnabled)
            {
                Log.i (LogTag, "Additional consent is empty after trimming, returning consent given = FALSE");
            }
            return false;
        }

        // Splits on a literal dot. Limit 0 drops trailing empty strings. For "1.35.41" the parts
        // are "1", "35" and "41".
        String[] splitSection = consentedIds.split("\\.", 0);
        // Matching is on exact decimal text. Id 35 matches "35" but not "350", "3" or "035".
        String vendorIdAsString = String.valueOf(vendorId);
        for (String str : splitSection)
        {
            if (str.equals(vendorIdAsString))
            {
                if (verboseLoggingEnabled)
                {
                    Log.i (LogTag, "Network found in list, meaning consent was granted, returning consent given = TRUE");
                }
                return true;
            }
        }
        if (verboseLoggingEnabled)
        {
            Log.i (LogTag, "Could not find network in list, meaning consent has not been given, returning consent given = FALSE");
        }
        return false;
    }
}
