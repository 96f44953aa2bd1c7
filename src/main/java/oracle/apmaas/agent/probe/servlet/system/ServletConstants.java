/*
 * Holds the servlet probe's logger, named oracle.apmaas.agent.handler.servlet, so its level can be
 * set apart.
 */
package oracle.apmaas.agent.probe.servlet.system;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;

/**
 * Constants of the servlet probe.
 */
public interface ServletConstants {
    Logger LOGGER = Trace.getLogger(Trace.FunctionalArea.HANDLER, Trace.Technology.SERVLET);
}
