// Stand-in for Firebase Remote Config settings (see FirebaseRemoteConfig).
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    final long fetchTimeoutSeconds;
    final long minimumFetchIntervalSeconds;

    FirebaseRemoteConfigSettings(long fetchTimeoutSeconds, long minimumFetchIntervalSeconds) {
        this.fetchTimeoutSeconds = fetchTimeoutSeconds;
        this.minimumFetchIntervalSeconds = minimumFetchIntervalSeconds;
    }

    public static class Builder {
        private long fetchTimeoutSeconds = 60;
        private long minimumFetchIntervalSeconds = 43200;

        /**
         * Negative values in either setter are kept in this stub, unlike Firebase, which throws
         * IllegalArgumentException for them.
         */
        public Builder setFetchTimeoutInSeconds(long seconds) {
            fetchTimeoutSeconds = seconds;
            return this;
        }

        public Builder setMinimumFetchIntervalInSeconds(long seconds) {
            minimumFetchIntervalSeconds = seconds;
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings(fetchTimeoutSeconds, minimumFetchIntervalSeconds);
        }
    }
}
