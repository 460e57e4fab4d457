package com.taltatia.mortar;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

/**
 * Push registration helpers. activity is set by MortarGameActivity.onCreate on its game path.
 */
public class PushServiceUtilities
{
    private static final String GCM_SENDER_ID_KEY = "com.taltatia.gcmSenderId";

    public static Activity activity = null;

    /**
     * The GCM sender id from the application's meta-data, or null when the manifest has none. A
     * number that fits an int is read back as an Integer, so the value is taken as its text.
     */
    static String GetGCMSenderIdFromManifest()
    {
        Bundle metaData = null;
        try
        {
            // The activity's own ApplicationInfo is not loaded with its meta-data
            metaData = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            Log.e("taltatia.Mortar", "This package was not found: " + e.getMessage());
        }
        Object senderId = (metaData != null) ? metaData.get(GCM_SENDER_ID_KEY) : null;
        if (senderId == null)
        {
            Log.e("taltatia.Mortar", "No " + GCM_SENDER_ID_KEY + " meta-data in the manifest");
            return null;
        }
        return senderId.toString();
    }
}
