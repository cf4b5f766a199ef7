// Stand-in for the Doubango NGN SIP stack used by EasyCall (sends no SIP, carries no audio).
package org.doubango.ngn.sip;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.doubango.ngn.media.NgnMediaType;
import org.doubango.ngn.utils.NgnPredicate;

public class NgnAVSession extends NgnInviteSession {

	private static final Map<Long, NgnAVSession> sSessions = new LinkedHashMap<Long, NgnAVSession>();
	private static long sNextId = 1;

	private final long mId;
	private final NgnMediaType mMediaType;
	private String mRemotePartyUri;
	private volatile InviteState mState = InviteState.NONE;

	private NgnAVSession(long id, NgnMediaType mediaType) {
		mId = id;
		mMediaType = mediaType;
	}

	/**
	 * The sipStack argument is ignored; Doubango builds the native call session on that stack.
	 */
	public static NgnAVSession createOutgoingSession(NgnSipStack sipStack, NgnMediaType mediaType) {
		synchronized (sSessions) {
			final NgnAVSession session = new NgnAVSession(sNextId++, mediaType);
			sSessions.put(session.getId(), session);
			return session;
		}
	}

	public static NgnAVSession getSession(long id) {
		synchronized (sSessions) {
			return sSessions.get(id);
		}
	}

	public static NgnAVSession getSession(NgnPredicate<NgnAVSession> predicate) {
		for (NgnAVSession session : snapshot()) {
			if (predicate.apply(session)) {
				return session;
			}
		}
		return null;
	}

	public static int getSize(NgnPredicate<NgnAVSession> predicate) {
		int count = 0;
		for (NgnAVSession session : snapshot()) {
			if (predicate.apply(session)) {
				count++;
			}
		}
		return count;
	}

	private static List<NgnAVSession> snapshot() {
		synchronized (sSessions) {
			return new ArrayList<NgnAVSession>(sSessions.values());
		}
	}

	public long getId() {
		return mId;
	}

	public NgnMediaType getMediaType() {
		return mMediaType;
	}

	public void setRemotePartyUri(String uri) {
		mRemotePartyUri = uri;
	}

	public String getRemotePartyUri() {
		return mRemotePartyUri;
	}

	// The stand-in carries no media.
	public boolean makeCall(String remoteUri) {
		setRemotePartyUri(remoteUri);
		// The state goes straight to INCALL; in Doubango the call stays INPROGRESS until the
		// remote side answers.
		mState = InviteState.INCALL;
		return true;
	}

	public boolean isActive() {
		final InviteState state = mState;
		return state == InviteState.INPROGRESS || state == InviteState.INCALL;
	}

	public InviteState getState() {
		return mState;
	}

	public boolean hangUpCall() {
		mState = InviteState.TERMINATED;
		synchronized (sSessions) {
			sSessions.remove(mId);
		}
		return true;
	}
}
