// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.context;

/**
 * How a service's messages are bound: SOAP, plain XML, text or binary.
 */
public class BindingInfo {

    /** Kinds of binding. */
    public enum Type {
        SOAP, XML, TEXT, BINARY
    }

    private final Type type;

    public BindingInfo(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }
}