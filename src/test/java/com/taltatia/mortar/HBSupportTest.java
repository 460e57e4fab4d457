/*
 * Starts the game and checks the support calls the engine makes: device locale, package details,
 * preferences, encryption, an installation id, screen and home actions, the advertising id and
 * network addresses.
 */
package com.taltatia.mortar;

import static com.taltatia.mortar.LaunchedGame.idle;
import static com.taltatia.mortar.LaunchedGame.list;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.apache.http.conn.util.InetAddressUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class HBSupportTest
{
    /**
     * The value GetAdvertisingId is expected to return when called on the main thread.
     */
    private static final String NO_ID = "00000000\ufffd0000\ufffd0000\ufffd0000\ufffd000000000000";

    @Test
    public void supportAnswersTheEnginesQuestions() throws Exception
    {
        MortarGameActivity game = LaunchedGame.start().get();

        Locale before = Locale.getDefault();
        // The default locale is changed only inside try and restored in finally, so later tests
        // see the original.
        Locale.setDefault(new Locale("pt", "BR"));
        try {
            assertEquals(list("pt-BR", "pt-BR", "BR"), list(HBSupport.GetDeviceLanguage(), HBSupport.GetDeviceLocale(), HBSupport.GetCountry()));
        } finally {
            Locale.setDefault(before);
        }
        assertEquals(list("com.taltatia.fruitninjafree", "1", "1.0"), list(HBSupport.GetPackageName(), HBSupport.GetPackageVersion(), HBSupport.GetPackageVersionShort()));

        assertFalse(HBSupport.PreferenceKeyExists("music"));
        HBSupport.SetBoolPreference("music", true);
        assertTrue(HBSupport.PreferenceKeyExists("music") && HBSupport.GetBoolPreference("music"));

        HBSupport.Init("0123456789abcdef", "fedcba9876543210");
        // The 16-character text comes back as 32 bytes. Both round trips compare after trim, so
        // only the text itself must survive decryption.
        byte[] secret = HBSupport.Encrypt("level 12 cleared");
        assertEquals(32, secret.length);
        assertEquals("level 12 cleared", new String(HBSupport.Decrypt(secret)).trim());
        // Decoded as UTF-8 to check that a multi-byte character survives the round trip.
        assertEquals("Zoë 100", new String(HBSupport.Decrypt(HBSupport.Encrypt("Zoë 100")), "UTF-8").trim());

        String id = HBSupport.GetUUID();
        UUID.fromString(id);
        // The id must be in UUID form and match the INSTALLATION file in the files directory.
        assertEquals(id, new String(Files.readAllBytes(new File(game.getFilesDir(), "INSTALLATION").toPath())));

        HBSupport.SetKeepScreenOn(true);
        // The keep-screen-on change is posted to the main thread, so the looper runs before it is
        // checked.
        idle();
        assertTrue(game.mView.getSurfaceView().getKeepScreenOn());

        HBSupport.HomeOut();
        assertTrue(shadowOf(game).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // the advertising id is only read off the main thread
        assertEquals(NO_ID, HBSupport.GetAdvertisingId());
        String adId = Executors.newSingleThreadExecutor().submit(new Callable<String>() {
            public String call() { return HBSupport.GetAdvertisingId(); }
        }).get();
        UUID.fromString(adId);

        // Each address must belong to the requested family; an empty list passes.
        for (String address : HBSupport.getIPAddresses(true))
            assertTrue(address, InetAddressUtils.isIPv4Address(address));
        for (String address : HBSupport.getIPAddresses(false))
            assertTrue(address, InetAddressUtils.isIPv6Address(address));
    }
}
