// Stand-in for the Doubango NGN SIP stack used by EasyCall (sends no SIP, carries no audio).
package org.doubango.ngn.services;

public interface INgnConfigurationService {
	String getString(String entry, String defaultValue);
	boolean getBoolean(String entry, boolean defaultValue);
	boolean putString(String entry, String value);
	boolean putInt(String entry, int value);
	boolean putBoolean(String entry, boolean value);
	boolean commit();
}
