package oracle.apmaas.agent.probe.ejb.handlers.weblogic;

import oracle.apmaas.agent.probe.ejb.handlers.EjbInvocationHandler;
import oracle.apmaas.agent.probe.ejb.system.weblogic.EjbWlsConstants;

/**
 * 
 * Handler implementation for EJB invocation
 * 
 */
public class EjbWlsInvocationHandler extends EjbInvocationHandler implements EjbWlsConstants {

}
