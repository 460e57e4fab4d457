/*
 * Fetches the device's advertising id through Google Play Services. The availability check only
 * feeds the log, and retrieval is tried either way. A null info result, any of the four caught
 * exceptions, or limited ad tracking all lead to the same fixed string instead of a real id.
 */
package com.taltatia.mortar;

import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.IOException;

public class GooglePlayServicesUtility
{
	// Returns the advertising id, or a zeroed id if it is unavailable or ad tracking is limited
	public static String GetAdvertisingId()
	{
		Log.d("taltatia.Mortar", "Calling GooglePlayServicesUtility::GetAdvertisingId()");

		// This result is only logged and never gates the call below, so an unavailable service
		// shows up later as a caught exception.
		int checkServicesAvailableReturnCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(MortarApplication.getContext());

		if (checkServicesAvailableReturnCode == ConnectionResult.SUCCESS)
		{
			Log.d("taltatia.Mortar", "GetAdvertisingId: GooglePlayServices Available");
		}
		else
		{
			Log.d("taltatia.Mortar", "GetAdvertisingId: GooglePlayServices Not available: error " + checkServicesAvailableReturnCode);
		}

		try
		{
			// Blocks until the id is fetched, so callers must run this off the main thread. On the
			// main thread it throws IllegalStateException, which is caught below.
			AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MortarApplication.getContext());
				// blocking call, should be async

			if (adInfo != null)
			{
				if(adInfo.isLimitAdTrackingEnabled())
				{
					// When the user limits ad tracking, the real id is never read.
					return "00000000\uFFFD0000\uFFFD0000\uFFFD0000\uFFFD000000000000";
				}

				String idString = adInfo.getId();

				Log.d("taltatia.Mortar", "Retrieved advertising id: " + idString);

				return idString;
			}
			else
			{
				Log.d("taltatia.Mortar", "No advertiser id info found: adInfo is null");
			}

		}
		catch (IOException e)
		{
			// Try to print to log
			Log.d("taltatia.Mortar", "Can not get advertiser id, is the version too old?");
		}
		// This exception is thrown if getAdvertisingIdInfo is invoked on the
		// main thread.
		catch (IllegalStateException e)
		{
			Log.d("taltatia.Mortar", "Can't get advertiser id: getAdvertisingIdInfo Can't be called in the main thread! Execute from a different thread");
		}
		catch (GooglePlayServicesRepairableException e)
		{
			Log.d("taltatia.Mortar", "Can't get advertiser id: Encountered recoverable error");
		}
		catch (GooglePlayServicesNotAvailableException e)
		{
			Log.d("taltatia.Mortar", "Can't get advertiser id: Google play services unavailable");
		}

		// Reached when adInfo is null or any caught exception occurs.
		return "00000000\uFFFD0000\uFFFD0000\uFFFD0000\uFFFD000000000000";
	}

}
