// Stand-in for the Doubango NGN SIP stack used by EasyCall (sends no SIP, carries no audio).
package org.doubango.ngn.media;

public enum NgnMediaType {
	None,
	Audio,
	Video,
	AudioVideo
}
