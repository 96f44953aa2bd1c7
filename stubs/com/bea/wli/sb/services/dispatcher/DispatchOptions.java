// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.services.dispatcher;

import java.net.URI;

/**
 * The options a request is dispatched to a service with; null for what is not set.
 */
public class DispatchOptions {
    private final String operation;
    private final MessageExchangePattern messageExchangePattern;
    private final URI uri;

    public DispatchOptions(String operation, MessageExchangePattern messageExchangePattern, URI uri) {
        this.operation = operation;
        this.messageExchangePattern = messageExchangePattern;
        this.uri = uri;
    }

    public String getOperation() {
        return operation;
    }

    public MessageExchangePattern getMessageExchangePattern() {
        return messageExchangePattern;
    }

    /** @return the endpoint the request goes to */
    public URI getURI() {
        return uri;
    }
}