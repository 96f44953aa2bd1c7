// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.services.metadata;

import com.bea.wli.sb.services.metadata.bindings.Binding;

/**
 * What a deployed service declares.
 */
public class ServiceMetadata {
    private final Binding binding;
    private final MessageHandlingOptions messageHandlingOptions;

    public ServiceMetadata(Binding binding, MessageHandlingOptions messageHandlingOptions) {
        this.binding = binding;
        this.messageHandlingOptions = messageHandlingOptions;
    }

    public Binding getBinding() {
        return binding;
    }

    public MessageHandlingOptions getMessageHandlingOptions() {
        return messageHandlingOptions;
    }
}