package org.zalvafen.easycall.Services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.doubango.ngn.NgnApplication;
import org.zalvafen.easycall.Engine;

/**
 * Starts each screen's activity from the main activity (or the application when there is none yet);
 * back() leaves the screens shown over the main activity.
 */
public class ScreenService implements IScreenService {
	private final static String TAG = ScreenService.class.getCanonicalName();

	@Override
	public boolean show(Class<? extends Activity> cls, String id) {
		final Activity mainActivity = Engine.getInstance().getMainActivity();
		final Context context = mainActivity == null ? NgnApplication.getContext() : mainActivity;
		final Intent intent = new Intent(context, cls);
		intent.putExtra("id", id);
		if (mainActivity == null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		Log.d(TAG, "show " + id);
		context.startActivity(intent);
		return true;
	}

	@Override
	public boolean show(Class<? extends Activity> cls) {
		return show(cls, cls.getCanonicalName());
	}

	@Override
	public boolean back() {
		final Activity mainActivity = Engine.getInstance().getMainActivity();
		if (mainActivity == null) {
			return false;
		}
		// Bringing the main activity back to the top closes the screens above it.
		final Intent intent = new Intent(mainActivity, mainActivity.getClass());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		mainActivity.startActivity(intent);
		return true;
	}
}
