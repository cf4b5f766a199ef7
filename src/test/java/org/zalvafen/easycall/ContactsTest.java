/*
 * Runs the app against a test contacts provider that holds two people and opens the Contacts tab.
 * It checks the list's rows, taps the second one and expects the call screen with that number. It
 * then hangs up and expects Main back on the same tab.
 */
package org.zalvafen.easycall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.zalvafen.easycall.Screens.ScreenAV;
import org.zalvafen.easycall.Screens.ScreenSplash;

/** Job 10: the Contacts tab lists the phone's contacts and calls the one tapped. */
public class ContactsTest extends AppTest {

	/** The phone's contacts: two people with a number. */
	public static class PhoneContacts extends ContentProvider {
		@Override
		public boolean onCreate() { return true; }

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// Any other URI gets no cursor.
			if (!Phone.CONTENT_URI.equals(uri)) return null;
			final MatrixCursor cursor = new MatrixCursor(new String[] {Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER});
			cursor.addRow(new Object[] {1, "Alice Adams", "5550101"});
			cursor.addRow(new Object[] {2, "Bob Brown", "5550102"});
			return cursor;
		}

		@Override
		public String getType(Uri uri) { return null; }

		@Override
		public Uri insert(Uri uri, ContentValues values) { return null; }

		@Override
		public int delete(Uri uri, String selection, String[] args) { return 0; }

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void contactsListedAndTapCallsFromContactsTab() {
		// Registering under the contacts authority makes the tab's query on Phone.CONTENT_URI
		// reach this provider.
		Robolectric.buildContentProvider(PhoneContacts.class).create("com.android.contacts");
		storeCard("1234", "1234567890");
		host.launch(ScreenSplash.class);
		// Page 1 is the Contacts tab, which is also the tab the call should return to.
		Main.viewPager.setCurrentItem(1);
		host.settle();

		final ListView list = (ListView) host.view(R.id.screen_tab_contacts_listView);
		assertEquals(2, list.getAdapter().getCount());
		// Position 1 is Bob Brown, the second row added.
		final View row = list.getAdapter().getView(1, null, list);
		assertEquals("Bob Brown", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("5550102", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

		// The click runs the tab's listener, which calls the number read from column 2 of that
		// row.
		list.performItemClick(row, 1, list.getAdapter().getItemId(1));
		host.settle();
		assertTrue(host.describe(), host.front() instanceof ScreenAV);
		assertEquals("5550102", host.text(R.id.screen_av_textView_remote));

		host.click(R.id.screen_av_button_hangup);
		assertTrue(host.describe(), host.front() instanceof Main);
		// The tab comes back because the contacts tab id travels to ScreenAV as screenTab.
		assertEquals(1, Main.viewPager.getCurrentItem());
	}
}
