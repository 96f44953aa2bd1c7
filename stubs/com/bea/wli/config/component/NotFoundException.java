// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.config.component;

/**
 * Thrown when no resource exists under a reference.
 */
public class NotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public NotFoundException(String message) {
        super(message);
    }
}