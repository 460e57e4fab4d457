package com.taltatia.mortar;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

/**
 * Collects device and build signals into a Result for the caller to act on. Most checks swallow
 * their own exceptions and report null or false.
 */
public class CheckingHack {

	/**
	 * installer and appSignature stay null when unknown.
	 */
	public static class Result {
		public boolean isDebuggable;
		public boolean isEmulator;
		public String installer=null;
		public String appSignature=null;
		public boolean isRooted;
		public boolean isNativeLibsOk;
	}

	/**
	 * Checking root method 1. Check the Build.TAGS value. If the value contain
	 * "test-keys" means test build, and it may be rooted device.
	 */
	static private boolean checkRootMethod1() {
		String tags = android.os.Build.TAGS;
		return tags != null && tags.contains("test-keys");
	}

	/**
	 * Checking root method 2. Check for the existence of the superuser package or su binaries.
	 */
	static private boolean checkRootMethod2() {
		// Any single path existing counts as rooted.
		String[] paths = { "/system/app/Superuser.apk", "/sbin/su",
				"/system/bin/su", "/system/xbin/su", "/data/local/xbin/su",
				"/data/local/bin/su", "/system/sd/xbin/su",
				"/system/bin/failsafe/su", "/data/local/su" };
		for (String path : paths) {
			if (new File(path).exists())
				return true;
		}
		return false;
	}

	/**
	 * Checking root method 3. Check executing the "which" command result.
	 */
	static private boolean checkRootMethod3() {
		Process process = null;
		String readLine;
		try {
			// Any output line from which means su was found. A failure to run it counts as not
			// rooted, and the process is destroyed on every path.
			process = Runtime.getRuntime().exec(
					new String[] { "/system/xbin/which", "su" });
			BufferedReader in = new BufferedReader(new InputStreamReader(
					process.getInputStream()));
			readLine=in.readLine();
			if(readLine==null) { // null == not found
				if (process != null)
					process.destroy();
				return false;
			}
			else
			{
				if (process != null)
					process.destroy();
				return true;
			}
		} catch (Throwable t) {
			if (process != null)
				process.destroy();
			return false;
		}
	}

	/**
	 * Short-circuits, so the process-spawning check runs only if the cheaper ones found nothing.
	 */
	public static boolean isDeviceRooted() {
		return checkRootMethod1() || // general hack detection
			  	checkRootMethod2() || // check for su executables
			  	checkRootMethod3(); // another check for su executable
	}

	static public String getInstaller(Context context) {
		String installer = context.getPackageManager()
				.getInstallerPackageName(context.getPackageName());
		return installer;
	}

	/**
	 * Returns the value of the named system property.
	 */
	static private String getSystemProperty(String propName) throws Exception {
		// SystemProperties is hidden, so it is reached by reflection. get is static, so the
		// receiver passed to invoke is irrelevant.
		Class<?> spClass = Class.forName("android.os.SystemProperties");
		Method method = spClass.getMethod("get", String.class);
		return (String) method.invoke(spClass, propName);
	}
	
	static private Integer getSystemPropertyInt(String prop) throws Exception {
		// decode accepts decimal, 0x hex and leading-zero octal, e.g. "1" gives 1 and "0x10" gives
		// 16. A missing or non-numeric value throws, which callers treat as false.
		return Integer.decode(getSystemProperty(prop));
	}


	/**
	 * Each probe has its own try, so one failing does not skip the rest; any positive result marks
	 * an emulator.
	 */
	static public boolean checkEmulator() {
		boolean runningOnEmulator = false;
		try {
			// Try using android system property first. We can grab the value of
			// an arbitrary property
			runningOnEmulator = getSystemProperty("ro.hardware").contains(
					"goldfish");
		} catch (Exception ignored) {
		}
		
		// check for the presence of a qemu kernel
		boolean runningOnEmulator2 = false;
		try {
			runningOnEmulator2 = (getSystemPropertyInt("ro.kernel.qemu") > 0);
		} catch (Exception ignored) {
		}
	    
		boolean runningOnEmulator3 = false;
		try {
			runningOnEmulator3 = getSystemProperty("ro.product.model")
					.equals("sdk");
		} catch (Exception ignored) {
		}
		
		boolean runningOnEmulator4 = false;
		try {
			runningOnEmulator4 = android.os.Build.FINGERPRINT
					.startsWith("generic");
		} catch (Exception ignored) {
		}
		
		return

		runningOnEmulator2
				|| runningOnEmulator || runningOnEmulator3 || runningOnEmulator4;
	}

	static public boolean checkDebuggable(Context context) {
		// note this doesn't tell us if there is a debugger connected... need
		// isDebuggerConnected for that
		return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	static public String getAppSignature(Context context) {
		String result = null;
		try {
			Signature[] allSigs;

			allSigs = context.getPackageManager().getPackageInfo(
					context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;

			// only the first signature is hashed
			if (allSigs.length > 0) {
				Signature current = allSigs[0];
				current.toByteArray();
				// "SHA" selects SHA-1. Base64.DEFAULT wraps and ends the string with a newline, so
				// compare against values encoded the same way.
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(current.toByteArray());
				return Base64.encodeToString(md.digest(), Base64.DEFAULT);
			}

		} catch (Exception e) {
		}

		return result;
	}
	
	/**
	 * Reads in 64 KB chunks rather than loading the whole file. Returns null if the file cannot be
	 * opened or read.
	 */
	static byte[] CalculateHash(String filename) {
		byte[] result = null;
		try {
			MessageDigest md = MessageDigest.getInstance("SHA1");
			InputStream fis = null;
			try {
				fis = new FileInputStream(filename);
				byte[] dataBytes = new byte[1024 * 64];

				int nread = 0;
				do {
					nread = fis.read(dataBytes);
					if (nread > 0) {
						md.update(dataBytes, 0, nread);
					}
				} while (nread > 0);
			} finally {
				if (fis != null)
					fis.close();
			}

			result = md.digest();

		} catch (Exception e) {
		}
		return result;
	}

	// tries each "ro.product.cpu.abi", "ro.product.cpu.abi2", ... until the manifest has an entry for the library
	static boolean ValidateNativeLibs(java.util.jar.Manifest manifest, byte[] nativeLibraryHash, String libName){
		// Tries ro.product.cpu.abi, then ro.product.cpu.abi2, abi3 and so on. A missing manifest
		// entry throws and moves on to the next ABI. The first ABI that has an entry decides the
		// result, match or not. An empty or unreadable property ends the search with false.
		int systemPropertyCounter = 1;
		Map<String, Attributes>  entries = new HashMap<String, Attributes>();
		Attributes attributes = null;
		entries = manifest.getEntries();

		String cpuAbi = "ro.product.cpu.abi";
		while (true) {
			try {
				// The variable now holds the ABI value, not the property name; the next name is
				// rebuilt at the bottom of the loop.
				cpuAbi = getSystemProperty(cpuAbi);
			} catch (Exception e1) {
				cpuAbi = null;
			}
			if (cpuAbi == null || cpuAbi.length() == 0) {
				break;
			}
			try {
				attributes = entries.get("lib/" + cpuAbi + "/" + libName);
				// The APK manifest stores each entry's SHA1-Digest in Base64. Arrays.equals gives
				// false when the computed hash is null.
				String storedSha1 = attributes.getValue("SHA1-Digest");
				return Arrays.equals(nativeLibraryHash,
						Base64.decode(storedSha1, 0));
			} catch (Exception e) {

			}
			systemPropertyCounter++;
			cpuAbi = "ro.product.cpu.abi" + systemPropertyCounter;
		}

		return false;
	}	

	// calculate the native library's hash and check it against the APK manifest
	static boolean LibrariesIntegrity(Context context, String libName) {
		ApplicationInfo ai = context.getApplicationInfo();
		boolean ok=false;
		try {
			// A null hash from an unreadable library still reaches ValidateNativeLibs, which then
			// returns false.
			byte[] nativeLibraryHash = CalculateHash(ai.nativeLibraryDir + "/" + libName);
			// grab the manifest
			JarFile jf = new JarFile(ai.sourceDir);
			java.util.jar.Manifest manifest = jf.getManifest();
			jf.close();

			ok = ValidateNativeLibs(manifest, nativeLibraryHash, libName);
		} catch (Exception e) {
			Log.e("CheckingHack", "Exception while generating hash for: "
					+ (ai.nativeLibraryDir == null ? "[ai.nativeLibraryDir was null]" : ai.nativeLibraryDir) + "/"
					+ (libName == null ? "[libName was null]" : libName));
		}
		return ok;
	}

	static public Result checkIntegrity(String libName) {
		Application context=MortarApplication.getContext();
		// checking signature
		String appSignature = getAppSignature(context);
		// checking emulator
		boolean isEmulator = checkEmulator();
		// checking debuggable
		boolean isDebuggable = checkDebuggable(context);
		// get app installer source
		String installer = getInstaller(context);

		boolean isNativeLibsOk = LibrariesIntegrity(context, libName);
		
		
		
		Result result=new Result();
		result.isDebuggable=isDebuggable;
		result.isEmulator=isEmulator;
		result.installer=installer;
		result.appSignature=appSignature;
		result.isRooted=isDeviceRooted();
		result.isNativeLibsOk = isNativeLibsOk;
		
		return result;
	}

}
