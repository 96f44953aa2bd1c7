// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.transports;

/**
 * What the transport tells of a request beside its payload.
 */
public interface RequestMetaData {

    RequestHeaders getHeaders();

    String getCharacterEncoding();
}