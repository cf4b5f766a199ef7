// Stand-in for the Doubango NGN SIP stack used by EasyCall (sends no SIP, carries no audio).
package org.doubango.ngn.services.impl;

import org.doubango.ngn.services.INgnNetworkService;

public class NgnNetworkService implements INgnNetworkService {
}
