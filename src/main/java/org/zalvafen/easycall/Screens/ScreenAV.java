/*
 * Shows one call. onCreate looks up the session from the intent's id, records that a first call
 * was made and shows the remote number. Hanging up, or finding on resume that the call is no
 * longer active, switches Main's pager to the tab from the intent and finishes.
 */
package org.zalvafen.easycall.Screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.doubango.ngn.sip.NgnAVSession;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnPredicate;
import org.doubango.ngn.utils.NgnUriUtils;
import org.zalvafen.easycall.Engine;
import org.zalvafen.easycall.Main;
import org.zalvafen.easycall.R;

/**
 * The in-call screen. BaseScreen2.makeCall starts it with the session "id" and the "screenTab" to
 * return to, both as strings; hanging up returns to Main on that tab.
 */
public class ScreenAV extends BaseScreen {
	private final static String TAG = ScreenAV.class.getCanonicalName();

	private NgnAVSession mAVSession;
	private int mScreenTab = Main.MyPagerAdapter.TAB_ID_DIALER;

	public ScreenAV() {
		super(SCREEN_TYPE.AV_T, TAG);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_av);

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A missing id becomes -1, and a missing screenTab keeps the dialer tab; both extras
			// must be numeric strings or parsing throws.
			mAVSession = NgnAVSession.getSession(Long.parseLong(extras.getString("id", "-1")));
			mScreenTab = Integer.parseInt(extras.getString("screenTab", Integer.toString(mScreenTab)));
		}
		// Covers a missing bundle or an unknown id; returning here keeps the rest of onCreate from
		// using a null session.
		if (mAVSession == null) {
			Log.e(TAG, "No call to show");
			finish();
			return;
		}

		// A call has been placed: ScreenSerialPin hides its getting-started steps from now on.
		getEngine().getConfigurationService().putBoolean(NgnConfigurationEntry.CONFIG_MADE_FIRST_CALL, true);
		getEngine().getConfigurationService().commit();

		final String remoteUri = mAVSession.getRemotePartyUri();
		// When no phone number can be taken from the URI, the raw URI is shown, so the label is
		// never set to null.
		final String number = NgnUriUtils.getValidPhoneNumber(remoteUri);
		((TextView) findViewById(R.id.screen_av_textView_remote)).setText(number == null ? remoteUri : number);

		final Button hangUpButton = (Button) findViewById(R.id.screen_av_button_hangup);
		hangUpButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mAVSession.hangUpCall();
				callEnded();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mAVSession != null) {
			// A call that ended while this screen was in the background closes the screen as soon
			// as it comes back.
			if (mAVSession.isActive()) {
				((TextView) findViewById(R.id.screen_av_textView_state)).setText(mAVSession.getState().toString());
			} else {
				callEnded();
			}
		}
	}

	private void callEnded() {
		// The static pager is null when Main has not created it; then only finish runs.
		if (Main.viewPager != null) {
			Main.viewPager.setCurrentItem(mScreenTab);
		}
		finish();
	}

	/**
	 * Brings the in-call screen back when a call is active; does nothing otherwise.
	 */
	public static void checkAndSwitchToActiveCall() {
		final NgnAVSession session = NgnAVSession.getSession(new NgnPredicate<NgnAVSession>() {
			@Override
			public boolean apply(NgnAVSession session) {
				return session != null && session.isActive();
			}
		});
		final Activity mainActivity = Engine.getInstance().getMainActivity();
		// Both are needed: without a main activity there is nothing to start the screen from.
		// Hanging up later returns to the dialer tab.
		if (session != null && mainActivity != null) {
			final Intent intent = new Intent(mainActivity, ScreenAV.class);
			intent.putExtra("id", Long.toString(session.getId()));
			intent.putExtra("screenTab", Integer.toString(Main.MyPagerAdapter.TAB_ID_DIALER));
			mainActivity.startActivity(intent);
		}
	}
}
