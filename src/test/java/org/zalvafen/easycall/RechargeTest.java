/*
 * Tests the Recharge tab button and the ScreenCreditcardRecharge payment page. The button has
 * three outcomes. When registered with a usable network, it opens the page with a guid URL.
 * Without a usable network, it shows a dialog. When unregistered, it shows a dialog whose OK moves
 * to the Settings tab. The last test builds the page directly with a "website" extra and checks
 * that its WebViewClient keeps links on the payment host.
 */
package org.zalvafen.easycall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.zalvafen.easycall.Screens.ScreenCreditcardRecharge;
import org.zalvafen.easycall.Screens.ScreenSplash;

/** Jobs 6 (Recharge tab) and 7 (payment page). */
public class RechargeTest extends AppTest {

	/** Card 1234 stored, started from the splash (so SIP registers), on the Recharge tab. */
	private void onRechargeTab() {
		storeCard("1234", "1234567890");
		host.launch(ScreenSplash.class);
		// Page 0 is the Recharge tab.
		Main.viewPager.setCurrentItem(0);
		host.settle();
		assertTrue(host.describe(), host.front() instanceof Main);
	}

	private static String dialogMessage() {
		// Reads the message of the dialog that is open at the time.
		return ((TextView) Host.openDialog().findViewById(R.id.custom_dialog2_textView_msg)).getText().toString();
	}

	@Test
	public void registeredRechargeOpensPaymentPageWithGuid() {
		onRechargeTab();
		assertTrue("SIP registered after the start", Engine.getInstance().getSipService().isRegistered());
		host.click(R.id.screen_recharge_button_recharge);

		final Activity page = host.front();
		assertTrue(host.describe(), page instanceof ScreenCreditcardRecharge);
		final String website = page.getIntent().getStringExtra("website");
		// The URL must be the payment URL plus "?guid=" and a lowercase 8-4-4-4-12 hex id;
		// Pattern.quote makes '.' and '?' in the base URL match literally.
		assertTrue(website, website.matches(Pattern.quote(AppConfig.CREDIT_CARD_PAYMENT_URL + "?guid=")
				+ "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}"));
		final WebView web = page.findViewById(R.id.screen_creditcard_recharge_webview);
		// The WebView must have loaded exactly the URL it was given.
		assertEquals(website, shadowOf(web).getLastLoadedUrl());
	}

	@Test
	public void rechargeWithoutUsableNetworkShowsDialog() {
		onRechargeTab();
		// Wi-Fi down; then mobile data up but not allowed (NETWORK_USE_3G unset).
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			// The first pass has Wi-Fi down; the second has mobile data connected but not allowed,
			// so neither pass has a usable network.
			Host.network(type, type == ConnectivityManager.TYPE_MOBILE);
			host.click(R.id.screen_recharge_button_recharge);
			assertTrue("network type " + type + ": " + host.describe(), host.front() instanceof Main);
			assertEquals("network type " + type, "No network connection.", dialogMessage());
			// Dismissed so that the next pass reads its own dialog.
			Host.openDialog().dismiss();
		}
	}

	@Test
	public void unregisteredRechargeSendsToSettingsTab() {
		onRechargeTab();
		Engine.getInstance().getSipService().unRegister();
		host.settle();
		host.click(R.id.screen_recharge_button_recharge);
		assertTrue(host.describe(), host.front() instanceof Main);
		assertEquals("Invalid PIN or Serial.", dialogMessage());

		((AlertDialog) Host.openDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		assertNull(Host.openDialog());
		assertEquals(3, Main.viewPager.getCurrentItem());
	}

	@Test
	public void paymentPageLoadsWebsiteAndKeepsLinksOnPaymentHost() {
		final String website = AppConfig.CREDIT_CARD_PAYMENT_URL + "?guid=abc";
		final Intent intent = new Intent(Host.app(), ScreenCreditcardRecharge.class).putExtra("website", website);
		final Activity page = Robolectric.buildActivity(ScreenCreditcardRecharge.class, intent).setup().get();
		final WebView web = page.findViewById(R.id.screen_creditcard_recharge_webview);
		assertEquals(website, shadowOf(web).getLastLoadedUrl());

		// A false result lets the WebView load the URL, and true keeps it from loading.
		final WebViewClient client = shadowOf(web).getWebViewClient();
		final String domain = AppConfig.CREDIT_CARD_DOMAIN;
		// Only http or https URLs whose host is exactly the payment domain load; a subdomain, a
		// lookalike suffix, a userinfo part, the domain inside a query, javascript:, about: and a
		// relative path are all overridden.
		final Object[][] cases = {
				{"https://" + domain + "/m/card/app_payment_done.aspx?guid=abc", false},
				{"http://" + domain + "/", false},
				{"https://evil.example/", true},
				{"https://pay." + domain + "/", true},
				{"https://" + domain + ".evil.example/", true},
				{"https://" + domain + "@evil.example/", true},
				{"https://evil.example/?next=https://" + domain + "/", true},
				{"javascript:alert(1)", true},
				{"about:blank", true},
				{"/m/card/app_payment_done.aspx", true},
		};
		for (Object[] c : cases) {
			assertEquals((String) c[0], c[1], client.shouldOverrideUrlLoading(web, (String) c[0]));
		}
	}
}
