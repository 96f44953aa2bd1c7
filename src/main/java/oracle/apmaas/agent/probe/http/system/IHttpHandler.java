package oracle.apmaas.agent.probe.http.system;

import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/**
 * What the HTTP client instrumentation calls on its handler.
 */
public interface IHttpHandler {

    /**
     * @return the propagation contexts to send with the call: [V1, current]
     */
    String[] generatePropagationContexts(InvocationInfo info);

    /**
     * Rewrites the path by the path format rules for the given entry point.
     */
    String formatUrlPath(String path, EntryPoint entryPoint);
}
