package oracle.apmaas.agent.probe.jms.system;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/**
 * What the JMS listener instrumentation calls on its handler.
 */
public interface JmsMessageListenerHandlerUtils {

    String getDeploymentType();

    InvocationInfo buildFlowContextFromPropagationContext(String propagationStr);

    /**
     * Parses the V1 propagation format; the method above parses the current one.
     */
    InvocationInfo buildFlowContextFromPropagationContextV1(String propagationStr);
}
