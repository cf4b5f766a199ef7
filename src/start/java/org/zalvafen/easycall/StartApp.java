package org.zalvafen.easycall;

import android.net.ConnectivityManager;

import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.zalvafen.easycall.Screens.ScreenSplash;

/**
 * The start (see README): the app on a phone on Wi-Fi, launched as the launcher does, with the
 * card service stand-in running. -Dstart.serial and -Dstart.pin store a card beforehand;
 * -Dstart.click=id,id... taps those views in turn. Prints what the screen in front shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		Host.awaitCardService();
		Host.network(ConnectivityManager.TYPE_WIFI, true);
		final String serial = System.getProperty("start.serial", "");
		if (!serial.isEmpty()) {
			Engine.getInstance().getConfigurationService().putString(NgnConfigurationEntry.IDENTITY_IMPI, serial);
			Engine.getInstance().getConfigurationService().putString(NgnConfigurationEntry.IDENTITY_PASSWORD, System.getProperty("start.pin", ""));
			Engine.getInstance().getConfigurationService().commit();
		}
		final Host host = new Host();
		host.launch(ScreenSplash.class);
		System.out.print(host.describe());
		for (String id : System.getProperty("start.click", "").split(",")) {
			if (id.isEmpty()) continue;
			host.click(Host.app().getResources().getIdentifier(id, "id", Host.app().getPackageName()));
			System.out.println("-- after a tap on " + id);
			System.out.print(host.describe());
		}
	}
}
