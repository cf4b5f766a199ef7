/*
 * Compile-time constants shared across the app: the support contact, the web-service endpoints the
 * feed tasks post to, the product code sent with requests, the expected PIN and serial lengths,
 * the SIP proxy host and two status colours.
 */
package org.zalvafen.easycall;

// Configuration parameters for the application.
public class AppConfig {

	// Support contact and the web service URLs this application needs to access.
	public final static String EMAIL_SUPPORT = "info@phonecard.example";
	public final static String CARDSTATUS_URL = "https://www.phonecard.example/API_VoIP/VoIP.asmx/doCardStatus";
	public final static String GETCARD_URL = "https://www.phonecard.example/API_VoIP/VoIP.asmx/doGetACard";
	public final static String CREDIT_CARD_GET_GUID_URL = "https://www.phonecard.example/API_VoIP/VoIP.asmx/doGetAppToCreditCardGUID";
	public final static String CREDIT_CARD_PAYMENT_URL = "https://www.phonecard.example/m/card/app_payment_init.aspx";

	public final static String APP_PRODUCT = "ESY";
	/**
	 * Kept as a string because GetAppToCreditCardJSONFeedTask puts it straight into the
	 * IsDevelopment field of its JSON request body.
	 */
	public final static String CREDIT_CARD_PAYMENT_IS_DEVELOPMENT = "false";
	public final static int PIN_LENGTH = 10;
	public final static int SERIAL_LENGTH = 4;
	public final static String SIP_PROXY_ADDRESS = "sip.phonecard.example";
	public final static String HEX_RED_BACKGROUND = "#FF4242";
	public final static String HEX_GREEN_BACKGROUND = "#42FF42";
	public final static String CREDIT_CARD_DOMAIN = "www.phonecard.example";
	
}
