package oracle.apmaas.agent.probe.soa.handler;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.probe.soa.system.MediatorParallelInboundHandlerUtils;
import oracle.apmaas.agent.probe.soa.system.SoaInvocationInfo;
import oracle.apmaas.agent.runtime.handler.PropagationContextProcessor;
import oracle.apmaas.common.agentToEngine.instance.InstanceMetaData;

/**
 * This class ({@link MediatorParallelInboundHandler}) implemented flow processing for SOA Mediator,
 * just handling SOA parallel node subflow.
 */
public class MediatorParallelInboundHandler extends SoaBaseHandler implements MediatorParallelInboundHandlerUtils {

    /**
     * Builds flow context from propagation context, i.e. converting propagation context in an inbound
     * invocation to a flow context for the current flow.
     * @param propagationStr propagation context
     * @return SOA invocation information
     */
    @Override
    public InvocationInfo buildFlowContextFromPropagationContext(String propagationStr) {
        // Both wire formats yield a PropagationInfo, so the shared builder below sets up the flow
        // context the same way for each.
        PropagationInfo pInfo = PropagationContextProcessor.deserializePropagationContext(propagationStr);
        return buildFlowContextFromPropagationInfo(pInfo);
    }

    /**
     * Builds flow context V1 from propagation context, i.e. converting propagation context in an inbound
     * invocation to a flow context for the current flow
     * @param propagationStr propagation context
     * @return SOA invocation information
     */
    @Override
    public InvocationInfo buildFlowContextFromPropagationContextV1(String propagationStr) {
        // Uses the V1 format reader; everything after deserializing matches the non-V1 path.
        PropagationInfo pInfo = PropagationContextProcessor.deserializePropagationContextV1(propagationStr);
        return buildFlowContextFromPropagationInfo(pInfo);
    }

    /**
     * build InvocationInfo object from PropagationInfo object
     * @param pInfo deserialized propagation information
     * @return SOA invocation information
     */
    public InvocationInfo buildFlowContextFromPropagationInfo(PropagationInfo pInfo) {
        // the received callee id becomes the caller id of this flow
        pInfo.callerId = pInfo.calleeId;
        // Changes the passed-in pInfo, which the returned context then keeps, so callers should
        // not reuse it for another flow.
        InvocationInfo fc = new SoaInvocationInfo(OperationGenre.SOA_MEDIATOR);
        // always set initiator to SOA_MEDIATOR for the parallel subflow
        fc.inboundInvInfo = new SoaInvocationInfo(OperationGenre.SOA_MEDIATOR);
        // The root is a separate SOA_MEDIATOR object with its own new summary, so it never starts
        // with a null requestTypeSummary.
        fc.rootInfo = new SoaInvocationInfo(OperationGenre.SOA_MEDIATOR);
        fc.rootInfo.requestTypeSummary = new InstanceMetaData();
        fc.propagationInfoRef = pInfo;
        // Set after the swap above, so operationId is the received calleeId.
        fc.operationId = pInfo.callerId;
        // Passing on the dye settings keeps dyeing active within the parallel subflow.
        fc.dyeConfig = pInfo.dyeConfig;
        return fc;
    }

}
