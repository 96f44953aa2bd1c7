// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.transports;

/**
 * The transport headers of a request.
 */
public interface RequestHeaders {

    Object getHeader(String name);
}