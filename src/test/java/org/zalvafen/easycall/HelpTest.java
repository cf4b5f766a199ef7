/*
 * Tests the Help tab: the version text and the support e-mail button, which starts a chooser
 * around an ACTION_SEND mail. openHelp stores a serial with an empty PIN, launches from the splash
 * and switches to the Help tab. Intents that leave the app are read back from host.otherIntents.
 */
package org.zalvafen.easycall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.zalvafen.easycall.Screens.ScreenSplash;

/** Job 11: the Help tab. */
public class HelpTest extends AppTest {

	private void openHelp(String serial) {
		storeCard(serial, "");
		host.launch(ScreenSplash.class);
		Main.viewPager.setCurrentItem(Main.MyPagerAdapter.TAB_ID_HELP);
		host.settle();
	}

	@Test
	public void helpShowsVersionAndEmailOpensSupportMailChooser() {
		openHelp("1234");
		assertEquals("Version 1.0", host.text(R.id.screen_help_textView_app_version));

		host.click(R.id.screen_help_email_button);
		assertEquals(1, host.otherIntents.size());
		final Intent chooser = host.otherIntents.get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The mail itself is nested in the chooser's EXTRA_INTENT.
		final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {AppConfig.EMAIL_SUPPORT}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains("1.0"));
		final String text = mail.getStringExtra(Intent.EXTRA_TEXT);
		// The body must name the Android release, the serial, the maker and the model.
		for (String part : new String[] {"Android Version: " + Build.VERSION.RELEASE, "Serial: 1234",
				Build.MANUFACTURER, Build.MODEL}) {
			assertTrue(part + " in " + text, text.contains(part));
		}
	}

	@Test
	public void shortSerialLeftOutAndNoMailAppGivesToast() {
		// A serial of three digits is left out of the body entirely.
		openHelp("123");
		host.click(R.id.screen_help_email_button);
		final Intent mail = host.otherIntents.get(0).getParcelableExtra(Intent.EXTRA_INTENT);
		assertFalse(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Serial"));

		// With checkActivities(true), Robolectric makes startActivity throw when no activity
		// resolves the intent; the app catches this as a toast, and no second intent is recorded.
		shadowOf(Host.app()).checkActivities(true);
		host.click(R.id.screen_help_email_button);
		assertEquals("There are no email clients installed.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, host.otherIntents.size());
	}
}
