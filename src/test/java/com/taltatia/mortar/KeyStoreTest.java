/*
 * Checks the game's key-value store. Every value carries a revision that starts at 1000000 and
 * rises by one with each plain write, and writes flag the store for backup. A conditional write
 * replaces a value only under its rule, and an old store file is migrated into the current one.
 */
package com.taltatia.mortar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeyStoreTest
{
    /**
     * GetValueEx writes the revision into the first element of the array it is given.
     */
    private static int revision(String key)
    {
        Integer[] rev = { 0 };
        KeyStore.GetValueEx(key, rev);
        return rev[0];
    }

    @Test
    public void valuesKeepRevisionsAndAreFlaggedForBackup()
    {
        Context app = RuntimeEnvironment.getApplication();
        assertEquals("", KeyStore.GetValue("coins"));
        assertEquals(1000000, revision("coins"));

        assertTrue(KeyStore.SetValue("coins", "10"));
        assertTrue(KeyStore.SetValue("coins", "12"));
        assertEquals("12", KeyStore.GetValue("coins"));
        // Two writes from the starting 1000000 give 1000002.
        assertEquals(1000002, revision("coins"));

        // a revision given by the engine (e.g. from a synced copy) is kept as given
        assertTrue(KeyStore.SetValueEx("coins", "40", 2000000));
        assertEquals("40", KeyStore.GetValue("coins"));
        assertEquals(2000000, revision("coins"));

        // the migration's commit and the three writes
        assertEquals(4, shadowOf(new BackupManager(app)).getDataChangedCount());
        assertTrue(app.getSharedPreferences(KeyStore.GetUserStoreFilename(), 0).contains("coins~~rev"));
    }

    @Test
    public void setValueIfReplacesOnlyAnEmptyOrMatchingValue()
    {
        // Nothing is stored yet, so the first write succeeds although "blue" does not match; the
        // second fails because "red" is not "blue".
        assertTrue(KeyStore.SetValueIf("gem", "red", "blue"));
        assertFalse(KeyStore.SetValueIf("gem", "green", "blue"));
        assertEquals("red", KeyStore.GetValue("gem"));
        assertTrue(KeyStore.SetValueIf("gem", "green", "red"));
        // An empty expected value replaces "green" as well. The three successful writes bring the
        // revision from 1000000 to 1000003.
        assertTrue(KeyStore.SetValueIf("gem", "gold", ""));
        assertEquals("gold", KeyStore.GetValue("gem"));
        assertEquals(1000003, revision("gem"));
    }

    @Test
    public void oldStoreIsMigratedOnceAndValuesWithoutRevisionReadEmpty()
    {
        SharedPreferences old = RuntimeEnvironment.getApplication().getSharedPreferences(KeyStore.GetOldUserStoreFilename(), 0);
        old.edit().putString("name", "ann").putInt("name~~rev", 1000005).putString("legacy", "x").commit();

        assertEquals("ann", KeyStore.GetValue("name"));
        assertEquals(1000005, revision("name"));
        assertEquals("", KeyStore.GetValue("legacy"));

        // Written to the old file after the migration, late is not picked up, because the
        // migration runs only once.
        old.edit().putString("late", "y").putInt("late~~rev", 1000001).commit();
        assertEquals("", KeyStore.GetValue("late"));
    }
}
