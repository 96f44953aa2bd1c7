// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.context;

/**
 * The message in a message context.
 */
public class Message {
    private final boolean soap12;

    public Message(boolean soap12) {
        this.soap12 = soap12;
    }

    /** @return true for a SOAP 1.2 message */
    public boolean isSoap12() {
        return soap12;
    }
}