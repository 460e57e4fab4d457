/*
 * Builds a small picture of an installed app: an installer name, one signing signature, a native
 * library file, and an APK whose manifest lists that library's digest. It then checks what the
 * integrity result reports about them. The library is then rewritten so that its digest no longer
 * matches the manifest entry, which must turn the native-library flag false.
 */
package com.taltatia.mortar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.Signature;
import android.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

@RunWith(RobolectricTestRunner.class)
public class CheckingHackTest
{
    /**
     * Returns the SHA-1 digest as Base64. Base64.DEFAULT ends the text with a line break: the
     * manifest value is trimmed of it, while the signature comparison keeps it.
     */
    private static String sha1(byte[] data) throws Exception
    {
        return Base64.encodeToString(MessageDigest.getInstance("SHA1").digest(data), Base64.DEFAULT);
    }

    @Test
    public void integrityResultNamesInstallerSignatureAndChecksTheEngineLibrary() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        app.getPackageManager().setInstallerPackageName(app.getPackageName(), "com.android.vending");
        Signature signature = new Signature("308201a2");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = new Signature[] { signature };

        // an installed APK whose manifest holds the digest of the engine library for the device's ABI
        ShadowSystemProperties.override("ro.product.cpu.abi", "arm64-v8a");
        File libDir = new File(app.getFilesDir(), "lib");
        libDir.mkdirs();
        File lib = new File(libDir, "libmortar.so");
        Files.write(lib.toPath(), "engine code".getBytes());
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        Attributes entry = new Attributes();
        entry.putValue("SHA1-Digest", sha1("engine code".getBytes()).trim());
        // The entry path contains the ABI set above, arm64-v8a, so this is the entry that matches
        // the device.
        manifest.getEntries().put("lib/arm64-v8a/libmortar.so", entry);
        File apk = new File(app.getFilesDir(), "base.apk");
        // Closing at once leaves an archive that holds only the manifest.
        new JarOutputStream(new FileOutputStream(apk), manifest).close();
        ApplicationInfo info = app.getApplicationInfo();
        // Points the app at the test library directory and APK so that the check reads these
        // files.
        info.nativeLibraryDir = libDir.getPath();
        info.sourceDir = apk.getPath();

        CheckingHack.Result result = CheckingHack.checkIntegrity("libmortar.so");
        assertEquals("com.android.vending", result.installer);
        assertEquals(sha1(signature.toByteArray()), result.appSignature);
        assertFalse(result.isDebuggable);
        assertTrue(result.isNativeLibsOk);

        Files.write(lib.toPath(), "patched code".getBytes());
        assertFalse(CheckingHack.checkIntegrity("libmortar.so").isNativeLibsOk);
    }
}
