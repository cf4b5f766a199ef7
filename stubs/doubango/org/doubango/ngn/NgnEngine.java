// Stand-in for the Doubango NGN SIP stack used by EasyCall (sends no SIP, carries no audio).
package org.doubango.ngn;

import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnNetworkService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.services.impl.NgnConfigurationService;
import org.doubango.ngn.services.impl.NgnNetworkService;
import org.doubango.ngn.services.impl.NgnSipService;

public class NgnEngine {

	protected static NgnEngine sInstance;

	private final INgnConfigurationService mConfigurationService;
	private final INgnSipService mSipService;
	private final INgnNetworkService mNetworkService;
	private boolean mStarted;

	protected NgnEngine() {
		mConfigurationService = new NgnConfigurationService();
		mSipService = new NgnSipService();
		mNetworkService = new NgnNetworkService();
	}

	public static NgnEngine getInstance() {
		if (sInstance == null) {
			sInstance = new NgnEngine();
		}
		return sInstance;
	}

	public synchronized boolean start() {
		mStarted = true;
		return true;
	}

	public synchronized boolean stop() {
		mSipService.stopStack();
		mStarted = false;
		return true;
	}

	public boolean isStarted() {
		return mStarted;
	}

	public INgnConfigurationService getConfigurationService() {
		return mConfigurationService;
	}

	public INgnSipService getSipService() {
		return mSipService;
	}

	public INgnNetworkService getNetworkService() {
		return mNetworkService;
	}
}
