package org.zalvafen.easycall;

import android.net.ConnectivityManager;

import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnPredicate;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the tests: a phone on Wi-Fi, the card service stand-in up, the engine as at install. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected final Host host = new Host();
	protected final INgnConfigurationService config = Engine.getInstance().getConfigurationService();

	@Before
	public void setUpHost() throws Exception {
		// The engine and the calls are static and outlive each test's application.
		Engine.getInstance().stop();
		NgnAVSession call;
		while ((call = NgnAVSession.getSession(new NgnPredicate<NgnAVSession>() {
			public boolean apply(NgnAVSession s) { return true; }
		})) != null) {
			call.hangUpCall();
		}
		Host.awaitCardService();
		Host.network(ConnectivityManager.TYPE_WIFI, true);
	}

	protected void storeCard(String serial, String pin) {
		config.putString(NgnConfigurationEntry.IDENTITY_IMPI, serial);
		config.putString(NgnConfigurationEntry.IDENTITY_PASSWORD, pin);
		config.commit();
	}
}
