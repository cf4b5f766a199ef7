/*
 * Lists phone numbers from the contacts provider in a two-line list, with the name above the
 * number, sorted by name. The cursor is loaded when the view is made and again each time the tab
 * becomes visible, and released when the view is destroyed. A tap passes the row's number to
 * makeCall with this tab as the one to return to.
 */
package org.zalvafen.easycall.Screens;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import org.doubango.ngn.media.NgnMediaType;
import org.zalvafen.easycall.Main;
import org.zalvafen.easycall.R;

/**
 * The Contacts tab: the phone's contacts that have a number. Tapping one calls that number.
 */
public class ScreenTabContacts extends BaseScreen2 {

	/**
	 * The order matters: indexes 1 and 2 feed the two list lines, and the tap handler reads the
	 * number as column 2.
	 */
	private static final String[] PROJECTION = {
			ContactsContract.CommonDataKinds.Phone._ID,
			ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
			ContactsContract.CommonDataKinds.Phone.NUMBER
	};

	private SimpleCursorAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.screen_tab_contacts, container, false);
		final ListView listView = (ListView) view.findViewById(R.id.screen_tab_contacts_listView);

		mAdapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
				new String[]{PROJECTION[1], PROJECTION[2]},
				new int[]{android.R.id.text1, android.R.id.text2}, 0);
		listView.setAdapter(mAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				final Cursor cursor = (Cursor) mAdapter.getItem(position);
				makeCall(cursor.getString(2), NgnMediaType.Audio, Main.MyPagerAdapter.TAB_ID_CONTACTS);
			}
		});
		loadContacts();
		return view;
	}

	@Override
	public void fragmentBecameVisible() {
		// Before onCreateView there is no adapter to load into.
		if (mAdapter != null) {
			loadContacts();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// changeCursor closes the previous cursor, so the query result is not kept after the view
		// is gone.
		mAdapter.changeCursor(null);
	}

	private void loadContacts() {
		final Cursor cursor = getActivity().getContentResolver().query(
				ContactsContract.CommonDataKinds.Phone.CONTENT_URI, PROJECTION, null, null,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
		mAdapter.changeCursor(cursor);
	}
}
