package oracle.apmaas.agent.probe.spring.handler;

import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;

/**
 * A flow handler for Spring.
 **/
public class SpringHandler extends BaseInvocationHandler {
}
