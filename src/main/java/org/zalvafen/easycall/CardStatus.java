/*
 * Mutable holder for a card's status: a request outcome code, a description, the currency and
 * remaining funds, and an activity state such as active, blocked or expired.
 */
package org.zalvafen.easycall;

public class CardStatus {

	private CardStatusCodeTypes code;
	private String description;
	private String currencyCode;
	private float fundsLeft;
	private CardStatusActiveTypes active;
	
	public CardStatusCodeTypes getCode() {
		return code;
	}
	
	public void setCode(CardStatusCodeTypes code) {
		this.code = code;
	}
	
	public String getDescription() {
		return description;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getCurrencyCode() {
		return currencyCode;
	}
	
	public void setCurrencyCode(String currencyCode) {
		this.currencyCode = currencyCode;
	}
	
	public float getFundsLeft() {
		return fundsLeft;
	}
	
	public void setFundsLeft(float fundsLeft) {
		this.fundsLeft = fundsLeft;
	}
	
	public CardStatusActiveTypes getActive() {
		return active;
	}
	
	public void setActive(CardStatusActiveTypes active) {
		this.active = active;
	}

	/**
	 * Sets every field at once; nothing here rejects null codes or negative funds, and the setters
	 * allow any field to change later.
	 */
	public CardStatus(CardStatusCodeTypes code, String description, String currencyCode, float fundsLeft,
			CardStatusActiveTypes active) {
		super();
		this.code = code;
		this.description = description;
		this.currencyCode = currencyCode;
		this.fundsLeft = fundsLeft;
		this.active = active;
	}
}
