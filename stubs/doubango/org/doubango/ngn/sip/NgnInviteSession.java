// Stand-in for the Doubango NGN SIP stack used by EasyCall (sends no SIP, carries no audio).
package org.doubango.ngn.sip;

public class NgnInviteSession extends NgnSipSession {

	public enum InviteState {
		NONE,
		INPROGRESS,
		INCALL,
		TERMINATED
	}
}
