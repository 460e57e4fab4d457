package com.pribelix.android.sdk.internal.handlers;

import android.content.Context;
import android.content.Intent;

/**
 * Handles one intent started on OLService. Implementations need a public no-arg constructor,
 * because OLService creates a new one per intent.
 */
public interface ServiceHandler {
    void handleIntent(Context context, Intent intent);
}
