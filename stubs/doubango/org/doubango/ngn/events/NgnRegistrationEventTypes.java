// Stand-in for the Doubango NGN SIP stack used by EasyCall (sends no SIP, carries no audio).
package org.doubango.ngn.events;

public enum NgnRegistrationEventTypes {
	REGISTRATION_OK,
	REGISTRATION_NOK,
	REGISTRATION_INPROGRESS,
	UNREGISTRATION_OK,
	UNREGISTRATION_NOK,
	UNREGISTRATION_INPROGRESS
}
