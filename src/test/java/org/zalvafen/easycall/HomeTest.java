/*
 * Tests ScreenHome and the screens it opens: status and balance, the three-tile grid (Exit,
 * Network, About), the options menu, the status for each card state, and the Wi-Fi dialog.
 * openHome stores card 1234, launches from the splash, then shows Home through the engine's screen
 * service. tapTile checks a tile's label before clicking it, so a reordered grid fails on the
 * label rather than on the wrong screen. back presses Back on whatever activity is in front.
 */
package org.zalvafen.easycall;

import static org.junit.Assert.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.zalvafen.easycall.Screens.ScreenAbout;
import org.zalvafen.easycall.Screens.ScreenAdvancedSettings;
import org.zalvafen.easycall.Screens.ScreenHome;
import org.zalvafen.easycall.Screens.ScreenSettings;
import org.zalvafen.easycall.Screens.ScreenSplash;

/** Jobs 12-15: the Home screen and the screens it opens. */
public class HomeTest extends AppTest {

	/** Starts the app with the card 1234 stored, then opens Home as the screen service does. */
	private Activity openHome() {
		storeCard("1234", "1234567890");
		host.launch(ScreenSplash.class);
		Engine.getInstance().getScreenService().show(ScreenHome.class);
		host.settle();
		assertTrue(host.describe(), host.front() instanceof ScreenHome);
		return host.front();
	}

	private void tapTile(int position, String label) {
		final GridView grid = (GridView) host.view(R.id.screen_home_gridview);
		// The label is checked first so that a click on a moved tile is caught at once.
		assertEquals(label, ((TextView) grid.getChildAt(position).findViewById(R.id.screen_home_item_text)).getText().toString());
		// The position is passed as both position and row id.
		grid.performItemClick(grid.getChildAt(position), position, position);
		host.settle();
	}

	private void back() {
		host.front().onBackPressed();
		host.settle();
	}

	@Test
	public void homeShowsStatusTilesAndExitAsksThenExits() {
		openHome();
		assertEquals("Connected", host.text(R.id.screen_home_status));
		assertEquals("Balance $12.50", host.text(R.id.screen_home_balance));
		assertEquals(3, ((GridView) host.view(R.id.screen_home_gridview)).getChildCount());
		// Main is kept now so that its finishing can still be checked once nothing of the app is
		// in front.
		final Activity main = Engine.getInstance().getMainActivity();

		tapTile(0, "Exit/Quit");
		assertEquals("Are you sure you want to exit?", host.text(R.id.custom_dialog_textView_msg));
		assertFalse(main.isFinishing());
		((AlertDialog) Host.openDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertTrue(main.isFinishing());
		assertFalse(Engine.getInstance().isStarted());
		assertNull("nothing of the app left on screen", host.front());
	}

	@Test
	public void networkTileOpensMobileDataBoxSavedOnlyWhenTouched() {
		openHome();
		tapTile(1, "Network");
		assertTrue(host.front() instanceof ScreenAdvancedSettings);
		CheckBox box = (CheckBox) host.view(R.id.screen_advanced_settings_mobiledata_checkBox);
		assertFalse(box.isChecked());
		// Clicking marks the box as touched, so leaving the screen saves NETWORK_USE_3G as true.
		box.performClick();
		back();
		assertTrue(host.front() instanceof ScreenHome);
		assertTrue(config.getBoolean(NgnConfigurationEntry.NETWORK_USE_3G, false));

		tapTile(1, "Network");
		box = (CheckBox) host.view(R.id.screen_advanced_settings_mobiledata_checkBox);
		assertTrue("shows the stored value", box.isChecked());
		// Changed elsewhere while the screen is open: leaving untouched must not overwrite it.
		config.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G, false);
		config.commit();
		back();
		assertFalse(config.getBoolean(NgnConfigurationEntry.NETWORK_USE_3G, true));
	}

	@Test
	public void aboutTileShowsVersion() {
		openHome();
		tapTile(2, "About");
		assertTrue(host.front() instanceof ScreenAbout);
		assertEquals("Version 1.0", host.text(R.id.screen_about_textView_version));
	}

	@Test
	public void optionsMenuHasSettingsAndExitAndSettingsShowsSerialPinAndExitEndsApp() {
		final Activity home = openHome();
		// PopupMenu only supplies an empty Menu for onCreateOptionsMenu to fill.
		final Menu menu = new PopupMenu(home, host.view(R.id.screen_home_gridview)).getMenu();
		assertTrue(home.onCreateOptionsMenu(menu));
		assertEquals(2, menu.size());
		assertEquals("Settings", menu.getItem(0).getTitle().toString());
		assertEquals("Exit", menu.getItem(1).getTitle().toString());

		// Item 0 (Settings) opens ScreenSettings filled with the stored serial and PIN.
		home.onOptionsItemSelected(menu.getItem(0));
		host.settle();
		assertTrue(host.front() instanceof ScreenSettings);
		assertEquals("1234", host.text(R.id.screen_serial_pin_editText_serialnumber));
		assertEquals("1234567890", host.text(R.id.screen_serial_pin_editText_pinnumber));

		back();
		// Item 1 (Exit) ends the app without a confirmation dialog.
		home.onOptionsItemSelected(menu.getItem(1));
		host.settle();
		assertNull("nothing of the app left on screen", host.front());
		assertFalse(Engine.getInstance().isStarted());
	}

	@Test
	public void homeStatusFollowsCardState() {
		openHome();
		final String[][] cases = {
				// serial, PIN, status, balance (cards of the card service stand-in)
				{"3456", "3456789012", "Card Expired", ""},
				{"4567", "4567890123", "Invalid Card", ""},
				{"5678", "5678901234", "Connected", "Balance $3.00"},
		};
		// Each case stores a card and shows Home again so that the status is read for the new
		// card; the serial is the assertion message.
		for (String[] c : cases) {
			storeCard(c[0], c[1]);
			Engine.getInstance().getScreenService().show(ScreenHome.class);
			host.settle();
			assertEquals(c[0], c[2], host.text(R.id.screen_home_status));
			assertEquals(c[0], c[3], host.text(R.id.screen_home_balance));
		}
	}

	@Test
	public void noNetworkShowsWifiDialog() {
		storeCard("1234", "1234567890");
		host.launch(ScreenSplash.class);
		// Wi-Fi is down before Home is shown, so Home adds a WifiDialog tagged "wifi" and blanks
		// the balance.
		Host.network(ConnectivityManager.TYPE_WIFI, false);
		Engine.getInstance().getScreenService().show(ScreenHome.class);
		host.settle();
		final AppCompatActivity home = (AppCompatActivity) host.front();
		assertTrue(home.getSupportFragmentManager().findFragmentByTag("wifi") instanceof WifiDialog);
		assertEquals("No WIFI available!", host.text(R.id.screen_home_status));
		assertEquals("", host.text(R.id.screen_home_balance));
	}
}
