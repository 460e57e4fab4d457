package com.pribelix.android.sdk.internal.tracking.session;

import com.pribelix.android.sdk.internal.settings.Settings;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class SessionUtils {

    /**
     * Counts the ending session (start to end, in whole seconds) into the stored session count and
     * total length, and returns the average length in whole seconds over all sessions so far.
     */
    public static int getAverageSessionLength(Settings settings, Date startSessionDate, Date endSessionDate) {
        long elapsed = endSessionDate.getTime() - startSessionDate.getTime();
        int sessionLength = (int) TimeUnit.SECONDS.convert(elapsed, TimeUnit.MILLISECONDS);

        settings.incrementTotalSessionLength(sessionLength);
        settings.incrementSessionCount();

        return settings.getTotalSessionLength() / settings.getSessionCount();
    }
}
