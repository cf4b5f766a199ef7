/*
 * Outcome of a card status request: success, authentication failure, or unknown.
 */
package org.zalvafen.easycall;

public enum CardStatusCodeTypes {
	CARD_CODE_SUCCESS,
	CARD_CODE_AUTH_FAILURE,
	CARD_CODE_UNKNOWN
}
