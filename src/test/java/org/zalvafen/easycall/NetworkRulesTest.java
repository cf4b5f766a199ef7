/*
 * Table test of which network states the Numpad counts as usable. A connected Wi-Fi always shows
 * "Connected". Connected mobile or WiMAX shows it only with NETWORK_USE_3G on. A disconnected
 * Wi-Fi shows the Wi-Fi message without 3G and the general network message with it. The balance
 * appears only in the "Connected" rows.
 */
package org.zalvafen.easycall;

import static org.junit.Assert.assertEquals;

import android.net.ConnectivityManager;

import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.zalvafen.easycall.Screens.ScreenSplash;

/** The network rules of BaseScreen2.checkNetworkConnection, as the Numpad's status shows them. */
public class NetworkRulesTest extends AppTest {

	@Test
	public void numpadStatusFollowsUsableNetwork() {
		storeCard("1234", "1234567890");
		host.launch(ScreenSplash.class);
		final Object[][] cases = {
				// network type, connected, NETWORK_USE_3G, status on the Numpad
				{ConnectivityManager.TYPE_WIFI, false, false, "No WIFI available!"},
				{ConnectivityManager.TYPE_WIFI, true, false, "Connected"},
				{ConnectivityManager.TYPE_MOBILE, true, false, "No WIFI available!"},
				{ConnectivityManager.TYPE_MOBILE, true, true, "Connected"},
				{ConnectivityManager.TYPE_WIFI, false, true, "No network available!"},
				{ConnectivityManager.TYPE_WIMAX, true, false, "No WIFI available!"},
				{ConnectivityManager.TYPE_WIMAX, true, true, "Connected"},
		};
		for (Object[] c : cases) {
			Host.network((Integer) c[0], (Boolean) c[1]);
			config.putBoolean(NgnConfigurationEntry.NETWORK_USE_3G, (Boolean) c[2]);
			config.commit();
			// Coming back to the Numpad tab refreshes its status.
			Main.viewPager.setCurrentItem(Main.MyPagerAdapter.TAB_ID_CONTACTS);
			host.settle();
			Main.viewPager.setCurrentItem(Main.MyPagerAdapter.TAB_ID_DIALER);
			host.settle();
			final String what = "type " + c[0] + " connected " + c[1] + " 3G " + c[2];
			assertEquals(what, c[3], host.text(R.id.screen_tab_dialer_status));
			// A status other than "Connected" must leave the balance empty.
			assertEquals(what, c[3].equals("Connected") ? "Balance $12.50" : "",
					host.text(R.id.screen_tab_dialer_balance));
		}
	}
}
