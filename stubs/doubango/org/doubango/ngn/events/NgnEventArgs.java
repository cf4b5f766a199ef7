// Stand-in for the Doubango NGN SIP stack used by EasyCall (sends no SIP, carries no audio).
package org.doubango.ngn.events;

import android.os.Parcelable;

public abstract class NgnEventArgs implements Parcelable {

	public static final String EXTRA_EMBEDDED = "org.doubango.ngn.events.EXTRA_EMBEDDED";

	@Override
	public int describeContents() {
		return 0;
	}
}
