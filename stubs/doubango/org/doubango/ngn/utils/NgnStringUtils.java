// Stand-in for the Doubango NGN SIP stack used by EasyCall (sends no SIP, carries no audio).
package org.doubango.ngn.utils;

public class NgnStringUtils {

	public static String emptyValue() {
		return "";
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean equals(String s1, String s2, boolean ignoreCase) {
		if (s1 == null || s2 == null) {
			return s1 == s2;
		}
		return ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
	}
}
