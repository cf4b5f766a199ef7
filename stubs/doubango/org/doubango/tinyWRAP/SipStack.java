// Stand-in for the Doubango NGN SIP stack used by EasyCall (sends no SIP, carries no audio).
package org.doubango.tinyWRAP;

public class SipStack {

	private static long sCodecs;

	public static boolean setCodecs_2(long codecs) {
		sCodecs = codecs;
		return true;
	}
}
