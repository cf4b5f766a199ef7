// Stand-in for the Doubango NGN SIP stack used by EasyCall (sends no SIP, carries no audio).
package org.doubango.ngn.utils;

public class NgnConfigurationEntry {

	public static final String IDENTITY_DISPLAY_NAME = "IDENTITY_DISPLAY_NAME.String";
	public static final String IDENTITY_IMPI = "IDENTITY_IMPI.String";
	public static final String IDENTITY_IMPU = "IDENTITY_IMPU.String";
	public static final String IDENTITY_PASSWORD = "IDENTITY_PASSWORD.String";
	public static final String NETWORK_REALM = "NETWORK_REALM.String";
	public static final String NETWORK_PCSCF_HOST = "NETWORK_PCSCF_HOST.String";
	public static final String NETWORK_USE_EARLY_IMS = "NETWORK_USE_EARLY_IMS.Boolean";
	public static final String NETWORK_USE_WIFI = "NETWORK_USE_WIFI.Boolean";
	public static final String NETWORK_USE_3G = "NETWORK_USE_3G.Boolean";
	public static final String GENERAL_AUTOSTART = "GENERAL_AUTOSTART.Boolean";
	public static final String GENERAL_ENUM_DOMAIN = "GENERAL_ENUM_DOMAIN.String";
	public static final String MEDIA_CODECS = "MEDIA_CODECS.Integer";
	public static final String CONFIG_MADE_FIRST_CALL = "CONFIG_MADE_FIRST_CALL.Boolean";

	// Empty, so a new install is not configured.
	public static final String DEFAULT_IDENTITY_IMPI = "";
	public static final String DEFAULT_IDENTITY_PASSWORD = "";
}
