package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config's settings (its servers cannot be reached here, so no fetch
 * interval applies).
 */
public class FirebaseRemoteConfigSettings {
    public static class Builder {
        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
