/*
 * Carries the outcome of a get-a-card request: the PIN and serial number as received, plus the
 * GetACardResultCode that says whether they can be used.
 */
package org.zalvafen.easycall;

public class Card {
	private final String pin;
	private String serialNumber;
	private final GetACardResultCode getACardResultCode;
	
	public String getPin() {
		return pin;
	}
	
	public String getSerialNumber() {
		return serialNumber;
	}
	
	public GetACardResultCode getGetACardResultCode() {
		return getACardResultCode;
	}
	
	public Card(String pin, String serialNumber, GetACardResultCode getACardResultCode) {
		this.pin = pin;
		this.serialNumber = serialNumber;
		this.getACardResultCode = getACardResultCode;
	}
}
