/*
 * Adds the shared preferences file named by KeyStore.GetUserStoreFilename to Android's backup,
 * under the helper key "keystore", so those values are saved and restored with the app's backup
 * data.
 */
package com.taltatia.mortar;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;
import android.content.Context;
import android.util.Log;

public class SharedPrefBackupAgent extends BackupAgentHelper {

  @Override
  public void onCreate() {
    Log.i("com.taltatia.mortar.SharedPrefBackupAgent", "creating sharedpreferences backup helper");
    Context ctx = MortarApplication.getContext();
    SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(ctx, KeyStore.GetUserStoreFilename());
    addHelper("keystore", helper);
  }

}
