/*
 * Handler for pipelines. It decides SOAP 1.2 from the message in the "MessageContext" entry, and
 * answers false, meaning SOAP 1.1, when that entry is absent. Both propagation-context builders
 * return null.
 */
package oracle.apmaas.agent.probe.osb12c.handlers;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.context.Message;
import com.bea.wli.sb.context.MessageContext;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

public class PipelineHandler extends OSBHandlerBase {

	@Override
	public boolean isSoap12(InvocationInfo info, Ref ref) {
		MessageContext msgCtx = (MessageContext) info.get("MessageContext");
		if (msgCtx != null) {
			return ((Message) msgCtx.getMessage()).isSoap12();
		}
		return false;
	}

	public InvocationInfo buildFlowContextFromPropagationContext(String propagationContext) {
		return null;
	}

	public InvocationInfo buildFlowContextFromPropagationContextV1(String propagationContext) {
		return null;
	}
	
	
}
