package org.zalvafen.easycall;

import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import org.doubango.ngn.NgnApplication;

/**
 * Application subclass built on NgnApplication.
 */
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
			return getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(TAG, e.toString());
			return "";
		}
	}

	/**
	 * These return the platform's Build values.
	 */
	public static String getAndroidVersion() {
		String release = Build.VERSION.RELEASE;
		return release;
	}
	
	public static String getBuildManufacturer() {
		String manufacturer = Build.MANUFACTURER;
		return manufacturer;
	}
	
	public static String getBuildModel() {
		String model = Build.MODEL;
		return model;
	}
}
