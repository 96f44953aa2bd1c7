/*
 * Serializes the propagation context a synchronous JMS client sends, in the plain or the V1
 * format, and reports its deployment as a resource.
 */
package oracle.apmaas.agent.probe.jms.handlers;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.probe.jms.system.JmsSyncHandlerUtils;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;
import oracle.apmaas.agent.runtime.handler.PropagationContextProcessor;
import oracle.apmaas.common.agentToEngine.discovery.DeploymentTypeEnum;

public class JmsSyncClientHandler extends BaseInvocationHandler implements JmsSyncHandlerUtils {

    @Override
    public String getDeploymentType() {
        return DeploymentTypeEnum.RESOURCE.name();
    }

    @Override
    public String getPropagationContext(InvocationInfo inboundInvInfo) {
        // Obtain propagation context
        PropagationInfo pInfo = (PropagationInfo) inboundInvInfo.propagationInfoRef;
        // Serialization works on the PropagationInfo stored in propagationInfoRef; the cast
        // assumes that field holds one.
        return PropagationContextProcessor.serializePropagationContext(pInfo);
    }

    @Override
    public String getPropagationContextV1(InvocationInfo inboundInvInfo) {
        // Same as the plain method, but writes the V1 format.
        PropagationInfo pInfo = (PropagationInfo) inboundInvInfo.propagationInfoRef;
        return PropagationContextProcessor.serializePropagationContextV1(pInfo);
    }
}
