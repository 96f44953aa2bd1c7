// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.services.metadata.bindings;

import java.util.Map;

/**
 * The binding of a service: its operations, each with whether it is request-only.
 */
public class Binding {
    private final Map<String, Boolean> requestOnlyByOperation;

    /** @param requestOnlyByOperation null for a binding without operations */
    public Binding(Map<String, Boolean> requestOnlyByOperation) {
        this.requestOnlyByOperation = requestOnlyByOperation;
    }

    public Map<String, Boolean> getRequestOnlyByOperation() {
        return requestOnlyByOperation;
    }
}