/*
 * Connection-failure listener that reports a null location through its callback field, which must
 * be set before any failure can be reported.
 */
package com.pribelix.android.sdk.internal.location.geo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

final class LastLocationConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
    GeoHelper.LocationCallback callback;
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        callback.onLocation(null);
    }
}
