// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.services.bindinglayer;

import java.util.Map;

/**
 * Maps messages to the operations of a binding.
 */
public class OperationMapper {
    private final Map<String, Boolean> requestOnlyByOperation;

    OperationMapper(Map<String, Boolean> requestOnlyByOperation) {
        this.requestOnlyByOperation = requestOnlyByOperation;
    }

    public int getNumOperations() {
        return requestOnlyByOperation.size();
    }

    public int getNumRequestOnlyOperations() {
        int count = 0;
        for (Boolean requestOnly : requestOnlyByOperation.values()) {
            if (requestOnly) {
                count++;
            }
        }
        return count;
    }
}