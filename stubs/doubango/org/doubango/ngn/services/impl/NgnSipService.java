// Stand-in for the Doubango NGN SIP stack used by EasyCall (sends no SIP, carries no audio).
package org.doubango.ngn.services.impl;

import android.content.Context;
import android.content.Intent;

import org.doubango.ngn.NgnApplication;
import org.doubango.ngn.NgnEngine;
import org.doubango.ngn.events.NgnEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventArgs;
import org.doubango.ngn.events.NgnRegistrationEventTypes;
import org.doubango.ngn.services.INgnConfigurationService;
import org.doubango.ngn.services.INgnSipService;
import org.doubango.ngn.sip.NgnSipSession;
import org.doubango.ngn.sip.NgnSipStack;
import org.doubango.ngn.utils.NgnConfigurationEntry;
import org.doubango.ngn.utils.NgnStringUtils;

public class NgnSipService implements INgnSipService {

	private boolean mRegistered;
	private NgnSipSession.ConnectionState mState = NgnSipSession.ConnectionState.NONE;
	private NgnSipStack mSipStack;

	@Override
	public boolean register(Context context) {
		final INgnConfigurationService config = NgnEngine.getInstance().getConfigurationService();
		final String impi = config.getString(NgnConfigurationEntry.IDENTITY_IMPI, "");
		final String password = config.getString(NgnConfigurationEntry.IDENTITY_PASSWORD, "");
		if (NgnStringUtils.isNullOrEmpty(impi) || NgnStringUtils.isNullOrEmpty(password)) {
			broadcast(NgnRegistrationEventTypes.REGISTRATION_NOK);
			return false;
		}
		if (mSipStack == null) {
			mSipStack = new NgnSipStack();
		}
		// Unlike Doubango, which sends a REGISTER and reports REGISTRATION_OK only when the
		// registrar answers, this stub moves through CONNECTING to CONNECTED and broadcasts
		// INPROGRESS then OK at once, for any non-empty IMPI and password.
		mState = NgnSipSession.ConnectionState.CONNECTING;
		broadcast(NgnRegistrationEventTypes.REGISTRATION_INPROGRESS);
		mRegistered = true;
		mState = NgnSipSession.ConnectionState.CONNECTED;
		broadcast(NgnRegistrationEventTypes.REGISTRATION_OK);
		return true;
	}

	@Override
	public boolean unRegister() {
		if (mRegistered) {
			mState = NgnSipSession.ConnectionState.TERMINATING;
			broadcast(NgnRegistrationEventTypes.UNREGISTRATION_INPROGRESS);
			mRegistered = false;
			mState = NgnSipSession.ConnectionState.TERMINATED;
			broadcast(NgnRegistrationEventTypes.UNREGISTRATION_OK);
		}
		return true;
	}

	@Override
	public boolean stopStack() {
		unRegister();
		mSipStack = null;
		return true;
	}

	@Override
	public boolean isRegistered() {
		return mRegistered;
	}

	@Override
	public NgnSipSession.ConnectionState getRegistrationState() {
		return mState;
	}

	@Override
	public NgnSipStack getSipStack() {
		return mSipStack;
	}

	private static void broadcast(NgnRegistrationEventTypes type) {
		final Intent intent = new Intent(NgnRegistrationEventArgs.ACTION_REGISTRATION_EVENT);
		intent.putExtra(NgnEventArgs.EXTRA_EMBEDDED, new NgnRegistrationEventArgs(type));
		NgnApplication.getContext().sendBroadcast(intent);
	}
}
