/*
 * Builds the receiving-side flow context for JMS message listeners from a propagation string, in
 * either the plain or the V1 format, and reports the deployment as a resource. Both builders
 * produce JmsInvocationInfo objects tagged JMS and use the sender's callee id as the operation id.
 */
package oracle.apmaas.agent.probe.jms.handlers;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.probe.jms.system.JmsInvocationInfo;
import oracle.apmaas.agent.probe.jms.system.JmsMessageListenerHandlerUtils;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;
import oracle.apmaas.agent.runtime.handler.PropagationContextProcessor;
import oracle.apmaas.common.agentToEngine.discovery.DeploymentTypeEnum;
import oracle.apmaas.common.agentToEngine.instance.InstanceMetaData;

public class JmsMessageListenerHandler extends BaseInvocationHandler implements JmsMessageListenerHandlerUtils {

    @Override
    public String getDeploymentType() {
        return DeploymentTypeEnum.RESOURCE.name();
    }

    @Override
    public InvocationInfo buildFlowContextFromPropagationContext(String propagationStr) {
        // On the listener side, the caller is the calleeId encoded in the propagation context
        PropagationInfo pInfo = PropagationContextProcessor.deserializePropagationContext(propagationStr);
        // The swap must happen before operationId is assigned below, since that field is read from
        // callerId; for example a callee id of 42 becomes both the caller id and the operation id.
        pInfo.callerId = pInfo.calleeId;

        // The JMS subtype is used for the context and for both linked infos.
        InvocationInfo fc = new JmsInvocationInfo(OperationGenre.JMS);
        fc.inboundInvInfo = new JmsInvocationInfo(OperationGenre.JMS);
        fc.rootInfo = new JmsInvocationInfo(OperationGenre.JMS);
        fc.rootInfo.requestTypeSummary = new InstanceMetaData();
        fc.propagationInfoRef = pInfo;
        fc.operationId = pInfo.callerId;
        fc.dyeConfig = pInfo.dyeConfig;
        return fc;
    }

    /**
     * Same steps as the plain builder, including the callee-to-caller swap, with only the V1
     * deserializer differing.
     */
    @Override
    public InvocationInfo buildFlowContextFromPropagationContextV1(String propagationStr) {
        PropagationInfo pInfo = PropagationContextProcessor.deserializePropagationContextV1(propagationStr);
        pInfo.callerId = pInfo.calleeId;
        InvocationInfo fc = new JmsInvocationInfo(OperationGenre.JMS);
        fc.inboundInvInfo = new JmsInvocationInfo(OperationGenre.JMS);
        fc.rootInfo = new JmsInvocationInfo(OperationGenre.JMS);
        fc.rootInfo.requestTypeSummary = new InstanceMetaData();
        fc.propagationInfoRef = pInfo;
        fc.operationId = pInfo.callerId;
        fc.dyeConfig = pInfo.dyeConfig;
        return fc;
    }
}
