/*
 * Tests the Settings tab (ScreenSerialPin): login with serial and PIN, the identity and codec
 * values it writes, rejected entries, saving unconfirmed entries on leaving, and the Get a card
 * and Recharge buttons. openSettings launches with no card and uses the welcome dialog's Go to
 * reach tab 3. enter fills both fields and confirms with the keyboard's Done on the PIN field.
 * assertConnected gathers the logged-in look in one place: green status, step texts, which button
 * is shown, engine started and SIP registered.
 */
package org.zalvafen.easycall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.tinyWRAP.tdav_codec_id_t;
import org.junit.Test;
import org.zalvafen.easycall.Screens.ScreenSplash;

/** Jobs 3, 4 and 5: the Settings tab (ScreenSerialPin) with its serial, PIN and buttons. */
public class SerialPinTest extends AppTest {
	/** Launches the app unconfigured and goes to the Settings tab with the welcome dialog's Go. */
	private void openSettings() {
		host.launch(ScreenSplash.class);
		host.click(R.id.screen_welcome_button_go);
		// The welcome dialog's Go leads to tab 3.
		assertEquals(3, Main.viewPager.getCurrentItem());
	}

	/** Types serial and PIN, then the keyboard's Done on the PIN field. */
	private void enter(String serial, String pin) {
		((EditText) host.view(R.id.screen_serial_pin_editText_serialnumber)).setText(serial);
		final EditText pinField = (EditText) host.view(R.id.screen_serial_pin_editText_pinnumber);
		pinField.setText(pin);
		// Done on the PIN field is what submits the entries; settle lets the result reach the
		// status.
		pinField.onEditorAction(EditorInfo.IME_ACTION_DONE);
		host.settle();
	}

	private String status() {
		return host.text(R.id.screen_serial_pin_status);
	}

	private String balance() {
		return host.text(R.id.screen_serial_pin_balance);
	}

	/**
	 * step2 is the expected string id for the second step: string_step_2_done for a funded card,
	 * and plain string_step_2 for a new card with $0.00.
	 */
	private void assertConnected(String balance, int step2) {
		assertEquals(balance, balance());
		assertEquals("Connected", status());
		// The status background must be a ColorDrawable, or the cast fails.
		assertEquals(Color.parseColor(AppConfig.HEX_GREEN_BACKGROUND),
				((ColorDrawable) host.view(R.id.screen_serial_pin_relativeLayout_status).getBackground()).getColor());
		assertEquals(Host.app().getString(R.string.string_step_1_done), host.text(R.id.screen_serial_pin_get_step1));
		assertEquals(Host.app().getString(step2), host.text(R.id.screen_serial_pin_get_step2));
		assertEquals(View.VISIBLE, host.view(R.id.screen_serial_pin_recharge_button).getVisibility());
		assertEquals(View.GONE, host.view(R.id.screen_serial_pin_getacard_button).getVisibility());
		assertTrue(Engine.getInstance().isStarted());
		assertTrue(Engine.getInstance().getSipService().isRegistered());
	}

	/** The open message dialog as "title: message", then closed with its OK. */
	private String dialogMessage() {
		final AlertDialog dialog = (AlertDialog) Host.openDialog();
		final String msg = ((TextView) dialog.findViewById(R.id.custom_dialog2_textView_title)).getText() + ": "
				+ ((TextView) dialog.findViewById(R.id.custom_dialog2_textView_msg)).getText();
		// The dialog is closed with OK so that the next step starts with no dialog open.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		return msg;
	}

	@Test
	public void serialAndPinLogIn() {
		openSettings();
		enter("1234", "1234567890");
		assertEquals("1234", config.getString(NgnConfigurationEntry.IDENTITY_IMPI, ""));
		// The public identity is "sip:" plus the serial, "@" and SIP_PROXY_ADDRESS, so serial 1234
		// gives "sip:1234@" and then the proxy.
		assertEquals("sip:1234@" + AppConfig.SIP_PROXY_ADDRESS, config.getString(NgnConfigurationEntry.IDENTITY_IMPU, ""));
		assertEquals("1234", config.getString(NgnConfigurationEntry.IDENTITY_DISPLAY_NAME, ""));
		assertEquals("1234567890", config.getString(NgnConfigurationEntry.IDENTITY_PASSWORD, ""));
		// Read straight from the library's preferences file; login stores PCMA's swig value, and
		// -1 means nothing was stored.
		assertEquals(tdav_codec_id_t.tdav_codec_id_pcma.swigValue(), Host.app()
				.getSharedPreferences("org.doubango.ngn.configuration", Context.MODE_PRIVATE).getInt(NgnConfigurationEntry.MEDIA_CODECS, -1));
		assertConnected("Balance $12.50", R.string.string_step_2_done);
	}

	@Test
	public void wrongEntriesMobileDataAndLeaving() {
		openSettings();
		// A three-digit serial is rejected, and empty fields give the "Required" message; neither
		// registers.
		enter("123", "1234567890");
		assertEquals("Invalid PIN or Serial Number", status());
		enter("", "");
		assertEquals("Serial & PIN Required", status());
		assertFalse(Engine.getInstance().getSipService().isRegistered());

		// The mobile data box writes NETWORK_USE_3G as soon as it is clicked.
		host.click(R.id.screen_serial_pin_mobiledata_checkBox);
		assertTrue(config.getBoolean(NgnConfigurationEntry.NETWORK_USE_3G, false));

		// Typed but not confirmed: saved when the user leaves (Back pauses Main).
		((EditText) host.view(R.id.screen_serial_pin_editText_serialnumber)).setText("2345");
		((EditText) host.view(R.id.screen_serial_pin_editText_pinnumber)).setText("2345678901");
		host.settle();
		// Text typed without Done is not saved yet.
		assertEquals("", config.getString(NgnConfigurationEntry.IDENTITY_IMPI, ""));
		// Back pauses Main, and the fields are saved as the identity at that moment.
		host.front().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.settle();
		assertEquals("2345", config.getString(NgnConfigurationEntry.IDENTITY_IMPI, ""));
		assertEquals("sip:2345@" + AppConfig.SIP_PROXY_ADDRESS, config.getString(NgnConfigurationEntry.IDENTITY_IMPU, ""));
		assertEquals("2345678901", config.getString(NgnConfigurationEntry.IDENTITY_PASSWORD, ""));
		assertTrue(config.getBoolean(NgnConfigurationEntry.NETWORK_USE_3G, false));
	}

	@Test
	public void getACard() {
		openSettings();
		Host.network(ConnectivityManager.TYPE_WIFI, false);
		host.click(R.id.screen_serial_pin_getacard_button);
		// Without a network, Get a card shows a dialog and stores no identity.
		assertEquals("Unable to get a card: No network connection.", dialogMessage());
		assertEquals("", config.getString(NgnConfigurationEntry.IDENTITY_IMPI, ""));

		Host.network(ConnectivityManager.TYPE_WIFI, true);
		host.click(R.id.screen_serial_pin_getacard_button);
		final String serial = config.getString(NgnConfigurationEntry.IDENTITY_IMPI, "");
		final String pin = config.getString(NgnConfigurationEntry.IDENTITY_PASSWORD, "");
		// A new card has at least 4 digits of serial and at least 10 of PIN; it fills both fields
		// and logs in at $0.00.
		assertTrue(serial, serial.matches("\\d{4,}"));
		assertTrue(pin.matches("\\d{10,}"));
		assertEquals(serial, host.text(R.id.screen_serial_pin_editText_serialnumber));
		assertEquals(pin, host.text(R.id.screen_serial_pin_editText_pinnumber));
		assertConnected("Balance $0.00", R.string.string_step_2);
	}

	@Test
	public void rechargeButton() {
		openSettings();
		assertEquals(View.VISIBLE, host.view(R.id.screen_serial_pin_recharge_button).getVisibility());
		host.click(R.id.screen_serial_pin_recharge_button);
		// With no card stored, Recharge shows a dialog instead of moving.
		assertEquals("Unable to Recharge: Serial or PIN not set.", dialogMessage());

		enter("1234", "1234567890");
		Host.network(ConnectivityManager.TYPE_WIFI, false);
		host.click(R.id.screen_serial_pin_recharge_button);
		assertEquals("Unable to Recharge: No network connection.", dialogMessage());
		// A network error keeps Main on tab 3.
		assertEquals(3, Main.viewPager.getCurrentItem());

		Host.network(ConnectivityManager.TYPE_WIFI, true);
		host.click(R.id.screen_serial_pin_recharge_button);
		// With a card and a network, Recharge switches to tab 0.
		assertEquals(0, Main.viewPager.getCurrentItem());
	}
}
