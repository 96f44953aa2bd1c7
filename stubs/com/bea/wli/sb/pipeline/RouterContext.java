// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.pipeline;

import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.service.Service;
import com.bea.wli.sb.transports.TransportMessageContext;

/**
 * What a proxy's router knows of the message it routes.
 */
public interface RouterContext {

    Service getProxyService();

    MessageContext getMessageContext();

    TransportMessageContext getTransportMessageContext();

    RouterOptions getRouterOptions();
}