package org.zalvafen.easycall;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Started by Engine.start(). Once the engine runs it broadcasts ACTION_STATE_EVENT with the boolean
 * extra "started", which ScreenSplash and ScreenSerialPin wait for.
 */
public class NativeService extends Service {
	private final static String TAG = NativeService.class.getCanonicalName();

	public static final String ACTION_STATE_EVENT = TAG + ".ACTION_STATE_EVENT";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand");
		final Intent stateIntent = new Intent(ACTION_STATE_EVENT);
		stateIntent.putExtra("started", Engine.getInstance().isStarted());
		sendBroadcast(stateIntent);
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
