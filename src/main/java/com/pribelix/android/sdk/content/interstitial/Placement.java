package com.pribelix.android.sdk.content.interstitial;

/**
 * Where in the app an interstitial is shown. The constant's name is the placement the server is
 * asked for.
 */
public enum Placement {
    PLACEMENT_APP_OPEN,
    PLACEMENT_1,
    PLACEMENT_2,
    PLACEMENT_3,
    PLACEMENT_4,
    PLACEMENT_5,
    PLACEMENT_6,
    PLACEMENT_7,
    PLACEMENT_8,
    PLACEMENT_9
}
