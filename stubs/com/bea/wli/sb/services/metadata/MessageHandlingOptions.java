// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.services.metadata;

/**
 * How a service's messages are handled.
 */
public class MessageHandlingOptions {
    private final boolean useXQ2004ForSnippets;

    public MessageHandlingOptions(boolean useXQ2004ForSnippets) {
        this.useXQ2004ForSnippets = useXQ2004ForSnippets;
    }

    public boolean useXQ2004ForSnippets() {
        return useXQ2004ForSnippets;
    }
}