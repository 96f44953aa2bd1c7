package oracle.apmaas.agent.probe.soa.system;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/**
 * What the Mediator instrumentation calls on its handler when it hands work to a parallel
 * subflow.
 */
public interface MediatorParallelOutboundHandlerUtils {

    String getPropagationContext(InvocationInfo inboundInvInfo);

    /**
     * Writes the V1 propagation format; the method above writes the current one.
     */
    String getPropagationContextV1(InvocationInfo inboundInvInfo);
}
