package com.sytera.admob.sdk;

import android.app.Activity;
import android.os.Bundle;

import com.sytera.admob.sdk.callbacks.ManagerCallbacks;
import com.sytera.plugininterface.avconsentmanagement.AVConsentManager;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.mediation.MediationExtrasReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * The main AVAdMobManager class.
 */
public class AVAdMobManager {
    //age of consent values is used for COPPA treatment
    public static final int AgeOfConsent = 13;
    //state values
    public boolean isInEEA = false;
    //verbose logging can be enabled or disabled
    public static boolean verboseLoggingEnabled;

    /**
     * Defaults to 0 until SetRequestConfig runs, so IsUserUnderage reports true before any config
     * has been set.
     */
    public int userAge;

    /**
     * Holds the most recently constructed manager. The static helpers read it, so calling them
     * before any constructor has run throws a NullPointerException.
     */
    private static AVAdMobManager instance;
    private final List<NetworkExtras> networkExtrasList = new ArrayList<>();
    private final Activity unityActivity;
    private final ManagerCallbacks callbacks;

    /**
     * Constructor of the AVAdMobManager.
     * 
     * @param activity the Unity Activity
     * @param callbacks the AV callbacks for Initialising
     * @param enableVerboseLogging to enable verbose logging or not
     */
    public AVAdMobManager(Activity activity, ManagerCallbacks callbacks, boolean enableVerboseLogging){
        unityActivity = activity;
        this.callbacks = callbacks;
        verboseLoggingEnabled = enableVerboseLogging;
        instance = this;
    }
    
    /**
     * Returns the the current AVAdMobManager instance, this can be used anytime to access the methods
     * or to get instance variables like the age or EEA state.
     * 
     * @return the current instance
     */
    public static AVAdMobManager Instance(){
        return instance;
    }
    
    /**
     * Simple helper method to return true if the user age is less than the age of consent.
     * 
     * @return is the user younger than the Age of consent
     */
    public static boolean IsUserUnderage() {
        // Strict comparison: age 12 counts as underage, age 13 does not.
        return instance.userAge < AgeOfConsent;
    }
    
    /**
     * Returns the EEA state of the user.
     * 
     * @return is the user in the EEA
     */
    public static boolean IsInEEA() {
        return instance.isInEEA;
    }

    /**
     * Initialises the AdMob SDK on a separate thread. <br>
     * The status of the adapters will be logged. <br>
     * The 'finished initialising' callback will be called on completion of this
     */
    public void Initialise() {
        AVUtils.Log("Initialising...");

        //If the unity activity is null then return early
        if(unityActivity == null){
            AVUtils.LogError("Cannot initialise when the activity is null!");
            return;
        }

        //Start a small thread to initialise the AdMob SDK
        Thread initThread = new Thread(() ->
                MobileAds.initialize(unityActivity, new OnInitializationCompleteListener() {
                    //when it is done we can log the status
                    @Override
                    public void onInitializationComplete(InitializationStatus initializationStatus) {
                        AVUtils.Log("Initialisation complete!");
                        LogAdapterStatus(initializationStatus);
                        // Runs only after the adapter status has been logged, so callers see the
                        // log before the callback.
                        callbacks.OnInitialised();
                    }
                })
        );
        initThread.start();
    }

    /**
     * Sets the ad request configs depending on the settings given to this function. <br>
     * 1) the users EEA state <br>
     * 2) the users age <br>
     * 3) the test device ID's
     *
     * @param isInEEA whether the user's current location is in the
     *     European Economic Area (EEA)
     * @param userAge age which is accessed to enable/disable ad personalisation
     * @param testDeviceIDs the DeviceIDs that will be seen as test devices
     */
    public void SetRequestConfig(boolean isInEEA, int userAge, String[] testDeviceIDs) {
        this.isInEEA = isInEEA;
        this.userAge = userAge;

        //Create a builder with the current config
        String logTreatment;
        // Starts from the current global configuration. Any setting not touched below keeps its
        // earlier value, including test device IDs when none are passed.
        RequestConfiguration.Builder builder =
                MobileAds.getRequestConfiguration().toBuilder();
        
        //If the user is in the EEA
        if (isInEEA) {
            //tag users under the age of consent
            if (userAge < AgeOfConsent) {
                builder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE);
                logTreatment=" -TagForUnderAgeOfConsent=TRUE";
            } else {
                builder.setTagForUnderAgeOfConsent(RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE);
                logTreatment=" -TagForUnderAgeOfConsent=FALSE";
            }
        } else {
        //tag user for child directed treatment (COPPA)
            if (userAge < AgeOfConsent) {
                builder.setTagForChildDirectedTreatment(
                        RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE);
                logTreatment=" -TagForChildDirectedTreatment=TRUE";
            } else {
                builder.setTagForChildDirectedTreatment(
                        RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE);
                logTreatment=" -TagForChildDirectedTreatment=FALSE";
            }
        }
        
        //set max content age content rating
        String maxContentAgeRating;

        //MA if user is >= 16 yrs old, T if >= 12, PG if >= 7, otherwise G
        if (userAge >= 16) {
            builder.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_MA);
            maxContentAgeRating="MA";
        } else if (userAge >= 12) {
            builder.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_T);
            maxContentAgeRating="T";
        } else if (userAge >= 7) {
            builder.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_PG);
            maxContentAgeRating="PG";
        } else {
            builder.setMaxAdContentRating(RequestConfiguration.MAX_AD_CONTENT_RATING_G);
            maxContentAgeRating="G";
        }

        AVUtils.Log("AV_ADVERT -MaxContentAgeRating="
                + maxContentAgeRating
                + logTreatment);
        

        //if the test device ids are not null nor empty
        if (testDeviceIDs != null && testDeviceIDs.length > 0){
            //then add the test devices to the request config
            builder.setTestDeviceIds(Arrays.asList(testDeviceIDs));
        }

        //set the configuration
        MobileAds.setRequestConfiguration(builder.build());

        // This only logs the consent value. Nothing in this method applies it to the request
        // configuration.
        AVUtils.Log("AV_ADVERT -AdMobConsent="
                +AVConsentManager.currentInstance
                .GetConsentForNetwork(755)
        );
    }

    /**
     * Sets the global volume. A volume of 0 will {@link #SetMuted(boolean)} true.
     *
     * @param volume the global volume between 0 and 1
     */
    public void SetVolume(float volume) {
        //mute the audio when the volume is 0 or less
        SetMuted(volume <= 0f);
        
        //apply the volume setting
        MobileAds.setAppVolume(volume);
    }

    /**
     * Mutes or unmutes the game's global volume.
     *
     * @param muted should the game be muted
     */
    public void SetMuted(boolean muted) {
        MobileAds.setAppMuted(muted);
    }

    public Bundle GetAdRequestBundle(){
        Bundle bundle = new Bundle();
        // Every request built by GetAdRequest attaches this bundle to the AdMob adapter.
        bundle.putString("adw","true");
        return bundle;
    }

    /**
     * Returns a fresh, unbuilt builder on each call so callers can add more before building. The
     * AdMob bundle is added first, then each registered extra in registration order.
     */
    public AdRequest.Builder GetAdRequest(){
        AdRequest.Builder builder = new AdRequest.Builder();
        builder.addNetworkExtrasBundle(AdMobAdapter.class, GetAdRequestBundle());
        for(int i=0;i<networkExtrasList.size();i++){
            builder.addNetworkExtrasBundle(
                    networkExtrasList.get(i).networkClass,networkExtrasList.get(i).networkBundle
            );
        }
        return builder;
    }

    public void SetAdapterExtras(Class<? extends MediationExtrasReceiver> networkClass,
                                 Bundle networkBundle) {
        // Entries are only ever appended. Registering the same adapter class twice keeps both, and
        // both are added to every later request in that order.
        networkExtrasList.add(new NetworkExtras(networkClass, networkBundle));
    }

    /**
     * Writes one line per adapter. Adapters not in the READY state also include their description
     * as the reason.
     */
    private void LogAdapterStatus(InitializationStatus initializationStatus) {
        //Log the status of the ad mediation adapters
        StringBuilder logString= new StringBuilder("======================================\n");
        logString.append("=====  MEDIATION ADAPTER STATUS  =====\n");
        logString.append("======================================\n");
        Map<String, AdapterStatus> statusMap = initializationStatus.getAdapterStatusMap();
        for (Map.Entry<String, AdapterStatus> entry : statusMap.entrySet()) {
            String adapterClass = entry.getKey();
            AdapterStatus adapterStatus = entry.getValue();
            logString.append("ADAPTER: ").append(adapterClass);
            logString.append(" -- Latency: ").append(adapterStatus.getLatency());
            logString.append(" -- STATUS: ");
            if (adapterStatus.getInitializationState()
                    == AdapterStatus.State.READY) {
                logString.append("READY\n");
            } else {
                logString.append("NOT READY!")
                        .append(" Reason: ")
                        .append(adapterStatus.getDescription())
                        .append("\n");
            }
        }
        logString.append("======================================\n");
        AVUtils.Log(logString.toString());
    }

    /**
     * Pairs an adapter class with the extras bundle passed to it on every request from
     * GetAdRequest.
     */
    public static class NetworkExtras{
        private final Class<? extends MediationExtrasReceiver> networkClass;
        private final Bundle networkBundle;

        public NetworkExtras(Class<? extends MediationExtrasReceiver> networkClass, Bundle networkBundle){
            this.networkClass =networkClass;
            this.networkBundle=networkBundle;
        }
    }
}
