// Stands in for Google Play services' location API.
package com.google.android.gms.location;

/** Only the interval reaches LocationManager. */
public final class LocationRequest {
    long intervalMillis;

    public static final class Builder {
        private final LocationRequest request = new LocationRequest();

        public Builder(int priority, long intervalMillis) {
            request.intervalMillis = intervalMillis;
        }

        /**
         * Ignored here; Play services uses it as the fastest rate at which fixes may arrive.
         */
        public Builder setMinUpdateIntervalMillis(long minUpdateIntervalMillis) {
            return this;
        }

        public Builder setWaitForAccurateLocation(boolean waitForAccurateLocation) {
            return this;
        }

        public LocationRequest build() {
            return request;
        }
    }
}
