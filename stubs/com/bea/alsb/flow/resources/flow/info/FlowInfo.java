// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.alsb.flow.resources.flow.info;

/**
 * A split-join flow and the WSDL binding it serves.
 */
public class FlowInfo {

    /** The WSDL binding of a flow. */
    public static class WsdlBinding {
        private final String bindingType;

        public WsdlBinding(String bindingType) {
            this.bindingType = bindingType;
        }

        /** @return "SOAP11", "SOAP12", ... */
        public String getBindingType() {
            return bindingType;
        }
    }

    private final WsdlBinding wsdlBinding;

    public FlowInfo(WsdlBinding wsdlBinding) {
        this.wsdlBinding = wsdlBinding;
    }

    public WsdlBinding getWsdlBinding() {
        return wsdlBinding;
    }
}