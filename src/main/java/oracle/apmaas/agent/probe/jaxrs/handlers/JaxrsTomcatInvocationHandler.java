/*
 * JAX-RS handler for Tomcat that keeps the base handler's behavior and adds nothing when a flow
 * context is cleared.
 */
package oracle.apmaas.agent.probe.jaxrs.handlers;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;

public class JaxrsTomcatInvocationHandler extends BaseInvocationHandler {

    @Override
    protected void innerClearFlowContext(InvocationInfo info) {
        // no custom handling
    }

}
