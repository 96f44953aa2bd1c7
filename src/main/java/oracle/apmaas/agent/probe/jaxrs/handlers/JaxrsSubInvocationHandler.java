/*
 * JAX-RS sub-invocation handler that relies on the base handler and adds no flow-context cleanup
 * of its own.
 */
package oracle.apmaas.agent.probe.jaxrs.handlers;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;

public class JaxrsSubInvocationHandler extends BaseInvocationHandler {

    @Override
    protected void innerClearFlowContext(InvocationInfo info) {
        
    }
}
