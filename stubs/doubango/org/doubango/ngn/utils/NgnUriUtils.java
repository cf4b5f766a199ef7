// Stand-in for the Doubango NGN SIP stack used by EasyCall (sends no SIP, carries no audio).
package org.doubango.ngn.utils;

import org.doubango.ngn.NgnEngine;

public class NgnUriUtils {

	public static String makeValidSipUri(String uri) {
		if (uri == null || uri.trim().isEmpty()) {
			return null;
		}
		if (uri.startsWith("sip:") || uri.startsWith("sips:") || uri.startsWith("tel:")) {
			return uri;
		}
		final String number = cleanPhoneNumber(uri);
		if (number != null) {
			return "tel:" + number;
		}
		if (uri.contains("@")) {
			return "sip:" + uri;
		}
		String realm = NgnEngine.getInstance().getConfigurationService()
				.getString(NgnConfigurationEntry.NETWORK_REALM, "");
		if (realm != null && realm.startsWith("sip:")) {
			realm = realm.substring(4);
		}
		return "sip:" + uri + "@" + realm;
	}

	public static String getValidPhoneNumber(String uri) {
		if (uri == null || !uri.startsWith("tel:")) {
			return null;
		}
		final String rest = uri.substring(4);
		return isPhoneNumber(rest) ? rest : null;
	}

	// The number without spaces, '-', '(', ')' and '.', or null if it is not a phone number.
	private static String cleanPhoneNumber(String s) {
		final StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (c != ' ' && c != '-' && c != '(' && c != ')' && c != '.') {
				sb.append(c);
			}
		}
		final String cleaned = sb.toString();
		return isPhoneNumber(cleaned) ? cleaned : null;
	}

	// Digits, '*' and '#', with an optional leading '+'.
	private static boolean isPhoneNumber(String s) {
		final int start = s.startsWith("+") ? 1 : 0;
		if (s.length() <= start) {
			return false;
		}
		for (int i = start; i < s.length(); i++) {
			final char c = s.charAt(i);
			if (!((c >= '0' && c <= '9') || c == '*' || c == '#')) {
				return false;
			}
		}
		return true;
	}
}
