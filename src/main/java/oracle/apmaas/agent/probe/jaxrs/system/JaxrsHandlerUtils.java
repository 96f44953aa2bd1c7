/*
 * Declares the JAX-RS handler's calls: propagation contexts come in a current and a V1 form, so
 * reading an inbound context and writing an outbound one both come in pairs.
 */
package oracle.apmaas.agent.probe.jaxrs.system;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/**
 * What the JAX-RS instrumentation calls on its handler.
 */
public interface JaxrsHandlerUtils {

    InvocationInfo buildFlowContextFromPropagationContext(String propagationStr);

    InvocationInfo buildFlowContextFromPropagationContextV1(String propagationStr);

    String getPropagationContext(InvocationInfo inboundInvInfo);

    String getPropagationContextV1(InvocationInfo inboundInvInfo);

    String formatUrlPath(String value);
}
