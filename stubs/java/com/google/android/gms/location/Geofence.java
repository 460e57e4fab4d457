/*
 * Stand-in for Google Play services' com.google.android.gms.location.Geofence (a circular region
 * to watch, named by its request id). Only the members the project uses.
 */
package com.google.android.gms.location;

public interface Geofence {
    int GEOFENCE_TRANSITION_ENTER = 1;
    int GEOFENCE_TRANSITION_EXIT = 2;

    String getRequestId();

    final class Builder {
        private String requestId;
        private double latitude;
        private double longitude;
        private float radius;
        private int transitionTypes;

        public Builder setRequestId(String requestId) {
            this.requestId = requestId;
            return this;
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius) {
            this.latitude = latitude;
            this.longitude = longitude;
            this.radius = radius;
            return this;
        }

        public Builder setTransitionTypes(int transitionTypes) {
            this.transitionTypes = transitionTypes;
            return this;
        }

        /**
         * Builds with whatever has been set, unlike Play services, whose build throws
         * IllegalArgumentException when the request id, region or transition types are missing.
         */
        public Geofence build() {
            return new CircularGeofence(requestId, latitude, longitude, radius, transitionTypes);
        }
    }
}
