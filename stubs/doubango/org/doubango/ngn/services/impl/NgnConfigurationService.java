// Stand-in for the Doubango NGN SIP stack used by EasyCall (sends no SIP, carries no audio).
package org.doubango.ngn.services.impl;

import android.content.Context;
import android.content.SharedPreferences;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.services.INgnConfigurationService;

public class NgnConfigurationService implements INgnConfigurationService {

	private static final String PREFERENCES_NAME = "org.doubango.ngn.configuration";

	private SharedPreferences.Editor mEditor;

	// Fetched on each call: tests create a new Application while the engine lives on.
	private SharedPreferences getPreferences() {
		return NgnApplication.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}

	private SharedPreferences.Editor getEditor() {
		if (mEditor == null) {
			mEditor = getPreferences().edit();
		}
		return mEditor;
	}

	@Override
	public String getString(String entry, String defaultValue) {
		return getPreferences().getString(entry, defaultValue);
	}

	@Override
	public boolean getBoolean(String entry, boolean defaultValue) {
		return getPreferences().getBoolean(entry, defaultValue);
	}

	@Override
	public synchronized boolean putString(String entry, String value) {
		getEditor().putString(entry, value);
		return true;
	}

	@Override
	public synchronized boolean putInt(String entry, int value) {
		getEditor().putInt(entry, value);
		return true;
	}

	@Override
	public synchronized boolean putBoolean(String entry, boolean value) {
		getEditor().putBoolean(entry, value);
		return true;
	}

	@Override
	public synchronized boolean commit() {
		if (mEditor == null) {
			return true;
		}
		final boolean result = mEditor.commit();
		mEditor = null;
		return result;
	}
}
