// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.transports.jca;

import com.bea.wli.sb.transports.RequestMetaData;
import com.bea.wli.sb.transports.TransportException;
import com.bea.wli.sb.transports.TransportMessageContext;

/**
 * The message that a JCA endpoint sends.
 */
public interface JCAOutboundMessageContext extends TransportMessageContext {

    RequestMetaData getRequestMetaData() throws TransportException;
}