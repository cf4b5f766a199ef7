/*
 * Tests the Numpad tab of Main: the card status bar, key entry at the cursor, the locked keypad,
 * the bar's reaction to registration and network events, and an audio call that keeps ScreenAV in
 * front until hang-up. Each test first calls onNumpad, which stores a card or none, launches from
 * the splash, moves to page 2 and keeps the number field for later checks. Next, type turns a
 * string into button clicks. The tests then read the bar through assertBar and find the live call
 * through activeCall.
 */
package org.zalvafen.easycall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.EditText;

import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnPredicate;
import org.junit.Test;
import org.zalvafen.easycall.Screens.ScreenAV;
import org.zalvafen.easycall.Screens.ScreenSplash;

/** Jobs 8 (Numpad) and 9 (a call). */
public class DialerTest extends AppTest {
	/**
	 * Indexed by digit value, so DIGITS[3] is button 3; type relies on this order when it computes
	 * c - '0'.
	 */
	private static final int[] DIGITS = {R.id.screen_tab_dialer_button_0, R.id.screen_tab_dialer_button_1,
			R.id.screen_tab_dialer_button_2, R.id.screen_tab_dialer_button_3, R.id.screen_tab_dialer_button_4,
			R.id.screen_tab_dialer_button_5, R.id.screen_tab_dialer_button_6, R.id.screen_tab_dialer_button_7,
			R.id.screen_tab_dialer_button_8, R.id.screen_tab_dialer_button_9};

	/**
	 * Set by onNumpad, so every test must call onNumpad before it types or reads the field.
	 */
	private EditText number;

	/** Started from the splash with that card stored (none if serial is null), on the Numpad tab. */
	private void onNumpad(String serial, String pin) {
		if (serial != null) storeCard(serial, pin);
		host.launch(ScreenSplash.class);
		// Page 2 is the Numpad; settle runs before the front check so that the page has finished
		// switching.
		Main.viewPager.setCurrentItem(2);
		host.settle();
		assertTrue(host.describe(), host.front() instanceof Main);
		number = (EditText) host.view(R.id.screen_tab_dialer_editText_number);
	}

	private void type(String keys) {
		for (char c : keys.toCharArray()) {
			// '*', '#' and '<' map to star, sharp and del, and any other character is taken as a
			// digit: '7' - '0' = 7 picks DIGITS[7].
			host.click(c == '*' ? R.id.screen_tab_dialer_button_star : c == '#' ? R.id.screen_tab_dialer_button_sharp
					: c == '<' ? R.id.screen_tab_dialer_button_del : DIGITS[c - '0']);
		}
	}

	private void longZero() {
		// A long press on 0 is the only way these tests enter '+'.
		host.view(R.id.screen_tab_dialer_button_0).performLongClick();
		host.settle();
	}

	private void assertBar(String status, String balance) {
		assertEquals(status, host.text(R.id.screen_tab_dialer_status));
		assertEquals(balance, host.text(R.id.screen_tab_dialer_balance));
	}

	private static NgnAVSession activeCall() {
		// The test after hang-up expects null here when no session is active.
		return NgnAVSession.getSession(new NgnPredicate<NgnAVSession>() {
			public boolean apply(NgnAVSession s) { return s.isActive(); }
		});
	}

	@Test
	public void validCardShowsBalanceAndKeysTypeAtCursor() {
		onNumpad("1234", "1234567890");
		assertBar("Connected", "Balance $12.50");

		type("123");
		assertEquals("123", number.getText().toString());
		// Keys insert at the cursor: "123" with the cursor after '1', then "9*#", gives "19*#23".
		number.setSelection(1);
		type("9*#");
		assertEquals("19*#23", number.getText().toString());
		longZero();
		// '+' goes in at cursor 4 and the cursor moves on to 5.
		assertEquals("19*#+23", number.getText().toString());
		assertEquals(5, number.getSelectionStart());
		// Two deletes at cursor 5 remove '+' and '#', which leaves "19*23" with the cursor at 3.
		type("<<");
		assertEquals("19*23", number.getText().toString());
		assertEquals(3, number.getSelectionStart());
		number.setSelection(0);
		type("<");
		assertEquals("Del at the start", "19*23", number.getText().toString());
	}

	@Test
	public void unconfiguredNumpadIsLocked() {
		onNumpad(null, null);
		assertBar("Invalid PIN or Serial Number", "");
		assertLocked();
	}

	@Test
	public void expiredCardNumpadIsLocked() {
		onNumpad("3456", "3456789012");
		assertBar("Card Expired", "");
		assertLocked();
	}

	/** Keys wait for a valid card; a long 0 types "+" at any time. */
	private void assertLocked() {
		type("1*#");
		assertEquals("", number.getText().toString());
		longZero();
		assertEquals("+", number.getText().toString());
	}

	@Test
	public void registrationAndNetworkEventsUpdateBar() {
		onNumpad("1234", "1234567890");
		assertBar("Connected", "Balance $12.50");

		// Unregistering blanks the balance, and the keys stay locked until the card registers
		// again.
		Engine.getInstance().getSipService().unRegister();
		host.settle();
		assertBar("Not Connected", "");
		type("1");
		assertEquals("locked while not registered", "", number.getText().toString());

		Engine.getInstance().getSipService().register(Host.app());
		host.settle();
		assertBar("Connected", "Balance $12.50");
		type("1");
		assertEquals("1", number.getText().toString());

		// Wi-Fi is reported down and a connectivity broadcast is sent; the app answers by
		// unregistering and showing the Wi-Fi message.
		Host.network(ConnectivityManager.TYPE_WIFI, false);
		Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		host.settle();
		assertBar("No WIFI available!", "");
		assertFalse(Engine.getInstance().getSipService().isRegistered());
	}

	@Test
	public void callShowsScreenAVUntilHangUp() {
		onNumpad("1234", "1234567890");
		// The first-call flag starts false, and placing the call sets it.
		assertFalse(config.getBoolean(NgnConfigurationEntry.CONFIG_MADE_FIRST_CALL, false));
		type("5550100");
		host.click(R.id.screen_tab_dialer_button_audio);

		assertTrue(host.describe(), host.front() instanceof ScreenAV);
		assertEquals("5550100", host.text(R.id.screen_av_textView_remote));
		// The dialled digits become the remote party with a "tel:" prefix.
		assertEquals("tel:5550100", activeCall().getRemotePartyUri());
		assertTrue(config.getBoolean(NgnConfigurationEntry.CONFIG_MADE_FIRST_CALL, false));
		assertEquals("field cleared after Call", "", number.getText().toString());

		// Back to the numpad while the call goes on: a key press brings the call back.
		host.front().onBackPressed();
		host.settle();
		assertTrue(host.describe(), host.front() instanceof Main);
		// While the call goes on, a key press brings ScreenAV back instead of only editing the
		// field.
		type("1");
		assertTrue(host.describe(), host.front() instanceof ScreenAV);
		assertEquals("5550100", host.text(R.id.screen_av_textView_remote));

		host.click(R.id.screen_av_button_hangup);
		assertTrue(host.describe(), host.front() instanceof Main);
		// Hang-up returns to Main on the Numpad page, and no active session is left.
		assertEquals(2, Main.viewPager.getCurrentItem());
		assertNull(activeCall());
	}
}
