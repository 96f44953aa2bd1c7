package oracle.apmaas.agent.probe.akka.system;

import oracle.apmaas.agent.probe.servlet.system.IServletHandler;

/**
 * What the Akka HTTP instrumentation calls on its handler for each request.
 */
public interface IAkkaHttpHandler extends IServletHandler {
}
