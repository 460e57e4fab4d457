/*
 * Stores string values in a private SharedPreferences file, each paired with an integer revision
 * under the key plus "~~rev". Reads go through GetValueEx, which first copies the older
 * per-package store into the new file once. It also raises any revision below 1000000 to that
 * floor. Writes store the revision plus one and notify BackupManager after a successful commit,
 * and SetValueIf adds a compare step before that same read-then-write.
 */
package com.taltatia.mortar;

import android.app.backup.BackupManager;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.Map;

public class KeyStore {
	final static String USERSTORE_FILE = "userstore";
	final static int STARTING_REVISION_NUMBER = 1000000; //7 decimal digits
	/**
	 * Built in the static initialiser from MortarApplication's context, so this class must not be
	 * loaded before MortarApplication.onCreate has set that context.
	 */
	final static BackupManager s_backupManager;
	
	static {
		s_backupManager = new BackupManager(MortarApplication.getContext());
	}
    
	public static String GetUserStoreFilename() {
		return  USERSTORE_FILE;
	}	

	//Older user store file name, migrated by MigrateUserStore
	public static String GetOldUserStoreFilename() {
		return  MortarApplication.getContext().getApplicationInfo().packageName + ".UserStore";
	}	

	private static SharedPreferences GetSharedPreferences()
	{
		return MortarApplication.getContext().getSharedPreferences(GetUserStoreFilename(), MortarApplication.MODE_PRIVATE);
	}

    /**
     * Copies every Boolean, Float, Integer, Long and String entry from the old file and sets the
     * "userstore-v2" marker in the same commit. Other value types, such as string sets, are not
     * copied, and the old file is left untouched.
     */
    private static void MigrateUserStore(SharedPreferences newPrefs)
    {
        SharedPreferences oldPrefs = MortarApplication.getContext().getSharedPreferences(GetOldUserStoreFilename(), MortarApplication.MODE_PRIVATE);
        SharedPreferences.Editor editor = newPrefs.edit();

        // flag that migration is done
        editor.putBoolean("userstore-v2", true);

        for(Map.Entry<String,?> item : oldPrefs.getAll().entrySet())
        {
            Object value = item.getValue();
            String key = item.getKey();

            if (value instanceof Boolean)
                editor.putBoolean(key, (Boolean)value);
            else if (value instanceof Float)
                editor.putFloat(key, (Float)value);
            else if (value instanceof Integer)
                editor.putInt(key, (Integer)value);
            else if (value instanceof Long)
                editor.putLong(key, (Long)value);
            else if (value instanceof String)
                editor.putString(key, ((String)value));
        }

        if (editor.commit()) {
            s_backupManager.dataChanged();
        } else {
            Log.e("taltatia.Mortar.KeyStore", "Failed to migrate userstore file");
        }
    }

	public static String GetValueEx( String key , Integer[] _embeddedRev )
	{		
		String result = "";
		try
		{
			SharedPreferences settings = GetSharedPreferences();
            // The marker is written only by MigrateUserStore, so migration runs on the first read;
            // if that commit fails the marker stays absent and the next read tries again.
            if ( ! settings.contains("userstore-v2") ) {
                Log.i("taltatia.Mortar.KeyStore", "Migrating userstore file");
                MigrateUserStore(settings);
            }
			
			result = settings.getString( key, "" );

			// A value without a revision entry reads as empty, so a string stored without its
			// "~~rev" partner is treated as missing.
			int rev = settings.getInt(key + "~~rev", -1);
			if (rev <= -1)
			{
				result = "";
				rev = -1;		//set to something less than starting rev number
			}
			// _embeddedRev is a one-element array used as an out parameter; any revision below
			// 1000000, including the -1 for a missing entry, is raised to 1000000.
			_embeddedRev[0] =  rev;
			if( _embeddedRev[0].intValue() < STARTING_REVISION_NUMBER)
				_embeddedRev[0] = STARTING_REVISION_NUMBER;
		}
		catch( Exception e)
		{
			// On any exception the result is "" and _embeddedRev keeps whatever it held before.
			Log.e("taltatia.Mortar.KeyStore","Exception thrown in GetValueEx("+key+")"); 
			Log.e("taltatia.Mortar.KeyStore",e.toString());
			result = "";
		}
		return result;
	}

	public static boolean SetValueEx( String key , String value , Integer _embeddedRev )
	{		
		boolean result = false;
		try
		{
			SharedPreferences settings = GetSharedPreferences();
			SharedPreferences.Editor editor = settings.edit();

			editor.putString( key, value );
			// The value and its revision go into one commit, so they are written together.
			editor.putInt( key + "~~rev" , _embeddedRev.intValue());
			result = editor.commit();
			if (result == true){
				Log.i("taltatia.mortar.KeyStore","flagging sharedprefs for backup");
				s_backupManager.dataChanged();				
			}
		}
		catch( Exception e )
		{
			Log.e("taltatia.Mortar.KeyStore","Exception thrown in SetValueEx("+key+", "+value+")"); 
			Log.e("taltatia.Mortar.KeyStore",e.toString());
			result = false;
		}
		return result;
	}
	//--------------------------------------------------------------
	public static String GetValue( String key )
	{
		Integer[] rev = { STARTING_REVISION_NUMBER };
		return GetValueEx( key , rev );
	}

	public static boolean SetValue( String key , String value )
	{
		Integer[] rev = { STARTING_REVISION_NUMBER };
		// This read only learns the current revision: the first write of a key stores 1000001 and
		// the next stores 1000002.
		GetValueEx( key , rev );
		rev[0] = Integer.valueOf(rev[0].intValue() + 1);
		return SetValueEx( key ,value  ,rev[0] );
	}
    
    public static boolean SetValueIf(String key, String newValue, String verifyValue)
    {
        boolean result = false;
        
        try
		{
            Integer[] rev = { STARTING_REVISION_NUMBER };
            String oldValue = GetValueEx( key , rev );
            
            // Writes when the stored value is empty or null, equals verifyValue, or verifyValue
            // itself is null or empty; otherwise it returns false without writing.
            if( oldValue == null || oldValue.length() == 0 || oldValue.equals(verifyValue) || verifyValue == null || verifyValue.length() == 0 )
            {
                rev[0] = Integer.valueOf(rev[0].intValue() + 1);
                result = SetValueEx( key , newValue , rev[0] );
            }
        }
        catch( Exception e)
        {
			Log.e("taltatia.Mortar.KeyStore", "Exception thrown in SetValueIf(" + key + ", " + newValue + ", " + verifyValue + ")"); 
			Log.e("taltatia.Mortar.KeyStore", e.toString());
        }
        
        return result;
    }
}
