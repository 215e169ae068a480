/*
 * Sends the user's age and consent state to the Unity Ads SDK as metadata. Initialise must run
 * first, because SetConsent builds its metadata from the stored activity. SetConsent also reads
 * the age and EEA state from the AVAdMobManager instance, so that instance must already exist with
 * these values set.
 */
package com.sytera.admob.mediation.unityads;

import android.app.Activity;

import com.sytera.admob.mediation.IMediationOptions;
import com.sytera.admob.sdk.AVAdMobManager;
import com.sytera.admob.sdk.AVUtils;
import com.sytera.plugininterface.avconsentmanagement.AVConsentManager;
import com.unity3d.ads.metadata.MetaData;

public class AVUnityAdsOptions implements IMediationOptions {

    private Activity currentActivity;

    @Override
    public void Initialise(Activity activity) {
        AVUtils.Log("Initialising AVUnityAds adapter"
                + " v4.15.1.0"
                + " UnityAds SDK v4.15.1");
        currentActivity = activity;
    }

    @Override
    public void SetConsent() {
        MetaData metaData = new MetaData(currentActivity);

        // Defaults used outside the EEA for users of age: both stay true.
        boolean overAgeLimit = true;
        boolean consent = true;
        // The age check comes before the EEA check, so a 12-year-old in the EEA gets false for
        // both values and the consent manager is never queried.
        if (AVAdMobManager.IsUserUnderage()) {
            // kids ages <13 should not have ads personalized
            metaData.set("user.nonbehavioral", true);
            metaData.commit();
            overAgeLimit = false;
            consent = false;
            AVUtils.Log("AVUnityAds adapter setting TCF consent. " +
                    "Manually setting is underage");
        } else if (AVAdMobManager.IsInEEA()){
            consent = AVConsentManager.currentInstance
                    .GetConsentForNetworkWithoutIABReg(VendorId()
            );
            AVUtils.Log("AVUnityAds adapter setting TCF consent. " +
                    "Manually setting NonIabReg consent = "+consent);
        }
        metaData.set("privacy.useroveragelimit", overAgeLimit);
        metaData.commit();

        metaData.set("gdpr.consent", consent);
        metaData.commit();

        AVUtils.Log("AVUnityAds adapter finished SetConsent()");
    }

    @Override
    public int VendorId() {
        // The consent lookup in SetConsent uses this as the network id.
        return 3234;
    }
}
