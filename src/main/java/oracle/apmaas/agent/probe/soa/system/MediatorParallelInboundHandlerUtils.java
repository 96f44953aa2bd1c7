package oracle.apmaas.agent.probe.soa.system;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/**
 * What the Mediator instrumentation calls on its handler when a parallel subflow starts.
 */
public interface MediatorParallelInboundHandlerUtils {

    InvocationInfo buildFlowContextFromPropagationContext(String propagationStr);

    /**
     * Parses the V1 propagation format; the method above parses the current one.
     */
    InvocationInfo buildFlowContextFromPropagationContextV1(String propagationStr);
}
