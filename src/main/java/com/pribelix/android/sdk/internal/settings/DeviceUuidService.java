package com.pribelix.android.sdk.internal.settings;

import android.content.Context;
import android.os.Build;

import com.pribelix.android.sdk.internal.log.Logger;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DeviceUuidService {

    /**
     * This method generates an MD5 Hash value of the Secure Android Id or
     * of a series of build properties of the device in case the former were to fail.
     */
    public static String generateHashDeviceUUID(String apiKey, Context context) {
        String deviceUUID;
        deviceUUID = generateDeviceUUIDUsingSecureAndroidId(apiKey, context);

        // 32 is the length of an MD5 hex string. The secure-id path returns "" on every failure,
        // so any shorter result falls back to the build-based hash, which may itself be null.
        if (deviceUUID.length() < 32) {
            deviceUUID = generateDeviceUUIDUsingBuildClass();
        }

        return deviceUUID;
    }

    /**
     * This code generates a hash id based on the build properties of the Device.
     * This kind of information most of the time is enough to differentiate two devices.
     * There might be cases where collisions occur between two devices with the same build
     * properties. Use with caution.
     */
    static String generateDeviceUUIDUsingBuildClass() {
        //print out debug information
        Logger.d("OlAndroidLibrary: Generating Device Id Using Build Class");
        String hash;
        byte[] mdbytes;
        // Each of the 13 build fields contributes the last digit of its length, e.g. a MODEL of
        // length 12 gives "2". Devices whose field lengths match produce the same hash.
        try {

            // Add build code values
            String buildStr = "35" + (Build.BOARD.length() % 10) + (Build.BRAND.length() % 10)
                    + (Build.CPU_ABI.length() % 10) + (Build.DEVICE.length() % 10) + (Build.DISPLAY.length() % 10)
                    + (Build.HOST.length() % 10) + (Build.ID.length() % 10) + (Build.MANUFACTURER.length() % 10)
                    + (Build.MODEL.length() % 10) + (Build.PRODUCT.length() % 10) + (Build.TAGS.length() % 10)
                    + (Build.TYPE.length() % 10) + (Build.USER.length() % 10); // 13 digits

            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                // buildStr holds only ASCII digits, so its byte count equals length().
                digest.update(buildStr.getBytes(), 0, buildStr.length());
                mdbytes = digest.digest();
                StringBuilder sb = new StringBuilder();
                for (byte mdbyte : mdbytes) {
                    // Masking gives 0..255. Values up to 0xF get a leading zero, so every byte is
                    // two characters, e.g. 0x0A gives "0a". The result is 32 hex chars,
                    // uppercased.
                    int v = mdbyte & 0xff;
                    if (v <= 0xF) {
                        sb.append("0");
                    }
                    sb.append(Integer.toHexString(v));
                }
                hash = sb.toString().toUpperCase();
                Logger.d("OlAndroidLibrary: Device Id Generated: " + hash);
            } catch (NoSuchAlgorithmException e) {
                Logger.e("OlAndroidLibrary: ###ERROR### - Exception Hashing Device Id", e);
                hash = null;
            }
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception Generating Device Id: ", e);
            hash = null;
        }
        return hash;
    }

    /**
     * This method generates a Device Id which is an MD5 Hash of the provided:
     *   - API key
     *   - Secure "android id"
     */
    static String generateDeviceUUIDUsingSecureAndroidId(String apiKey, Context context) {
        String deviceUUID;
        try {
            //Retrieve Current Os Version
            Settings settings = Settings.getInstance(context);
            // The version is compared uncut, so a short one such as "15" doesn't throw; every 2.2
            // version, such as "2.2.1", is left out.
            String currentAndroidVersion = settings.getOsVersion();
            //Check Os Version
            if (currentAndroidVersion.startsWith("2.2")) {
                Logger.d("OlAndroidLibrary: OS Version is 2.2 - Cannot Use Secure Android Method to generate device Id:");
                return "";
            }
        } catch (Exception e) {
            Logger.e("OlAndroidLibrary: ###ERROR### - Problems Using Secure Android Id");
            return "";
        }
        try {
            // Try to generate id using Android Secure Android Id
            Logger.d("OlAndroidLibrary: OS is not 2.2 using Secure Android Id Method to Generate Device Id");
            String secureAndroidDeviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
            //print out debug information
            Logger.d("OlAndroidLibrary: Secure Android Id:" + secureAndroidDeviceId);
            // A null id throws NullPointerException here, which is caught below and yields "".
            if (secureAndroidDeviceId.length() > 0) {
                // Uses the same apiKey-dash-lowercased-id format as convertClientsOwnDeviceUuid,
                // so equal inputs give equal hashes.
                deviceUUID = returnMD5Hash(apiKey + "-" + secureAndroidDeviceId.toLowerCase());
            } else {
                //print out debug information
                Logger.d("OlAndroidLibrary: ###ERROR### - Problem Generating Device Id Using Secure Android Id");
                return "";
            }
        } catch (Exception e) {
            //print out debug information
            Logger.e("OlAndroidLibrary: ###ERROR### - Exception Generating Device Id Using Secure Android Id", e);
            return "";
        }
        return deviceUUID;
    }

    /**
     * This method returns the MD5 hash of a string as 32 lowercase hex digits
     */
    static String returnMD5Hash(String key) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(key.getBytes());
            byte messageDigest[] = digest.digest();
            // Signum 1 keeps the value non-negative. toString drops leading zeros, so the loop
            // pads back to 32, e.g. a digest starting 0x0f gives "0f…" rather than "f…".
            BigInteger number = new BigInteger(1, messageDigest);
            String md5 = number.toString(16);
            while (md5.length() < 32) {
                md5 = "0" + md5;
            }
            return md5;

        } catch (NoSuchAlgorithmException e) {
            // Rethrown unchecked, so callers do not have to handle it.
            throw new RuntimeException(e);
        }
    }

    /**
     * This method returns the pribelixMD5ofHashDeviceId hash for an Hashed Device ID
     */
    public static String convertClientsOwnDeviceUuid(String clientDeviceUuid, String apiKey) {
        // The id is trimmed and lowercased before hashing, so case and surrounding whitespace do
        // not change the result.
        return returnMD5Hash(apiKey + "-" + clientDeviceUuid.trim().toLowerCase());
    }

}
