/*
 * Activity states a card can report, with CARD_UNKNOWN as the catch-all.
 */
package org.zalvafen.easycall;

public enum CardStatusActiveTypes {
	CARD_CONSIGNMENT,
	CARD_ACTIVE,
	CARD_INACTIVE,
	CARD_BLOCKED_FRAUD,
	CARD_BLOCKED_STOLEN,
	CARD_PENDING,
	CARD_STOCK,
	CARD_EXPIRED,
	CARD_UNKNOWN
}
