/*
 * Gives EJB invocation handlers a shared base on BaseInvocationHandler, adding EjbConstants and
 * one static logger for EJB handler tracing.
 */
package oracle.apmaas.agent.probe.ejb.handlers;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.probe.ejb.system.EjbConstants;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;

public class EjbInvocationHandler extends BaseInvocationHandler implements EjbConstants {
    protected static final Logger s_logger = Trace.getLogger(Trace.FunctionalArea.HANDLER,
            Trace.Technology.EJB);
}
