package com.pribelix.android.sdk.internal.tracking.session;

/**
 * Whether a session end is pending: set when the 10 s end alarm is armed, cleared when it is
 * cancelled or a session is closed.
 */
public class SessionState {
    private volatile boolean timerInProgress = false;

    public boolean isTimerInProgress() {
        return timerInProgress;
    }

    public void setTimerInProgress(boolean timerInProgress) {
        this.timerInProgress = timerInProgress;
    }
}
