/*
 * Acts as the entry activity. It writes the fixed SIP proxy and network settings, then routes the
 * user onward depending on whether a serial and PIN are stored. If they are, the engine is started
 * on a background thread, and Main opens only once NativeService broadcasts a started state. If
 * they are not, Main opens at once. The state receiver is registered in onCreate and removed in
 * onDestroy, so it stays live while the activity is paused.
 */
package org.zalvafen.easycall.Screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.zalvafen.easycall.AppConfig;
import org.zalvafen.easycall.Engine;
import org.zalvafen.easycall.Main;
import org.zalvafen.easycall.NativeService;
import org.zalvafen.easycall.R;

public class ScreenSplash extends AppCompatActivity {
	private static final String TAG = ScreenSplash.class.getCanonicalName();
	/**
	 * Set from the same singleton that getEngine() fetches again on each call.
	 */
	private final Engine mEngine;

	private BroadcastReceiver mBroadCastRecv;


	public ScreenSplash() {
		this.mEngine = Engine.getInstance();
	}

	protected Engine getEngine() {
		return Engine.getInstance();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// set portrait mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		setContentView(R.layout.screen_splash);
		Log.d(TAG, "onCreate");

		// Register BroadCast receiver
		mBroadCastRecv = new BroadcastReceiver() {
			@Override
			public void onReceive(final Context context, final Intent intent) {
				final String action = intent.getAction();
				Log.d(TAG, "onReceive()");

         		/* New state = Started */
				if (NativeService.ACTION_STATE_EVENT.equals(action)) {
					// A state event without the "started" extra counts as false and is ignored, so
					// the splash waits for the next event.
					if (intent.getBooleanExtra("started", false)) {
						// when coming from here - the engine is now started
						getEngine().getConfigurationService().putBoolean(NgnConfigurationEntry.GENERAL_AUTOSTART, true);
						configure();

						Intent myIntent = new Intent(ScreenSplash.this, Main.class);
						startActivity(myIntent);
						// finish() removes the splash from the back stack, so pressing back from
						// Main does not return here.
						finish();
					}
				}
			}//onReceive

		};//mBroadCastRecv

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(NativeService.ACTION_STATE_EVENT);			// Service State
		registerReceiver(mBroadCastRecv, intentFilter);
	}

	@Override
	protected void onDestroy() {
		Log.d(TAG, "onDestroy");

		if (mBroadCastRecv != null) {
			unregisterReceiver(mBroadCastRecv);
		}

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();

		final Engine engine = getEngine();
		Log.d(TAG, "onResume");
		// The settings are written and committed on every resume, before the serial and PIN are
		// checked.
		configure();

		if (isConfigured()) {
			// The engine is started off the UI thread. The result arrives later through the
			// broadcast receiver, not through this thread.
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					// An engine that is already running is not started again; NativeService then
					// reports the started state once more, so Main still opens.
					if (!engine.isStarted()) {
						/* Start the engine */
						Log.d(TAG, "Starts the engine from the splash screen");
						engine.start();
					} else {
						startService(new Intent(ScreenSplash.this, NativeService.class));
					}
				}
			});
			thread.setPriority(Thread.MAX_PRIORITY);
			thread.start();
		} else {
			// Without a valid serial and PIN the engine is never started, and Main opens directly.
			Intent myIntent = new Intent(ScreenSplash.this, Main.class);
			startActivity(myIntent);
			finish();
		}
	}

	//	========================================================================
	//	write the fixed network settings to the configuration
	//	========================================================================
	protected void configure() {
		mEngine.getConfigurationService().putString(NgnConfigurationEntry.NETWORK_REALM, AppConfig.SIP_PROXY_ADDRESS);
		mEngine.getConfigurationService().putString(NgnConfigurationEntry.NETWORK_PCSCF_HOST, AppConfig.SIP_PROXY_ADDRESS);
		mEngine.getConfigurationService().putBoolean(NgnConfigurationEntry.NETWORK_USE_EARLY_IMS, true);
		mEngine.getConfigurationService().putBoolean(NgnConfigurationEntry.NETWORK_USE_WIFI, true);

		// A failed commit is only logged, so the values put above may not persist.
		if (!mEngine.getConfigurationService().commit()) {
			Log.e(TAG, "Failed to Commit() configuration");
		}

		// These values are read back only for the log line. The empty string is just the default
		// when no realm is stored.
		String realm = mEngine.getConfigurationService().getString(NgnConfigurationEntry.NETWORK_REALM, "");
		boolean early_ims = mEngine.getConfigurationService().getBoolean(NgnConfigurationEntry.NETWORK_USE_EARLY_IMS, true);
		Log.d(TAG, "AKDH: realm = " + realm + " early IMS " + early_ims);
	}

	protected boolean isConfigured() {
		String serial =
				getEngine().getConfigurationService().getString(
						NgnConfigurationEntry.IDENTITY_IMPI,
						NgnConfigurationEntry.DEFAULT_IDENTITY_IMPI);
		String pin =
				getEngine().getConfigurationService().getString(
						NgnConfigurationEntry.IDENTITY_PASSWORD,
						NgnConfigurationEntry.DEFAULT_IDENTITY_PASSWORD);

		// Uses the same length rule as ScreenRecharge.getCardStatus. A null value or one shorter
		// than its configured minimum counts as unconfigured.
		if (serial != null && serial.length() >= AppConfig.SERIAL_LENGTH && pin != null && pin.length() >= AppConfig.PIN_LENGTH) {
			return true;
		}
		return false;
	}
}
