/*
 * Stand-in for the Google consent SDK (com.google.ads.consent). The SDK asks a server for the
 * player's region and keeps the consent status on the device. Here the status is UNKNOWN, and
 * the region comes from the device's locale: a country of the European Economic Area, or no
 * country at all, counts as "in the EEA or unknown". The answer is delivered on the main thread,
 * as the SDK's is.
 */
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class ConsentInformation
{
    // EU members, the other EEA countries, and the United Kingdom
    private static final List<String> EEA_COUNTRIES = Arrays.asList(
        "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT",
        "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO",
        "GB");

    private static ConsentInformation s_instance = null;

    private Context mContext;

    private ConsentInformation(Context context)
    {
        mContext = context.getApplicationContext();
    }

    public static synchronized ConsentInformation getInstance(Context context)
    {
        if (s_instance == null || s_instance.mContext != context.getApplicationContext())
        {
            s_instance = new ConsentInformation(context);
        }
        return s_instance;
    }

    public void requestConsentInfoUpdate(String[] publisherIds, final ConsentInfoUpdateListener listener)
    {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                listener.onConsentInfoUpdated(ConsentStatus.UNKNOWN);
            }
        });
    }

    public boolean isRequestLocationInEeaOrUnknown()
    {
        Locale locale = mContext.getResources().getConfiguration().locale;
        String country = (locale != null) ? locale.getCountry() : "";
        return country.isEmpty() || EEA_COUNTRIES.contains(country.toUpperCase(Locale.US));
    }
}
