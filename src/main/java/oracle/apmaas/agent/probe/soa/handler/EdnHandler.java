package oracle.apmaas.agent.probe.soa.handler;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.probe.soa.system.EdnHandlerUtils;
import oracle.apmaas.agent.probe.soa.system.SoaInvocationInfo;
import oracle.apmaas.agent.runtime.handler.PropagationContextProcessor;
import oracle.apmaas.common.agentToEngine.instance.InstanceMetaData;

/** This class ({@link EdnHandler}) implements the flow handling for SOA EDN. */
public class EdnHandler extends SoaBaseHandler implements EdnHandlerUtils {

    /**
     * Obtains propagation context. This is the context that is propagated to the callee agent,
     * e.g. dye context.
     * @param iInfo SOA invocation information
     * @return propagation context
     */
    @Override
    public String getPropagationContext(SoaInvocationInfo iInfo) {
        // The cast assumes propagationInfoRef holds a PropagationInfo; a different type there
        // throws ClassCastException.
        PropagationInfo pInfo = (PropagationInfo) iInfo.propagationInfoRef;
        return PropagationContextProcessor.serializePropagationContext(pInfo);
    }

    /**
     * Obtains propagation context V1. This is the context that is propagated to the callee agent,
     * e.g. dye context.
     * @param iInfo SOA invocation information
     * @return propagation context
     */
    @Override
    public String getPropagationContextV1(SoaInvocationInfo iInfo) {
        // Same cast as getPropagationContext, but serialized in the V1 format, which
        // buildFlowContextFromPropagationContextV1 reads back.
        PropagationInfo pInfo = (PropagationInfo) iInfo.propagationInfoRef;
        return PropagationContextProcessor.serializePropagationContextV1(pInfo);
    }

    /**
     * Builds flow context from propagation context. This is the reverse operation of {@link
     * #getPropagationContext(SoaInvocationInfo)}, i.e. converting propagation context in an inbound
     * invocation to a flow context for the current flow.
     * @param propagationStr propagation context
     * @return SOA invocation information
     */
    @Override
    public InvocationInfo buildFlowContextFromPropagationContext(String propagationStr) {
        // The deserialized object is changed below and then kept by the new flow context, so it is
        // not shared with the caller afterwards.
        PropagationInfo pInfo = PropagationContextProcessor.deserializePropagationContext(propagationStr);
        // the received callee id becomes the caller id of this flow
        pInfo.callerId = pInfo.calleeId;
        // The flow, its inbound info and its root are three separate SOA_EDN objects, so changes
        // to one do not show in the others.
        InvocationInfo fc = new SoaInvocationInfo(OperationGenre.SOA_EDN);
        // always set initiator to SOA_EDN for EDNServer, because it's server side
        fc.inboundInvInfo = new SoaInvocationInfo(OperationGenre.SOA_EDN);
        fc.rootInfo = new SoaInvocationInfo(OperationGenre.SOA_EDN);
        // A fresh summary is attached so the root never starts with a null requestTypeSummary.
        fc.rootInfo.requestTypeSummary = new InstanceMetaData();
        fc.propagationInfoRef = pInfo;
        // Assigned after callerId is overwritten, so operationId equals the received calleeId.
        fc.operationId = pInfo.callerId;
        // The dye settings carry over from the caller, so dyeing continues across the EDN hop.
        fc.dyeConfig = pInfo.dyeConfig;
        return fc;
    }

    /**
     * Builds flow context V1 from propagation context. This is the reverse operation of {@link
     * #getPropagationContextV1(SoaInvocationInfo)}, i.e. converting propagation context in an inbound
     * invocation to a flow context for the current flow.
     * @param propagationStr propagation context
     * @return SOA invocation information
     */

    @Override
    public InvocationInfo buildFlowContextFromPropagationContextV1(String propagationStr) {
        // Same steps as the non-V1 builder; only the wire format read here differs.
        PropagationInfo pInfo = PropagationContextProcessor.deserializePropagationContextV1(propagationStr);
        // the received callee id becomes the caller id of this flow
        pInfo.callerId = pInfo.calleeId;
        InvocationInfo fc = new SoaInvocationInfo(OperationGenre.SOA_EDN);
        // always set initiator to SOA_EDN for EDNServer, because it's server side
        fc.inboundInvInfo = new SoaInvocationInfo(OperationGenre.SOA_EDN);
        fc.rootInfo = new SoaInvocationInfo(OperationGenre.SOA_EDN);
        fc.rootInfo.requestTypeSummary = new InstanceMetaData();
        fc.propagationInfoRef = pInfo;
        // Also takes the value after the callerId swap, that is, the received calleeId.
        fc.operationId = pInfo.callerId;
        fc.dyeConfig = pInfo.dyeConfig;
        return fc;
    }
}
