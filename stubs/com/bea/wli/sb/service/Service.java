// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.service;

import java.util.Set;

import com.bea.wli.sb.context.BindingInfo;

/**
 * A deployed proxy or business service.
 */
public class Service {
    private final String transportProtocol;
    private final BindingInfo bindingInfo;
    private final BindingInfo responseBindingInfo;
    private final boolean soap12;
    private final Set<String> operationNames;

    public Service(String transportProtocol, BindingInfo bindingInfo, BindingInfo responseBindingInfo,
            boolean soap12, Set<String> operationNames) {
        this.transportProtocol = transportProtocol;
        this.bindingInfo = bindingInfo;
        this.responseBindingInfo = responseBindingInfo;
        this.soap12 = soap12;
        this.operationNames = operationNames;
    }

    /** @return the id of the transport the service's endpoint uses, e.g. "http" or "jms" */
    public String getTransportProtocol() {
        return transportProtocol;
    }

    public BindingInfo getBindingInfo() {
        return bindingInfo;
    }

    /** @return the binding of the responses, null for a service that sends none */
    public BindingInfo getResponseBindingInfo() {
        return responseBindingInfo;
    }

    public boolean isSoap12() {
        return soap12;
    }

    public Set<String> getOperationNames() {
        return operationNames;
    }
}