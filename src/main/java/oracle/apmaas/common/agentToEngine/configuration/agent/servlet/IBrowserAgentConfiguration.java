package oracle.apmaas.common.agentToEngine.configuration.agent.servlet;

import java.util.Map;
import java.util.Set;

/**
 * Browser agent configuration: beside the servlet rules, request headers that a page's request
 * must carry for the browser agent to be injected.
 */
public interface IBrowserAgentConfiguration extends IServletConfiguration {

    /** @return true when a defined header is missing or does not match its pattern */
    boolean isExcludedByRequestHeaders(Map<String, String> headers);

    Set<String> getDefinedHeaders();
}
