/*
 * Checks how the card tasks turn reply bodies into results. It calls onPostExecute directly on the
 * test thread, with display overridden to catch what would be shown. Each helper builds a reply in
 * the service's {"d":{...}} shape from a few fields, and tables pair inputs with the expected
 * code, state or amount.
 */
package org.zalvafen.easycall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The card service's replies as the tasks read them, fed straight to onPostExecute (no server). */
public class CardRepliesTest extends AppTest {

	private static CardStatus status(String reply) {
		// A one-slot array lets the anonymous task store its result; it stays null if display is
		// never called.
		final CardStatus[] shown = new CardStatus[1];
		new ReadCardStatusJSONFeedTask() {
			@Override
			protected void display(CardStatus s) {
				shown[0] = s;
			}
		}.onPostExecute(reply);
		return shown[0];
	}

	private static String statusReply(String funds, String active, String code, String description) {
		return "{\"d\":{\"Status\":{\"FundsLeft\":\"" + funds + "\",\"CurrencyCode\":\"USD\",\"Active\":\"" + active
				+ "\"},\"Result\":{\"Code\":\"" + code + "\",\"Description\":\"" + description + "\"}}}";
	}

	private static Card card(String reply) {
		final Card[] shown = new Card[1];
		new GetACardJSONFeedTask() {
			@Override
			protected void display(Card c) {
				shown[0] = c;
			}
		}.onPostExecute(reply);
		return shown[0];
	}

	private static Card card(String pin, String serial, String code, String description) {
		return card("{\"d\":{\"PIN\":\"" + pin + "\",\"SerialNo\":\"" + serial
				+ "\",\"Result\":{\"Code\":\"" + code + "\",\"Description\":\"" + description + "\"}}}");
	}

	@Test
	public void cardStatusReply() {
		// Success needs both code 0 and the description Success. Code 0 with another description,
		// or Success with code 7, is unknown, and code 12 means an authentication failure.
		final Object[][] codes = {
				{ "0", "Success", CardStatusCodeTypes.CARD_CODE_SUCCESS },
				{ "0", "Card found", CardStatusCodeTypes.CARD_CODE_UNKNOWN },
				{ "12", "Invalid PIN", CardStatusCodeTypes.CARD_CODE_AUTH_FAILURE },
				{ "7", "Success", CardStatusCodeTypes.CARD_CODE_UNKNOWN } };
		for (Object[] c : codes) {
			assertEquals(c[0] + " " + c[1], c[2], status(statusReply("1250", "Y", (String) c[0], (String) c[1])).getCode());
		}
		// Each letter maps to the state at the same index in actives; Q is not a known letter and
		// reads as unknown.
		final String letters = "YNPSFHXCQ";
		final CardStatusActiveTypes[] actives = { CardStatusActiveTypes.CARD_ACTIVE, CardStatusActiveTypes.CARD_INACTIVE,
				CardStatusActiveTypes.CARD_PENDING, CardStatusActiveTypes.CARD_BLOCKED_STOLEN,
				CardStatusActiveTypes.CARD_BLOCKED_FRAUD, CardStatusActiveTypes.CARD_STOCK,
				CardStatusActiveTypes.CARD_EXPIRED, CardStatusActiveTypes.CARD_CONSIGNMENT,
				CardStatusActiveTypes.CARD_UNKNOWN };
		for (int i = 0; i < letters.length(); i++) {
			final String letter = letters.substring(i, i + 1);
			assertEquals(letter, actives[i], status(statusReply("1250", letter, "0", "Success")).getActive());
		}
		// A positive amount is read in hundredths, so 1250 becomes 12.5; zero and -300 are
		// expected unchanged.
		final String[][] funds = { { "1250", "12.5" }, { "0", "0" }, { "-300", "-300" } };
		for (String[] f : funds) {
			assertEquals(f[0], Float.parseFloat(f[1]), status(statusReply(f[0], "Y", "0", "Success")).getFundsLeft(), 0.0001f);
		}
		final CardStatus ok = status(statusReply("1250", "Y", "0", "Success"));
		assertEquals("USD", ok.getCurrencyCode());
		assertEquals("Success", ok.getDescription());
	}

	@Test
	public void failedOrIncompleteRepliesShowUnknown() {
		final String noResult = "{\"d\":{\"Status\":{\"FundsLeft\":\"1250\",\"CurrencyCode\":\"USD\",\"Active\":\"Y\"}}}";
		final String noFunds = "{\"d\":{\"Status\":{\"CurrencyCode\":\"USD\",\"Active\":\"Y\"},"
				+ "\"Result\":{\"Code\":\"0\",\"Description\":\"Success\"}}}";
		// A reply missing Result or FundsLeft, an empty body and a non-JSON body all give an
		// unknown code and state.
		for (String reply : new String[] { noResult, noFunds, "", "Service Unavailable" }) {
			assertEquals(reply, CardStatusCodeTypes.CARD_CODE_UNKNOWN, status(reply).getCode());
			assertEquals(reply, CardStatusActiveTypes.CARD_UNKNOWN, status(reply).getActive());
		}
		// A failed request reaches onPostExecute as an empty body.
		assertEquals(GetACardResultCode.GETACARD_UNKNOWN, card("").getGetACardResultCode());
	}

	@Test
	public void getACardReply() {
		// Code 30 means no cards are left and code 80 means the limit was reached. A PIN with a
		// letter in it, or a serial of 3000000000, cannot be read. A code-0 reply needs the
		// Success description, and any other code reads as unknown.
		final Object[][] cases = {
				{ "9876543210", "6001", "0", "Success", GetACardResultCode.GETACARD_SUCCESS },
				{ "", "", "30", "No cards", GetACardResultCode.GETACARD_NO_CARDS_LEFT },
				{ "", "", "80", "Limit", GetACardResultCode.GETACARD_EXCEEDED_CARDS_LIMIT },
				{ "98765x3210", "6001", "0", "Success", GetACardResultCode.GETACARD_CANT_GET_SERIAL_OR_PIN },
				{ "9876543210", "3000000000", "0", "Success", GetACardResultCode.GETACARD_CANT_GET_SERIAL_OR_PIN },
				{ "9876543210", "6001", "0", "Pending", GetACardResultCode.GETACARD_UNKNOWN },
				{ "9876543210", "6001", "5", "Error", GetACardResultCode.GETACARD_UNKNOWN } };
		for (Object[] c : cases) {
			final Card card = card((String) c[0], (String) c[1], (String) c[2], (String) c[3]);
			assertEquals(c[0] + "/" + c[1] + " " + c[2] + " " + c[3], c[4], card.getGetACardResultCode());
		}
		final Card ok = card("9876543210", "6001", "0", "Success");
		assertEquals("9876543210", ok.getPin());
		assertEquals("6001", ok.getSerialNumber());
	}

	@Test
	public void paymentGuidReply() {
		final Object[] shown = new Object[2];
		final GetAppToCreditCardJSONFeedTask task = new GetAppToCreditCardJSONFeedTask() {
			@Override
			protected void display(String guid, int code) {
				shown[0] = guid;
				shown[1] = code;
			}
		};
		// The GUID is passed on even when the result code is not 0, here code 4 with Declined.
		task.onPostExecute("{\"d\":{\"GUID\":\"a1b2-c3\",\"Result\":{\"Code\":\"4\",\"Description\":\"Declined\"}}}");
		assertEquals("a1b2-c3", shown[0]);
		assertEquals(4, shown[1]);
		// Clearing the slot first shows that a reply without a GUID reports null rather than
		// leaving the previous value.
		shown[0] = null;
		task.onPostExecute("{\"d\":{\"Result\":{\"Code\":\"0\",\"Description\":\"Success\"}}}");
		assertNull(shown[0]);
	}
}
