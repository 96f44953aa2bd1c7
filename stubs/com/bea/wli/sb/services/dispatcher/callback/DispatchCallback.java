// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.services.dispatcher.callback;

/**
 * Receives the response of a dispatch; the implementations hold the caller's contexts.
 */
public interface DispatchCallback {
}