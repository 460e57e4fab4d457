/*
 * Static checks that log an error and return false for a device UUID that is null or empty, or an
 * app key that is null or has the wrong length.
 */
package com.pribelix.android.sdk.internal.settings;

import com.pribelix.android.sdk.internal.log.Logger;

public class Validation {
    public static boolean isValidDeviceUuid(String deviceUuid) {
        boolean isValid = true;

        if (null == deviceUuid || deviceUuid.length() == 0) {
            isValid = false;
            Logger.e("OlAndroidLibrary: ###ERROR###: Device Id is null or empty.");
        }

        return isValid;
    }

    public static boolean isValidAppKey(String appKey) {
        boolean isValid = false;

        if (appKey != null) {
            String key = Settings.normalizeAppKey(appKey);

            // The length is taken after normalization, so spaces do not count; 30 to 36 inclusive
            // accepts, for example, a 32-character hex key or a 36-character hyphenated UUID.
            if (key.length() >= 30 && key.length() <= 36) {
                isValid = true;
            } else {
                Logger.e("OlAndroidLibrary: ###ERROR### - InValid Length of App Key - Discarding it - AppKey=" + key);
            }
        } else {
            Logger.e("OlAndroidLibrary: ###ERROR### - APP KEY IS NULL");
        }

        return isValid;
    }
}
