// Stand-in for the Doubango NGN SIP stack used by EasyCall (sends no SIP, carries no audio).
package org.doubango.ngn.sip;

public class NgnSipStack {

	// No ENUM record is reachable here.
	public String dnsENUM(String service, String e164num, String domain) {
		return null;
	}
}
