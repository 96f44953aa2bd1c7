// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.services.bindinglayer;

import com.bea.wli.sb.services.metadata.bindings.Binding;

/**
 * Makes the operation mapper of a binding.
 */
public final class BindingOperationMapper {

    private BindingOperationMapper() {
    }

    /** @return the binding's operation mapper, null for a binding without operations */
    public static OperationMapper getOperationMapper(Binding binding, boolean request, boolean useXQ2004) {
        return binding.getRequestOnlyByOperation() == null ? null
                : new OperationMapper(binding.getRequestOnlyByOperation());
    }
}