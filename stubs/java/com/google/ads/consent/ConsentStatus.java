/*
 * Stand-in for the Google consent SDK (com.google.ads.consent): the player's consent to ads.
 */
package com.google.ads.consent;

public enum ConsentStatus
{
    UNKNOWN,
    NON_PERSONALIZED,
    PERSONALIZED
}
