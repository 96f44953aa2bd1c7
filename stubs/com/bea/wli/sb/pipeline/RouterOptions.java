// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.pipeline;

/**
 * The options of one run of a proxy's router.
 */
public class RouterOptions {
}