/*
 * Ends a session from an intent: it reads the start and end times and a phash from the extras,
 * works out this session's length and the average length, and sends both with a device payload to
 * SessionService.sessionEnd.
 */
package com.pribelix.android.sdk.internal.handlers;

import android.content.Context;
import android.content.Intent;

import com.pribelix.android.sdk.internal.network.PayloadBuilder;
import com.pribelix.android.sdk.internal.settings.Settings;
import com.pribelix.android.sdk.internal.tracking.session.SessionService;
import com.pribelix.android.sdk.internal.tracking.session.SessionUtils;

import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class SessionServiceHandler implements ServiceHandler {
    private Date startSessionDate;
    private Date endSessionDate;
    private String phash;

    @Override
    public void handleIntent(Context context, Intent intent) {
        Settings settings = Settings.getInstance(context);
        // Must run first, because the fields it fills feed both length calculations.
        extractExtras(intent);

        int sessionTimeSeconds = getSessionLength(startSessionDate, endSessionDate);
        int averageSessionTimeSeconds = SessionUtils.getAverageSessionLength(settings, startSessionDate, endSessionDate);

        PayloadBuilder builder = new PayloadBuilder(settings);
        JSONObject payload = builder.constructDeviceJsonObject();
        SessionService sessionService = SessionService.sessionService(context);
        sessionService.sessionEnd(payload, phash, sessionTimeSeconds, averageSessionTimeSeconds);
    }

    private void extractExtras(Intent intent) {
        // A missing extra becomes -1, a Date one millisecond before the epoch; if both are missing
        // the session length works out to 0.
        long startDateLong = intent.getLongExtra("START_SESSION_DATE", -1);
        startSessionDate = new Date(startDateLong);

        long endDateLong = intent.getLongExtra("END_SESSION_DATE", -1);
        endSessionDate = new Date(endDateLong);

        phash = intent.getStringExtra("PHASH");
    }

    /**
     * Returns whole seconds between the dates, truncated toward zero: 90,500 ms gives 90, and an
     * end before the start gives a negative value.
     */
    private int getSessionLength(Date startSessionDate, Date endSessionDate) {
        long startSessionTime = startSessionDate.getTime();
        long endSessionTime = endSessionDate.getTime();
        long diff = endSessionTime - startSessionTime;
        int diffSeconds = (int) TimeUnit.SECONDS.convert(diff, TimeUnit.MILLISECONDS);

        return diffSeconds;
    }
}
