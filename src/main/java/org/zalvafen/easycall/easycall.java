/*
 * Application class built on NgnApplication that logs its own construction and offers static
 * helpers. They give the app's version name and the device's Android release, manufacturer and
 * model.
 */
package org.zalvafen.easycall;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import org.doubango.ngn.NgnApplication;

public class easycall extends NgnApplication {
	
	private static final String TAG = easycall.class.getCanonicalName();
	
	public easycall() {
		Log.d(TAG, "easycall()");
	}	
	
	/**
	 * The versionName of the manifest, or an empty string when the package can't be read.
	 */
	public static String getVersionName() {
		try {
			// Flags of 0 request only the basic PackageInfo, which is enough to read versionName.
			return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
			return "";
		}
	}

	public static String getAndroidVersion() {
		return Build.VERSION.RELEASE;
	}
	
	public static String getBuildManufacturer() {
		return Build.MANUFACTURER;
	}
	
	public static String getBuildModel() {
		return Build.MODEL;
	}
}
