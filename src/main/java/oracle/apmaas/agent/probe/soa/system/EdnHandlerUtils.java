/*
 * Declares the EDN handler's calls: propagation contexts come in a current and a V1 form, written
 * from a SOA invocation and read back into a flow context.
 */
package oracle.apmaas.agent.probe.soa.system;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/**
 * What the SOA EDN instrumentation calls on its handler.
 */
public interface EdnHandlerUtils {

    String getPropagationContext(SoaInvocationInfo iInfo);

    String getPropagationContextV1(SoaInvocationInfo iInfo);

    InvocationInfo buildFlowContextFromPropagationContext(String propagationStr);

    InvocationInfo buildFlowContextFromPropagationContextV1(String propagationStr);
}
