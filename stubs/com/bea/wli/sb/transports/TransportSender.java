// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.transports;

import com.bea.wli.sb.sources.Source;

/**
 * The request that a business service sends.
 */
public interface TransportSender {

    RequestMetaData getMetaData() throws TransportException;

    Source getPayload() throws TransportException;
}