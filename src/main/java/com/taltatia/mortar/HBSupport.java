/*
 * Static helpers that the game calls to query the device and app, store a few booleans and encrypt
 * or decrypt bytes with AES. Most methods read the Activity held in Advertising.activity or
 * MortarGameActivity.sActivity, so those must be set before they are called. The permission check
 * uses the MortarApplication context instead. Encrypt and Decrypt share the key and IV fields that
 * Init replaces. GetUUID caches an identifier it creates once in the app's files directory, and UI
 * changes are posted to the UI thread.
 */
package com.taltatia.mortar;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.conn.util.InetAddressUtils;

public class HBSupport 
{	
	/**
	 * Name of the file under getFilesDir() that holds the identifier returned by GetUUID.
	 */
	private static final String INSTALLATION = "INSTALLATION";
	/**
	 * Key and IV text read by Encrypt and Decrypt on every call; getBytes() must give a valid AES
	 * key length (16, 24 or 32 bytes) and exactly 16 bytes for the IV, or cipher.init throws.
	 */
	private static String keyString = "YOUR_AES_KEY_16B";
	private static String initializationvectorString = "YOUR_AES_IV_16B_";

	/**
	 * Replaces the key and IV for all later Encrypt and Decrypt calls, so data encrypted before an
	 * Init can only be decrypted with the earlier pair.
	 */
	public static void Init( String keyString , String ivString)
	{
		HBSupport.keyString = keyString;
		HBSupport.initializationvectorString = ivString;
	}
	/**
	 * AES/CBC with no padding requires the input length to be a multiple of 16 bytes, or doFinal
	 * throws; the zero bytes that Encrypt appended stay in the returned array for the caller to
	 * trim.
	 */
	public static byte[] Decrypt(byte[] cypher) throws Exception 
    {
		byte[] key = keyString.getBytes();
		byte[] ivs = initializationvectorString.getBytes();
		IvParameterSpec iv = new IvParameterSpec(ivs) ;
		
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
        byte[] decrypted = cipher.doFinal(cypher);
        
        return decrypted;
    }
    
    public static byte[] Encrypt(String input) throws Exception
    {
        byte[] key = keyString.getBytes();
        byte[] ivs = initializationvectorString.getBytes();
        IvParameterSpec iv = new IvParameterSpec(ivs);
        
        // zero-pad up to the next 16 byte block
        byte[] bytes = input.getBytes("UTF-8");
        // Always adds between 1 and 16 bytes: a 5-byte input gets 11 zeros to make 16, while a
        // 16-byte input gets a whole extra block to make 32.
        int length = 16 - (bytes.length % 16);
        byte[] temp = new byte[bytes.length + length];
        
        // The tail of temp is already zero because new Java arrays are zero-initialised, so this
        // copy is the whole padding step.
        System.arraycopy(bytes, 0, temp, 0, bytes.length);
        
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, iv);
        byte[] encrypted = cipher.doFinal(temp);
        
        return encrypted;
    }

	public static boolean HasPermission(String perm) 
	{
		// checkCallingOrSelfPermission also passes when the app itself holds the permission, not
		// only an IPC caller.
		int res = MortarApplication.getContext().checkCallingOrSelfPermission(perm);
		
		return (res == PackageManager.PERMISSION_GRANTED);
	}

	public static String GetAdvertisingId() 
	{
		Log.d("taltatia.Mortar","Calling HBSupport::GetAdvertisingId()"); 
		// The helper class and method are named as strings and called through GeneralUtilities; a
		// null or empty result is replaced by a fixed constant, so callers always get a non-empty
		// string.
		String aidValue = (String)GeneralUtilities.CallClassMethodAndReturn( null,"com.taltatia.mortar.GooglePlayServicesUtility","GetAdvertisingId", null);
		if( aidValue == null ||  aidValue.length() < 1)
			aidValue = "00000000\ufffd0000\ufffd0000\ufffd0000\ufffd000000000000";
		
		return aidValue;
	}

	public static boolean PreferenceKeyExists( String key )
	{			
		// The three preference helpers share the private "MortarGameActivity" preference file,
		// which is separate from the KeyStore user store.
		SharedPreferences pref =  Advertising.activity.getSharedPreferences("MortarGameActivity", Context.MODE_PRIVATE);
		return pref.contains(key);
	}

	public static boolean GetBoolPreference( String key )
	{
		SharedPreferences pref =  Advertising.activity.getSharedPreferences("MortarGameActivity", Context.MODE_PRIVATE);
		// A stored false and a missing key both return false; PreferenceKeyExists tells them
		// apart.
		return pref.getBoolean(key, false);
	}

	public static void SetBoolPreference( String key , boolean value )
	{		
		SharedPreferences pref =  Advertising.activity.getSharedPreferences("MortarGameActivity", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean( key, value );
		// commit writes synchronously on the calling thread, and its success flag is discarded.
		editor.commit();
	}

	public static void SetKeepScreenOn( final boolean bOn )
	{
		// The surface view is owned by the UI thread, so the change is posted there and may take
		// effect after this method returns.
		MortarGameActivity.sActivity.runOnUiThread( new Runnable()
		{
			@Override
			public void run()
			{
				MortarGameActivity.sActivity.mView.getSurfaceView().setKeepScreenOn( bOn );
			}
		});
	}
	
	public static boolean HasSystemFeature(String feature)
	{
    	return  MortarGameActivity.sActivity.getPackageManager().hasSystemFeature(feature);
	}

	public static int GetTouchscreenCapabilities()
	{
		int result = -1;
    	
		// Each later check overrides the earlier result, so the highest supported level wins:
		// distinct multitouch without jazzhand gives 2, and none of the four features gives -1.
		result = Advertising.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) == true ? 0 : -1;
		result = Advertising.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH) == true ? 1 : result;
		result = Advertising.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT) == true ? 2 : result;
		result = Advertising.activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_JAZZHAND) == true ? 3 : result;
		
		return result;
	}
	
	//get the physical screen size as per Android's classification
    //@see getResources().getConfiguration().screenLayout
	public static int GetPhysicalScreenSizeTypeMask()
	{
		Configuration cfg = Advertising.activity.getResources().getConfiguration();
		// This is the whole screenLayout bitfield, which also carries long-screen and
		// layout-direction bits; a caller that needs only the size class must apply
		// Configuration.SCREENLAYOUT_SIZE_MASK.
		return cfg.screenLayout;
	}
	//@see DisplayMetrics.densityDpi
	public static int GetDensityDPIType()
	{
		DisplayMetrics dm = new DisplayMetrics();
		Advertising.activity.getWindowManager().getDefaultDisplay().getMetrics( dm);
		
		return dm.densityDpi;
	}
    
	//get all the account emails in the device
	public static String GetAccountEmails()
	{
		AccountManager am = AccountManager.get( Advertising.activity );
		Account[] accs = am.getAccounts();
		// Names are joined with a trailing comma and the last character is then cut off: accounts
		// "a" and "b" give "a,b," and then "a,b". With no accounts the empty string is returned
		// before the cut.
		String ret="";
		for( Account acc : accs ) 
			ret += acc.name+ ",";
		if( ret.length() == 0 )
			return ret;
		ret= ret.substring( 0, ret.length()-1);
		return ret;
	}
	public static String GetGoogleAccount()
	{
		AccountManager am = AccountManager.get( Advertising.activity );
		// Returns only the first account of type "com.google", or an empty string when there is
		// none.
		Account[] accs = am.getAccountsByType("com.google");
		
		if( accs.length > 0 )
			return accs[0].name;
		
		return "";
	}
	
	public static String GetAndroidVersion() {
		Integer i = new Integer(android.os.Build.VERSION.SDK_INT);
		
		return i.toString();
	}
	
	public static String GetPackageName() 
	{
		return Advertising.activity.getPackageName();
	}

	public static String GetManufacturer() {
		return android.os.Build.MANUFACTURER;
	}
	
	public static String GetModel() {
		
		return android.os.Build.MODEL;
	}

	public static int GetWifi() {
		ConnectivityManager connManager = (ConnectivityManager) Advertising.activity.getSystemService(MortarGameActivity.CONNECTIVITY_SERVICE);
		NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// getNetworkInfo can return null on a device without Wi-Fi, and that counts as not
		// connected (0).
		return (mWifi != null && mWifi.isConnected())?1:0;
	}
	
	public static String GetCountry() {
		String strCountry =  Locale.getDefault().getCountry();
		
		Log.i("taltatia.Mortar", "Country is " + strCountry);
		
		return strCountry;
	}
	
	public static void HomeOut() {
		Intent homescreen = new Intent(Intent.ACTION_MAIN);
		homescreen.addCategory(Intent.CATEGORY_HOME);
		// Starting the home-category intent brings the launcher to the front; NEW_TASK lets it
		// start outside this activity's task.
		homescreen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		MortarGameActivity.sActivity.startActivity(homescreen);
	}

	public static String GetPackageVersion() {
		Context context = Advertising.activity;
		// versionCode is returned as text; "-1" remains if the package lookup throws.
		Integer version = -1;
		try {
			PackageManager manager = context.getPackageManager();
		    PackageInfo info = manager.getPackageInfo(context.getPackageName(), context.getPackageManager().GET_META_DATA);
		    version = info.versionCode;
		} catch (Exception e) {
			Log.e("taltatia.Mortar", e.toString());
		}
		return version.toString();
	}
	
	public static String GetPackageVersionShort() {
		Context context = Advertising.activity;
		// versionName is returned, or an empty string if the lookup throws.
		String version = "";
		try {
			PackageManager manager = context.getPackageManager();
		    PackageInfo info = manager.getPackageInfo(context.getPackageName(), context.getPackageManager().GET_META_DATA);
		    version = info.versionName;
		} catch (Exception e) {
			Log.e("taltatia.Mortar", e.toString());
		}
		return version;
	}
	
	public static String GetDeviceID() {
		String deviceId = "";
		// Without READ_PHONE_STATE the method returns an empty string before touching
		// TelephonyManager.
		boolean hasPermission = HasPermission(Manifest.permission.READ_PHONE_STATE);
		if (!hasPermission)
			return "";
			
		Object dev = Advertising.activity.getSystemService(Context.TELEPHONY_SERVICE);

		// The do-while(false) lets each missing piece break to the single return, which leaves
		// deviceId empty.
		do{
			if( dev == null)
				break;
			TelephonyManager telephonyManager = (TelephonyManager)dev;
			if ( telephonyManager == null)
				break;
			
			if (telephonyManager.getDeviceId() == null) {
				break;
			}
			deviceId = telephonyManager.getDeviceId(); 
			
		}while(false);
		
		return deviceId;
	}

	public static String GetDeviceLanguage() {
		
		Locale cur	= Locale.getDefault();
		String  lang =cur.getLanguage();
		String  country = cur.getCountry();
		String  variant = cur.getVariant();
		
	
		String l = lang;
		// Country and variant are appended only when non-empty: language "en" with country "US"
		// gives "en-US", and a bare language gives "en".
		if( country !=null && country.length() > 0 )
			l += "-"+country;
		
		if(variant!=null && variant.length() > 0 )
			l += "-" + variant;

		return l;
	}
	
	public static String GetDeviceLocale() {
		
		Locale cur	= Locale.getDefault();
		String  lang =cur.getLanguage();
		String  country = cur.getCountry();
		
		// Same construction as GetDeviceLanguage, but the variant is left out.
		String l = lang;
		if( country !=null && country.length() > 0 )
			l += "-"+country;

		return l;

		
	}

	// total RAM in MB, read from /proc/meminfo
	public static long GetDeviceTotalRAM() {
		
		long  total = 0L;
		try 
		{
			FileReader  fr = new FileReader("/proc/meminfo");
		    BufferedReader br = new BufferedReader(fr, 8192);
		    String line;
		    while((line = br.readLine()) != null) 
		    {
		    	// Lines look like "MemTotal: 2048000 kB", so splitting on whitespace puts the
		    	// kilobyte count in fields[1], and 2048000 / 1024 gives 2000 MB.
		    	String[] fields = line.split("\\s+");
		    	if (fields.length < 2) continue;
		    	if (fields[0].indexOf("MemTotal")>=0){
		    		total = Integer.valueOf(fields[1]) / 1024;
		    		break;
		    	}
		    }
			br.close();
	    }
	    catch (IOException e){
	    	// Returns 0 when the file cannot be read; 0 is also the result when no MemTotal line
	    	// is found.
	    	return total;
	    }

		return total;
	}

	/**
	 * Passes the marketplace name to Advertising.activity.UpdateDialog on the UI thread.
	 */
	private static void ShowUpdateDialog(final String marketplace) {

		Advertising.activity.runOnUiThread(new Runnable()
		{
			 public void run()
			 {
				 Advertising.activity.UpdateDialog(marketplace);
			 }
		 });
	}

	/**
	 * Cached identifier that GetUUID sets on its first call and then reuses for the life of the
	 * process.
	 */
	private static String sID = null;

	/**
	 * Synchronized so that concurrent first calls cannot both create the file. The first run
	 * writes a random UUID, and later calls and launches read the same text back while the file
	 * remains. Any IO failure is rethrown as a RuntimeException.
	 */
	public synchronized static String GetUUID() 
	{
		if (sID == null) {
		    File installation = new File(Advertising.activity.getFilesDir(), INSTALLATION);
		    try {
		        if (!installation.exists())
		            writeInstallationFile(installation);
		        sID = readInstallationFile(installation);
		    } catch (Exception e) {
		        throw new RuntimeException(e);
		    }
		}
		return sID;
	}
	
	public static int IsDeviceTablet() {
		DisplayMetrics dm = new DisplayMetrics();
		Advertising.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		double x = dm.widthPixels * dm.widthPixels;
		double y = dm.heightPixels * dm.heightPixels;

		// The pixel diagonal divided by dots per inch gives inches: 1280x800 at 213 dpi gives
		// sqrt(1638400 + 640000) ≈ 1509, and 1509 / 213 ≈ 7.1, so the result is 1.
		double screenInches = Math.sqrt(x+y) / dm.densityDpi;
		
		if (screenInches > 6.5)
			return 1;//Tablet
		else
			return 0;//Phone
	}
	
	public static int GetMusicStreamMaxVolume()
	{
		// Returns 0 when the audio service is unavailable; the next two methods use the same
		// fallback.
		AudioManager audio = (AudioManager)MortarGameActivity.sActivity.getSystemService(Context.AUDIO_SERVICE);
		if (audio != null)
		{
			return audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		}
		return 0;
	}

	public static int GetMusicStreamVolume()
	{
		AudioManager audio = (AudioManager)MortarGameActivity.sActivity.getSystemService(Context.AUDIO_SERVICE);
		if (audio != null)
		{
			return audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		}
		return 0;
	}

	public static int AreHeadphonesConnected()
	{
		boolean headphonesConnected = false;
		AudioManager audio = (AudioManager)MortarGameActivity.sActivity.getSystemService(Context.AUDIO_SERVICE);
		if (audio != null)
		{
			// isWiredHeadsetOn reports wired headsets only.
			headphonesConnected = audio.isWiredHeadsetOn();
		}
		
		return headphonesConnected ? 1 : 0;
	}

	private static String readInstallationFile(File installation) throws IOException {
	    RandomAccessFile f = new RandomAccessFile(installation, "r");
	    // Reads the whole file and decodes it with the platform default charset, the same charset
	    // the writer uses.
	    byte[] bytes = new byte[(int) f.length()];
	    f.readFully(bytes);
	    f.close();
	    return new String(bytes);
	}

	private static void writeInstallationFile(File installation) throws IOException {
	    FileOutputStream out = new FileOutputStream(installation);
	    // Stores the 36-character text form of a random UUID.
	    String id = UUID.randomUUID().toString();
	    out.write(id.getBytes());
	    out.close();
	}

    public static String[] getIPAddresses(boolean useIPv4) {
        List<String> addresses = new LinkedList<String>();
        try {
            // The inner catch swallows errors for one interface so the others are still scanned; a
            // failure while listing the interfaces yields an empty array.
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                try {
                    for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                        if (!address.isLoopbackAddress()) {
                            // Addresses are upper-cased, so IPv6 hex digits come back as capitals.
                            String sAddr = address.getHostAddress().toUpperCase();
                            boolean isIPv4 = InetAddressUtils.isIPv4Address(sAddr);

                            if (useIPv4) {
                                if (isIPv4)
                                    addresses.add(sAddr);
                            } else {
                                if (!isIPv4) {
                                    // Link-local IPv6 text carries a zone after '%':
                                    // "FE80::1%WLAN0" becomes "FE80::1".
                                    int delim = sAddr.indexOf('%'); // drop ip6 zone suffix
                                    addresses.add(delim < 0 ? sAddr : sAddr.substring(0, delim));
                                }
                            }
                        }
                    }
                } catch (Exception e) {}
            }
        } 
        catch (Exception e) {}

        return addresses.toArray(new String[addresses.size()]);
    }
}
