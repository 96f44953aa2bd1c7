/*
 * Handler for proxy services. It reads the SOAP version from the service resolved for the ref, or
 * answers false when no service is found, and it rebuilds a flow context from an incoming
 * propagation-context string. The two builders differ only in the deserializer they use, the
 * default one or the V1 format. Each returns an OSB_PROXY InvocationInfo with new inbound and root
 * infos and an empty request-type summary on the root.
 */
package oracle.apmaas.agent.probe.osb12c.handlers;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.service.Service;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.probe.osb12c.system.OsbCommonUtils;
import oracle.apmaas.agent.runtime.handler.PropagationContextProcessor;
import oracle.apmaas.common.agentToEngine.instance.InstanceMetaData;

public class ProxyHandler extends OSBHandlerBase {

	@Override
	public boolean isSoap12(InvocationInfo info, Ref ref) {
		Service s = OsbCommonUtils.getService(ref);
		if (s != null) {
			return s.isSoap12();
		}
		return false;
	}
	
	public InvocationInfo buildFlowContextFromPropagationContext(String propagationContext) {
		PropagationInfo pInfo = PropagationContextProcessor.deserializePropagationContext(propagationContext);
		// The upstream callee id becomes the caller id, so the rebuilt context's operationId links
		// back to the upstream operation.
		pInfo.callerId = pInfo.calleeId;
		InvocationInfo info = new InvocationInfo(OperationGenre.OSB_PROXY);
		info.inboundInvInfo = new InvocationInfo(OperationGenre.OSB_PROXY);
		info.rootInfo = new InvocationInfo(OperationGenre.OSB_PROXY);
		info.rootInfo.requestTypeSummary = new InstanceMetaData();
		
		info.propagationInfoRef = pInfo;
        info.operationId = pInfo.callerId;
        info.dyeConfig = pInfo.dyeConfig;
        
		return info;
	}
	
	public InvocationInfo buildFlowContextFromPropagationContextV1(String propagationContext) {
		// Same steps as above, but parsing the V1 propagation format.
		PropagationInfo pInfo = PropagationContextProcessor.deserializePropagationContextV1(propagationContext);
		pInfo.callerId = pInfo.calleeId;
		InvocationInfo info = new InvocationInfo(OperationGenre.OSB_PROXY);
		info.inboundInvInfo = new InvocationInfo(OperationGenre.OSB_PROXY);
		info.rootInfo = new InvocationInfo(OperationGenre.OSB_PROXY);
		info.rootInfo.requestTypeSummary = new InstanceMetaData();
		
		info.propagationInfoRef = pInfo;
        info.operationId = pInfo.callerId;
        info.dyeConfig = pInfo.dyeConfig;
        
		return info;
	}

}
