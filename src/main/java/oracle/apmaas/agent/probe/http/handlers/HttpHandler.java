/*
 * Builds the propagation context sent with an outbound HTTP call and formats URL paths.
 * generatePropagationContexts takes the inbound flow context, copies its ids, seed and dye
 * settings, adds tenant and caller ids, sets placeholder remote deployment details, runs
 * deployment discovery, computes the callee operation id and serializes the result in two formats.
 * formatUrlPath hands the path to the PathFormat configuration.
 */
package oracle.apmaas.agent.probe.http.handlers;

import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.probe.http.system.IHttpHandler;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;
import oracle.apmaas.agent.runtime.handler.PropagationContextProcessor;
import oracle.apmaas.agent.runtime.helper.AgentHelper;
import oracle.apmaas.agent.runtime.helper.DeploymentHelper;
import oracle.apmaas.agent.runtime.helper.OperationHelper;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;
import oracle.apmaas.common.agentToEngine.configuration.agent.servlet.IPathFormatConfiguration;
import oracle.apmaas.common.utility.StringUtil;

public class HttpHandler extends BaseInvocationHandler implements IHttpHandler {
	@Override
	public String[] generatePropagationContexts(InvocationInfo info) {
		PropagationInfo propInfo = new PropagationInfo();
		InvocationInfo inboundInvInfo = readFlowContext(info);

		// The inbound propagation info is read through an untyped reference and cast.
		PropagationInfo inboundPropInfo = (PropagationInfo) inboundInvInfo.propagationInfoRef;
		propInfo.serverId = inboundPropInfo.serverId;
		propInfo.globalStartId = inboundPropInfo.globalStartId;
		propInfo.requestTypeId = inboundPropInfo.requestTypeId;
		propInfo.tenantId = SingletonManager.getInstanceCache().tenantId;

		// always set up caller id
		propInfo.callerId = inboundInvInfo.operationId;
		propInfo.instanceGlobalSeedValue = inboundPropInfo.instanceGlobalSeedValue;
		propInfo.dyeConfig = inboundPropInfo.dyeConfig;
		// Runs only after the inbound global seed and dye settings have been copied onto propInfo.
		PropagationContextProcessor.setInstanceLocalSeedValue(propInfo);

		// The newly computed local seed is also kept on info as an override.
		info.instanceLocalSeedValueOverride = propInfo.instanceLocalSeedValue;
		// Placeholder remote values, kept unless the discovery below replaces them.
		info.deploymentName = "unknown-remote"; 
		info.deploymentFileName = "unknown-remote"; 
		info.additionalDeploymentInfo = "remote server " + AgentHelper.createServerName(info.targetHost, info.targetPort); 

		// Need to get a deployment name (the domain of the
		// remote endpoint)
		try {
			// get deployment name
			DeploymentHelper.doDiscovery(info);
		} catch (Exception e) {
			// A discovery failure is only logged; generation continues with the placeholders.
			s_logger.log(Level.WARNING, "Failed to process deployment discovery for: " + info, e);
		}

		// Calculate operation Id for the incoming/outgoing call, but don't register this
		// operation Id
		OperationHelper.computeOperationId(info, StringUtil.isNotEmpty(info.targetHost));

		// set the calleeId(will be a different value based on outbound/inbound)
		propInfo.setCalleeId(info.operationId);

		// set operationInvocationHandle
		propInfo.operationInvocationHandle = inboundPropInfo.operationInvocationHandle;

		// Flags are set after the callee id, which comes from the operation id computed for this
		// call.
		if (info.unknownOperationName) {
			propInfo.setUnknownCalleeId();
		}
		if (info.isAsynchronousCall) {
			propInfo.setCallIsAsynchronous();
		}

		// Index 0 holds the V1 serialization and index 1 the other form.
		String[] propContexts = new String[2];
		// set the new context ID
		propContexts[0] = PropagationContextProcessor.serializePropagationContextV1(propInfo);

		// set the new context ID
		propContexts[1] = PropagationContextProcessor.serializePropagationContext(propInfo);


		return propContexts;
	}
	
	@Override
	public String formatUrlPath(String path, EntryPoint entryPoint) {
	    // The PathFormat configuration is fetched on every call and cast to its interface.
	    IPathFormatConfiguration configuration = (IPathFormatConfiguration) SingletonManager.getConfigurationManager().getConfiguration(ConfigurationTypeEnum.PathFormat);
	    if (configuration != null) {
    	    // No second argument is passed; the entry point is given by name.
    	    return configuration.format(path, null, entryPoint.name());
	    }

	    // Without a PathFormat configuration the result is null, so callers must handle a missing
	    // formatted path.
	    return null;
	}
}
