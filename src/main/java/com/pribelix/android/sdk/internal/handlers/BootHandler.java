package com.pribelix.android.sdk.internal.handlers;

import android.content.Context;
import android.content.Intent;

import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.log.Logger;

/**
 * After a reboot, registers the geo location updates again if they were registered before.
 */
public class BootHandler implements ServiceHandler {

    @Override
    public void handleIntent(Context context, Intent intent) {
        Logger.v("Boot completed");
        GeoLocationService.geoLocationService(context).restoreRegistrationIfRequired();
    }
}
