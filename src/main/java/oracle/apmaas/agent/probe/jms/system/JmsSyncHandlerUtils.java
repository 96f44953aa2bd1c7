package oracle.apmaas.agent.probe.jms.system;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/**
 * What the synchronous JMS client instrumentation calls on its handler.
 */
public interface JmsSyncHandlerUtils {

    String getDeploymentType();

    String getPropagationContext(InvocationInfo inboundInvInfo);

    /**
     * Writes the V1 propagation format; the method above writes the current one.
     */
    String getPropagationContextV1(InvocationInfo inboundInvInfo);
}
