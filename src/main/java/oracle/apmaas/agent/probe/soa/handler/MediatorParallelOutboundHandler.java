package oracle.apmaas.agent.probe.soa.handler;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.probe.soa.system.MediatorParallelOutboundHandlerUtils;
import oracle.apmaas.agent.runtime.handler.PropagationContextProcessor;

/**
 * This class ({@link MediatorParallelOutboundHandler}) implemented propagation for SOA Mediator,
 * just handling SOA parallel node subflow as outbound.
 */
public class MediatorParallelOutboundHandler extends SoaBaseHandler implements MediatorParallelOutboundHandlerUtils {

    /**
     * Obtains propagation context. This is the context that is propagated to the callee agent,
     * e.g. dye context.
     * @param inboundInvInfo inbound invocation information
     * @return propagation context
     */

    @Override
    public String getPropagationContext(InvocationInfo inboundInvInfo) {
        // Serializes the propagation info of the inbound invocation, so the parallel subflow gets
        // the same context the inbound side received.
        PropagationInfo pInfo = (PropagationInfo) inboundInvInfo.propagationInfoRef;
        return PropagationContextProcessor.serializePropagationContext(pInfo);
    }

    /**
     * Obtains propagation context V1. This is the context that is propagated to the callee agent,
     * e.g. dye context.
     * @param inboundInvInfo inbound invocation information
     * @return propagation context
     */
    @Override
    public String getPropagationContextV1(InvocationInfo inboundInvInfo) {
        // V1 variant; MediatorParallelInboundHandler.buildFlowContextFromPropagationContextV1
        // reads this format.
        PropagationInfo pInfo = (PropagationInfo) inboundInvInfo.propagationInfoRef;
        return PropagationContextProcessor.serializePropagationContextV1(pInfo);
    }

}
