// Stand-in for the consent SDK's ConsentRequestParameters (a consent service, not rebuilt): it
// keeps the values it is given. See stubs/ in the README.
package com.google.android.ump;

public class ConsentRequestParameters {
    private final boolean tagForUnderAgeOfConsent;
    private final String adMobAppId;
    private final ConsentDebugSettings consentDebugSettings;

    private ConsentRequestParameters(Builder builder) {
        tagForUnderAgeOfConsent = builder.tagForUnderAgeOfConsent;
        adMobAppId = builder.adMobAppId;
        consentDebugSettings = builder.consentDebugSettings;
    }

    public boolean isTagForUnderAgeOfConsent() { return tagForUnderAgeOfConsent; }

    public String getAdMobAppId() { return adMobAppId; }

    public ConsentDebugSettings getConsentDebugSettings() { return consentDebugSettings; }

    public static class Builder {
        private boolean tagForUnderAgeOfConsent;
        private String adMobAppId;
        private ConsentDebugSettings consentDebugSettings;

        public Builder setTagForUnderAgeOfConsent(boolean tag) { tagForUnderAgeOfConsent = tag; return this; }

        public Builder setAdMobAppId(String appId) { adMobAppId = appId; return this; }

        public Builder setConsentDebugSettings(ConsentDebugSettings settings) { consentDebugSettings = settings; return this; }

        public ConsentRequestParameters build() { return new ConsentRequestParameters(this); }
    }
}
