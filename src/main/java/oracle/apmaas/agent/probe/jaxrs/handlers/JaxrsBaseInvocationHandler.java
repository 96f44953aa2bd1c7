/*
 * Builds and serializes JAX-RS flow contexts for the agent's base invocation handler. The two
 * build methods turn an incoming propagation string into an InvocationInfo whose
 * propagationInfoRef holds the decoded PropagationInfo. The two get methods serialize that same
 * object back out, so a context built in either format is read back from that field. URL paths are
 * formatted through the current PathFormat configuration.
 */
package oracle.apmaas.agent.probe.jaxrs.handlers;

import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.probe.jaxrs.system.JaxrsHandlerUtils;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;
import oracle.apmaas.agent.runtime.handler.PropagationContextProcessor;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;
import oracle.apmaas.common.agentToEngine.configuration.agent.servlet.IPathFormatConfiguration;
import oracle.apmaas.common.agentToEngine.instance.InstanceMetaData;

public class JaxrsBaseInvocationHandler extends BaseInvocationHandler implements JaxrsHandlerUtils {

    /**
     * Differs from the non-V1 builder only in the deserializer it calls; the context, its inbound
     * info and its root info are all tagged JAXRS, and the root gets an empty InstanceMetaData
     * summary.
     */
    @Override
    public InvocationInfo buildFlowContextFromPropagationContextV1(String propagationStr) {
        PropagationInfo pInfo = PropagationContextProcessor.deserializePropagationContextV1(propagationStr);
        InvocationInfo fc = new InvocationInfo(OperationGenre.JAXRS);
        fc.inboundInvInfo = new InvocationInfo(OperationGenre.JAXRS);
        fc.rootInfo = new InvocationInfo(OperationGenre.JAXRS);
        fc.rootInfo.requestTypeSummary = new InstanceMetaData();
        fc.propagationInfoRef = pInfo;
        // The operation id is taken from the sender's request type id, and the dye configuration
        // is carried over unchanged.
        fc.operationId = pInfo.requestTypeId;
        fc.dyeConfig = pInfo.dyeConfig;
        return fc;
    }

    @Override
    public InvocationInfo buildFlowContextFromPropagationContext(String propagationStr) {
        PropagationInfo pInfo = PropagationContextProcessor.deserializePropagationContext(propagationStr);
        InvocationInfo fc = new InvocationInfo(OperationGenre.JAXRS);
        fc.inboundInvInfo = new InvocationInfo(OperationGenre.JAXRS);
        fc.rootInfo = new InvocationInfo(OperationGenre.JAXRS);
        fc.rootInfo.requestTypeSummary = new InstanceMetaData();
        fc.propagationInfoRef = pInfo;
        fc.operationId = pInfo.requestTypeId;
        fc.dyeConfig = pInfo.dyeConfig;
        return fc;
    }

    @Override
    public String getPropagationContext(InvocationInfo inboundInvInfo) {
        // Reads the PropagationInfo stored by the build methods; the cast assumes that field holds
        // one.
        PropagationInfo pInfo = (PropagationInfo) inboundInvInfo.propagationInfoRef;

        return PropagationContextProcessor.serializePropagationContext(pInfo);
    }

    @Override
    public String getPropagationContextV1(InvocationInfo inboundInvInfo) {
        PropagationInfo pInfo = (PropagationInfo) inboundInvInfo.propagationInfoRef;
        return PropagationContextProcessor.serializePropagationContextV1(pInfo);
    }

    @Override
    public String formatUrlPath(String value) {
        IPathFormatConfiguration configuration =
                (IPathFormatConfiguration) SingletonManager.getConfigurationManager().getConfiguration(
                        ConfigurationTypeEnum.PathFormat);

        // Without a PathFormat configuration the path is not formatted and null is returned.
        if (configuration != null) {
            return configuration.format(value, null, EntryPoint.JAXRS.name());
        }

        return null;
    }
}
