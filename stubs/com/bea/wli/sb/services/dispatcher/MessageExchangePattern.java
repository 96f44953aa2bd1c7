// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.services.dispatcher;

/**
 * Whether a dispatched request gets a response.
 */
public enum MessageExchangePattern {
    ONE_WAY, REQUEST_RESPONSE
}