/*
 * Handler for split-join flows. It reports SOAP 1.2 when the flow's WSDL binding type is "SOAP12".
 * When no flow info exists for the ref, it logs a warning and answers false. Both
 * propagation-context builders return null.
 */
package oracle.apmaas.agent.probe.osb12c.handlers;

import com.bea.alsb.flow.resources.flow.info.FlowInfo;
import com.bea.alsb.flow.resources.flow.info.FlowInfoFactory;
import com.bea.wli.config.Ref;
import com.bea.wli.config.component.NotFoundException;

import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.osb12c.system.OsbCommonUtils;

public class SplitJoinHandler extends OSBHandlerBase {
	@Override
	public boolean isSoap12(InvocationInfo info, Ref ref) {
		FlowInfo flowInfo;
		try {
			flowInfo = FlowInfoFactory.get(ref);
			// Any other binding type, such as a SOAP 1.1 binding, gives false, so the parser
			// matches the SOAP 1.1 envelope namespace.
			return ("SOAP12".equals(flowInfo.getWsdlBinding().getBindingType()));
		} catch (NotFoundException e) {
			OsbCommonUtils.logCallerInfo(logger, Level.WARNING, "Unexpected error ", e);
			return false;
		}
	}

	public InvocationInfo buildFlowContextFromPropagationContext(String propagationContext) {
		return null;
	}
	
	public InvocationInfo buildFlowContextFromPropagationContextV1(String propagationContext) {
		return null;
	}
	
}
