// Stand-in for the Doubango NGN SIP stack used by EasyCall (sends no SIP, carries no audio).
package org.doubango.ngn.utils;

public interface NgnPredicate<T> {
	boolean apply(T t);
}
