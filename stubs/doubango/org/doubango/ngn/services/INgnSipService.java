// Stand-in for the Doubango NGN SIP stack used by EasyCall (sends no SIP, carries no audio).
package org.doubango.ngn.services;

import android.content.Context;

import org.doubango.ngn.sip.NgnSipSession;
import org.doubango.ngn.sip.NgnSipStack;

public interface INgnSipService {
	boolean register(Context context);
	boolean unRegister();
	boolean stopStack();
	boolean isRegistered();
	NgnSipSession.ConnectionState getRegistrationState();
	NgnSipStack getSipStack();
}
