/*
 * Shows a fragment with one recharge button and keeps the card status current by asking the web
 * service for it when the view is created, when the tab becomes visible, on every resume and on
 * every SIP registration broadcast. Each request and each recharge reads the serial and PIN again
 * from the configuration service, stored there as the IMPI identity and password. The recharge
 * task returns a GUID, and display() uses it to open the credit card payment activity. The
 * initialised flag guards calls made before the view exists. The isReceiverRegistered flag pairs
 * the receiver registered in onResume with its removal in onPause.
 */
package org.zalvafen.easycall.Screens;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnNetworkService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.zalvafen.easycall.AppConfig;
import org.zalvafen.easycall.CardStatus;
import org.zalvafen.easycall.CustomDialog2;
import org.zalvafen.easycall.GetAppToCreditCardJSONFeedTask;
import org.zalvafen.easycall.Main;
import org.zalvafen.easycall.R;
import org.zalvafen.easycall.ReadCardStatusJSONFeedTask;

public class ScreenRecharge extends BaseScreen2  implements View.OnClickListener {
	private static final String TAG = ScreenRecharge.class.getCanonicalName();

	private final INgnConfigurationService mConfigurationService;
	private final INgnSipService mSipService;
	private final INgnNetworkService mNetworkService;

	private Button mRechargeButton;
	private BroadcastReceiver mSipBroadCastRecv;
	/**
	 * Set to true only at the end of onCreateView, so fragmentBecameVisible never touches
	 * mRechargeButton while it is still null.
	 */
	private boolean initialised;
	/**
	 * Stops onResume from registering a second receiver if it runs again without onPause between
	 * the two calls.
	 */
	private boolean isReceiverRegistered;

	public ScreenRecharge() {
		super();

		initialised= false;

		// The three services are fetched once at construction and used by every later status
		// request and recharge.
		this.mConfigurationService = getEngine().getConfigurationService();
		this.mNetworkService = getEngine().getNetworkService();
		this.mSipService = getEngine().getSipService();
	}

	@Override
	public void fragmentBecameVisible() {
		// Before onCreateView there is no button yet and no status to update.
		if (initialised == true) {
			// rechargeButtonClicked disables the button before it starts a recharge task, so
			// coming back to this tab is what makes it usable again.
			mRechargeButton.setEnabled(true);

			// update the card status on this tab
			getCardStatus();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.screen_recharge, container, false);

		// set portrait mode
		getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		mRechargeButton = (Button)view.findViewById(R.id.screen_recharge_button_recharge);
		mRechargeButton.setEnabled(true);
		mRechargeButton.setOnClickListener(this);

		// get the card details when the view is created
		getCardStatus();
		// Set after the first status request, so a visibility callback that arrives during
		// creation does not send a second request.
		initialised = true;

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume");

		if (!isReceiverRegistered) {
			// A new receiver is built on each registration because onPause sets the field back to
			// null.
			mSipBroadCastRecv = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					final String action = intent.getAction();

					// Registration Event
					if (NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT.equals(action)) {
						handleRegistrationEvent(intent);
					} else
					if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
						handleNetworkEvent(context, intent, TAG);
					} else {
						Log.d(TAG, "action = " + action);
					}
				}
			};

			final IntentFilter intentFilter = new IntentFilter();

			// Registration Event
			intentFilter.addAction(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);

			// Network event
			intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

			// The receiver is registered on the host activity, so onPause must unregister it
			// through the same activity.
			getActivity().registerReceiver(mSipBroadCastRecv, intentFilter);
			isReceiverRegistered = true;
			Log.d(TAG, "onResume: registered receiver.");
		}

		// The status is refreshed on every resume, whether or not the receiver was just
		// registered.
		getCardStatus();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (isReceiverRegistered && mSipBroadCastRecv != null) {
			try {
				Log.d(TAG, "onPause: unregisterReceiver.");
				getActivity().unregisterReceiver(mSipBroadCastRecv);
			} catch (IllegalArgumentException e) {
				// Only the "Receiver not registered" case is swallowed. Any other
				// IllegalArgumentException is printed and thrown again.
				if (e.getMessage().contains("Receiver not registered")) {
					//Ignore this exception. This is exactly what is desired
					Log.d(TAG, "onDestroy: Receiver not registered");
				} else {
					// unexpected, re-throw
					e.printStackTrace();
					throw (e);
				}
			}
			// These reset when the exception was swallowed too, so the next onResume always
			// registers a fresh receiver.
			isReceiverRegistered = false;
			mSipBroadCastRecv = null;
		}
	}


	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.screen_recharge_button_recharge:
				Log.d(TAG, "recharge button clicked");
				rechargeButtonClicked(v);
				break;
			default:
				break;
		}
	}

	protected void handleRegistrationEvent(Intent intent) {
		// The event args travel as a parcelable under EXTRA_EMBEDDED. They are null when the
		// sender attached none, and then no status refresh happens.
		final NgnRegistrationEventArgs args = intent.getParcelableExtra(NgnEventArgs.EXTRA_EMBEDDED);
		if (args == null) {
			Log.e(TAG, "Invalid event args");
		} else {
			switch (args.getEventType()) {
				case REGISTRATION_NOK:
					Log.d(TAG, "Not Connected");
					break;
				case UNREGISTRATION_OK:
					Log.d(TAG, "Not Connected");
					break;
				case REGISTRATION_OK:
					Log.d(TAG, "Connected");
					break;
				case REGISTRATION_INPROGRESS:
					Log.d(TAG, "Trying to connect...");
					break;
				case UNREGISTRATION_INPROGRESS:
					Log.d(TAG, "Trying to disconnect...");
					break;
				case UNREGISTRATION_NOK:
					Log.d(TAG, "Failed to disconnect");
					break;
			}
			// Every event type, in-progress states included, triggers a status refresh. For
			// example, REGISTRATION_INPROGRESS followed by REGISTRATION_OK sends two requests.
			getCardStatus();
		}
	}


	//================================================================
	//
	// handle the credit card recharge AsyncTask
	//
	private class GetAppToRecharge extends GetAppToCreditCardJSONFeedTask {

		@Override
		protected void display(String guid, int result) {
			// launch the next screen
			String website = AppConfig.CREDIT_CARD_PAYMENT_URL + "?guid=" + guid;
			Log.d(TAG, "display: result " + result + " guid " + guid + " website " + website);

			Intent i = new Intent(getActivity(), ScreenCreditcardRecharge.class);
			i.putExtra("website", website);
			startActivity(i);
		}
	}

	//================================================================
	//
	// handle the card status AsyncTask
	//
	private class GetCardStatus extends ReadCardStatusJSONFeedTask {
		@Override
		protected void display(CardStatus result) {
			Log.d(TAG, "display: result " + result.getDescription());
			updateStatus(result);
		}

		protected void updateStatus(CardStatus result) {
			if (checkNetworkConnection(TAG) == false) {
				return;
			}
		}

		protected void displayCardActiveState(CardStatus result) {
			updateStatus(result);
		}
	}


	//	============================================================
	//    Method - request the card status from the web service
//	============================================================
	protected void getCardStatus() {
		String serial =
				mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,
						NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		// A request is sent only when the serial and PIN both meet their minimum lengths and a
		// network is available. Otherwise nothing happens, with no dialog and no status change.
		String pin =
				mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_PASSWORD,
						NgnConfigurationEntry.DEFAULT_IDENTITY_PASSWORD);

		// check the serial and pin are valid
		if (serial != null && serial.length() >= AppConfig.SERIAL_LENGTH
				&& pin != null && pin.length() >= AppConfig.PIN_LENGTH
				&& checkNetworkConnection(TAG)) {

			// Argument order here is URL, pin, serial, app product. The recharge task below takes the app product
			// first and the URL last, so each order must match its own task.
			new GetCardStatus().execute(new String[]{
					AppConfig.CARDSTATUS_URL,
					pin,
					serial,
					AppConfig.APP_PRODUCT});
		}
	}


	/**
	 * Picks one of three outcomes. With no network it shows a plain dialog. With a network and a
	 * registered SIP service it starts the recharge task. With a network but no SIP registration
	 * it shows a dialog that leads to the settings tab.
	 */
	public void rechargeButtonClicked(View v) {
		String serial =
				mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_IMPI,
						NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String pin =
				mConfigurationService.getString(NgnConfigurationEntry.IDENTITY_PASSWORD,
						NgnConfigurationEntry.DEFAULT_IDENTITY_PASSWORD);

		Log.d(TAG, "rechargeButtonClicked clicked");

		// no data network available
		if (checkNetworkConnection(TAG) == false) {
			// display the dialog and setup the OK click listener
			String title = "Unable to Recharge";
			String message = "No network connection.";
			AlertDialog alertDialog = CustomDialog2.create(getActivity(),
					title, message, "OK",
					new DialogInterface.OnClickListener() {
						// Empty handler, so OK only closes the dialog.
						public void onClick(DialogInterface arg0, int arg1) {
						}
					});            //display the dialog
			alertDialog.show();

		} else if (checkNetworkConnection(TAG) == true && mSipService.isRegistered()) {
			// Disabled so that repeated taps cannot start several recharge tasks. Only
			// fragmentBecameVisible or a new onCreateView enables it again.
			mRechargeButton.setEnabled(false);
			new GetAppToRecharge().execute(new String[]{
					AppConfig.APP_PRODUCT,
					pin,
					serial,
					AppConfig.CREDIT_CARD_GET_GUID_URL});

		} else {
			// Reached when the network is up but mSipService.isRegistered() returns false.
			Log.d(TAG, "rechargeButtonClicked no serial or pin");

			// display the dialog and setup the OK click listener
			String title = "Unable to Recharge";
			String message = "Invalid PIN or Serial.";
			AlertDialog alertDialog = CustomDialog2.create(getActivity(),
					title, message, "OK",
					new DialogInterface.OnClickListener() {
						// switch to another tab when the button is clicked
						public void onClick(DialogInterface arg0, int arg1) {
							// OK opens the Settings tab.
							Main.viewPager.setCurrentItem(Main.MyPagerAdapter.TAB_ID_SETTINGS);
						}
					});
			//display the dialog
			alertDialog.show();
		}
	}
}
