// Stand-in for the Doubango NGN SIP stack used by EasyCall (sends no SIP, carries no audio).
package org.doubango.ngn;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Build;

public class NgnApplication extends Application {

	private static NgnApplication sInstance;

	public NgnApplication() {
		sInstance = this;
	}

	public static NgnApplication getInstance() {
		return sInstance;
	}

	public static Context getContext() {
		return sInstance;
	}

	public static int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static ConnectivityManager getConnectivityManager() {
		return (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}
}
