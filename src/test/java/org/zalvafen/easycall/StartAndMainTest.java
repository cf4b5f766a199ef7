/*
 * Tests start-up through ScreenSplash, Main's tabs and welcome dialog, the connectivity dialog,
 * exit by Back, a recreated Main, and re-registration on connectivity broadcasts. network sets a
 * connected Wi-Fi or mobile network; NONE means Wi-Fi disconnected and NULL means no active
 * network at all. launch stops the engine before each table case, so each case in a fresh Host
 * starts like a cold start. The tables use int or string codes, and each column is explained above
 * its table.
 */
package org.zalvafen.easycall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnSipStack;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.zalvafen.easycall.Screens.ScreenRecharge;
import org.zalvafen.easycall.Screens.ScreenSerialPin;
import org.zalvafen.easycall.Screens.ScreenSplash;

/** Jobs 1 (start), 2 (Main window) and 16 (network changes). */
public class StartAndMainTest extends AppTest {
	private static final int WIFI = ConnectivityManager.TYPE_WIFI, MOBILE = ConnectivityManager.TYPE_MOBILE;
	/**
	 * NONE and NULL are negative, so they never equal a ConnectivityManager type; GO and CANCEL
	 * fill the button column, and 0 there means no dialog.
	 */
	private static final int NONE = -1, NULL = -2, GO = R.id.connectivity_dialog_button_go, CANCEL = R.id.connectivity_dialog_button_cancel;

	private static void network(int type) {
		if (type == NULL) {
			ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
			// No active network at all, which differs from a disconnected one.
			shadowOf(cm).setActiveNetworkInfo(null);
		} else {
			// NONE becomes a Wi-Fi that is not connected.
			Host.network(type == NONE ? WIFI : type, type != NONE);
		}
	}

	private void use3G(boolean on) {
		config.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G, on);
		config.commit();
	}

	private Activity launch(Host h) {
		// Stopping the engine makes the splash take the start path again after earlier cases.
		Engine.getInstance().stop();
		return h.launch(ScreenSplash.class);
	}

	@Test
	public void withoutValidCardMainOpensAtOnceWithTabsAndWelcome() {
		// {serial, pin, welcome button, tab it opens}
		final String[][] cases = {{"", "", "go", "3"}, {"123", "1234567890", "cancel", "4"}, {"1234", "123456789", "go", "3"}};
		for (String[] c : cases) {
			final String what = "serial '" + c[0] + "' pin '" + c[1] + "': ";
			// An old realm is stored so the test can see the splash overwrite it.
			config.putString(NgnConfigurationEntry.NETWORK_REALM, "old.example");
			storeCard(c[0], c[1]);
			final Host h = new Host();
			final Activity main = launch(h);
			assertTrue(what + main, main instanceof Main);
			assertFalse(what + "engine started", Engine.getInstance().isStarted());
			// The splash writes the fixed network settings even then (Main only once started).
			assertEquals(what, AppConfig.SIP_PROXY_ADDRESS, config.getString(NgnConfigurationEntry.NETWORK_REALM, ""));
			// The indicator's first child holds one TextView per tab; the titles are joined with a
			// trailing space.
			final ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.indicator)).getChildAt(0);
			final StringBuilder titles = new StringBuilder();
			for (int i = 0; i < tabs.getChildCount(); i++) {
				titles.append(((TextView) tabs.getChildAt(i)).getText()).append(' ');
			}
			assertEquals(what, "RECHARGE CONTACTS NUMPAD SETTINGS HELP ", titles.toString());
			h.click(c[2].equals("go") ? R.id.screen_welcome_button_go : R.id.screen_welcome_button_cancel);
			assertNull(what + "welcome still open", Host.openDialog());
			assertEquals(what + c[2], Integer.parseInt(c[3]), Main.viewPager.getCurrentItem());
		}
	}

	@Test
	public void withCardStartsEngineOpensNumpadAndBackExits() {
		config.putString(NgnConfigurationEntry.NETWORK_REALM, "old.example");
		storeCard("1234", "1234567890");
		final Activity main = host.launch(ScreenSplash.class);
		assertTrue(String.valueOf(main), main instanceof Main);
		assertEquals(AppConfig.SIP_PROXY_ADDRESS, config.getString(NgnConfigurationEntry.NETWORK_REALM, ""));
		assertEquals(AppConfig.SIP_PROXY_ADDRESS, config.getString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, ""));
		assertTrue(Engine.getInstance().isStarted());
		assertTrue(config.getBoolean(NgnConfigurationEntry.GENERAL_AUTOSTART, false));
		assertNull("no welcome or connectivity dialog", Host.openDialog());
		assertEquals(2, Main.viewPager.getCurrentItem());
		assertEquals("Balance $12.50", host.text(R.id.screen_tab_dialer_balance));

		// A page change makes the page refresh itself: the Numpad re-reads the network.
		Host.network(WIFI, false);
		// Going to page 4 and back makes the Numpad re-read the network.
		Main.viewPager.setCurrentItem(4);
		host.settle();
		Main.viewPager.setCurrentItem(2);
		host.settle();
		assertEquals("No WIFI available!", host.text(R.id.screen_tab_dialer_status));

		// Launched again while the engine still runs, the splash opens Main all the same.
		final Activity again = new Host().launch(ScreenSplash.class);
		assertTrue(String.valueOf(again), again instanceof Main);

		// Back on Main stops the engine and finishes it, and the splash does not come back.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		host.settle();
		assertFalse("engine still started", Engine.getInstance().isStarted());
		assertTrue(main.isFinishing());
		assertNull("the splash came back: " + host.front(), host.front());
	}

	@Test
	public void recreatedMainRefreshesTheTabsItShows() {
		storeCard("1234", "1234567890");
		config.putBoolean(NgnConfigurationEntry.CONFIG_MADE_FIRST_CALL, true);
		config.commit();
		// A page reported visible before its view is built waits for the view.
		new ScreenSerialPin().fragmentBecameVisible();
		new ScreenRecharge().fragmentBecameVisible();

		final ActivityController<Main> main = Robolectric.buildActivity(Main.class).setup();
		Main.viewPager.setCurrentItem(3);
		host.settle();
		// After recreation, page 3 stays selected and the new Numpad still refreshes on a page
		// change.
		main.recreate();
		host.settle();
		assertEquals(3, Main.viewPager.getCurrentItem());
		Host.network(WIFI, false);
		Main.viewPager.setCurrentItem(2);
		host.settle();
		assertEquals("No WIFI available!", ((TextView) main.get().findViewById(R.id.screen_tab_dialer_status)).getText().toString());
	}

	@Test
	public void connectivityDialogOnUnusableNetwork() {
		storeCard("1234", "1234567890");
		// {network, NETWORK_USE_3G (0: never stored), button, tab it opens (-1: the system
		// settings)}; mobile data with NETWORK_USE_3G on is usable and shows no dialog.
		final int[][] cases = {{NONE, 0, GO, -1}, {NULL, 0, CANCEL, 4}, {MOBILE, 0, GO, 3}, {MOBILE, 0, CANCEL, 4}, {MOBILE, 1, 0, 2}};
		for (int[] c : cases) {
			final String what = "network " + c[0] + " use3G " + c[1] + ": ";
			network(c[0]);
			if (c[1] == 1) use3G(true);
			final Host h = new Host();
			launch(h);
			if (c[2] == 0) {
				assertNull(what + "dialog shown", Host.openDialog());
			} else {
				assertNotNull(what + "no dialog", Host.openDialog());
				// Mobile data asks to connect Wi-Fi or enable data, and every other case says
				// there is no internet.
				final int message = c[0] == MOBILE ? R.string.string_connect_wifi_or_enable_data : R.string.string_no_internet;
				assertEquals(what, Host.app().getString(message), h.text(R.id.connectivity_dialog_textView));
				h.click(c[2]);
				assertNull(what + "dialog still open", Host.openDialog());
			}
			if (c[3] < 0) {
				// The system settings show up as one ACTION_SETTINGS intent.
				assertEquals(what, 1, h.otherIntents.size());
				assertEquals(what, android.provider.Settings.ACTION_SETTINGS, h.otherIntents.get(0).getAction());
			} else {
				assertEquals(what, c[3], Main.viewPager.getCurrentItem());
			}
		}
	}

	@Test
	public void networkChangeRestartsRegistration() {
		storeCard("1234", "1234567890");
		host.launch(ScreenSplash.class);
		final INgnSipService sip = Engine.getInstance().getSipService();
		assertTrue(sip.isRegistered());
		// {network, NETWORK_USE_3G, PIN of 10 or 9, registered after}; no network follows an
		// unregistered state, so only networkDisconnected can show its status.
		final int[][] cases = {{WIFI, 0, 10, 1}, {WIFI, 0, 9, 0}, {NONE, 0, 10, 0}, {MOBILE, 1, 10, 1}, {MOBILE, 0, 10, 0}};
		for (int[] c : cases) {
			final String what = "network " + c[0] + " use3G " + c[1] + " pin " + c[2] + ": ";
			network(c[0]);
			use3G(c[1] == 1);
			// The PIN is cut to c[2] characters: a length of 9 gives "123456789".
			storeCard("1234", "1234567890".substring(0, c[2]));
			// The stack is kept so that a restart can be told apart by a different object.
			final NgnSipStack before = sip.getSipStack();
			Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
			host.settle();
			assertEquals(what + "registered", c[3] == 1, sip.isRegistered());
			if (c[3] == 1) {
				assertNotSame(what + "stack not restarted", before, sip.getSipStack());
			} else {
				assertNull(what + "stack not stopped", sip.getSipStack());
			}
			// The NONE case comes right after an unregistered one, so only the disconnect path can
			// set this status.
			if (c[0] == NONE) {
				assertEquals(what, "No WIFI available!", host.text(R.id.screen_tab_dialer_status));
			}
		}
	}
}
