/*
 * Each poll alarm schedules the next one itself, so polling in Mode1 continues only while these
 * alarms keep arriving. The poll count and back-off index live in LocationSettings.
 */
package com.pribelix.android.sdk.internal.handlers.geo;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.pribelix.android.sdk.OLService;
import com.pribelix.android.sdk.ServiceReceiver;
import com.pribelix.android.sdk.internal.Utils;
import com.pribelix.android.sdk.internal.handlers.ServiceHandler;
import com.pribelix.android.sdk.internal.location.geo.GeoHelper;
import com.pribelix.android.sdk.internal.location.geo.GeoLocationService;
import com.pribelix.android.sdk.internal.location.geo.GeoMode1Service;
import com.pribelix.android.sdk.internal.location.geo.LocationSettings;
import com.pribelix.android.sdk.internal.log.Logger;

/**
 * The Mode1 location poll: sets the alarm for the next poll one back-off step later, then
 * requests one fresh, accurate fix, which is evaluated as a poll call.
 */
public class GeoPollAlarmReceiver implements ServiceHandler {

    @Override
    public void handleIntent(Context context, Intent intent) {
        Logger.v("Geo poll alarm");
        GeoLocationService geoLocationService = GeoLocationService.geoLocationService(context);
        LocationSettings locationSettings = geoLocationService.getLocationSettings();

        // The index is raised before getPollInterval is read, so the next delay uses the following
        // interval. With intervals 15, 30, 60, 120 minutes and index 0, the index becomes 1 and
        // the alarm is set 30 minutes ahead. From index 3 on, the delay stays 120 minutes.
        locationSettings.setPollBackOffIndex(locationSettings.getPollBackOffIndex() + 1);
        // The alarm is set before the fix is requested, so the chain continues even when no
        // location comes back.
        Utils.delayExecution(context, OLService.GEO_POLL_ALARM_ACTION, ServiceReceiver.class, locationSettings.getPollInterval(), null);
        locationSettings.incrementPollsToday();

        final GeoMode1Service mode1Service = geoLocationService.getMode1Service();
        mode1Service.getStandardLocation().poll(new GeoHelper.LocationCallback() {
            @Override
            public void onLocation(Location location) {
                // A null result means no fix was obtained, so nothing is evaluated for this poll.
                if (location != null) {
                    mode1Service.receivedLocation(location, true);
                }
            }
        });
    }
}
