/*
 * Holds the single engine for the process: NgnEngine's SIP engine, plus this app's screen service
 * and the main activity. Starting and stopping it also starts and stops NativeService through the
 * application context.
 */
package org.zalvafen.easycall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.NgnEngine;
import org.zalvafen.easycall.Services.IScreenService;
import org.zalvafen.easycall.Services.ScreenService;

/**
 * The application's engine: the SIP engine plus the screen service and the main activity. Starting
 * it starts NativeService, which reports the started state to the screens.
 */
public class Engine extends NgnEngine {
	private final IScreenService mScreenService;
	private Activity mMainActivity;

	/**
	 * Creates the instance on the first call and keeps it in the base class's static sInstance, so
	 * every caller shares one screen service.
	 */
	public static Engine getInstance() {
		if (sInstance == null) {
			sInstance = new Engine();
		}
		return (Engine) sInstance;
	}

	public Engine() {
		super();
		mScreenService = new ScreenService();
	}

	@Override
	public synchronized boolean start() {
		// A failed base start returns false without starting NativeService.
		if (!super.start()) {
			return false;
		}
		final Context context = NgnApplication.getContext();
		context.startService(new Intent(context, NativeService.class));
		return true;
	}

	@Override
	public synchronized boolean stop() {
		final Context context = NgnApplication.getContext();
		context.stopService(new Intent(context, NativeService.class));
		return super.stop();
	}

	public IScreenService getScreenService() {
		return mScreenService;
	}

	public Activity getMainActivity() {
		return mMainActivity;
	}

	/**
	 * While this is null, ScreenService starts screens from the application context in a new task.
	 */
	public void setMainActivity(Activity mainActivity) {
		mMainActivity = mainActivity;
	}
}
