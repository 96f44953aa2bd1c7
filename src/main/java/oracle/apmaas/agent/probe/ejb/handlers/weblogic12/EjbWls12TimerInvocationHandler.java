package oracle.apmaas.agent.probe.ejb.handlers.weblogic12;

import oracle.apmaas.agent.probe.ejb.handlers.weblogic.EjbWlsInvocationHandler;

/**
 * 
 * Handler implementation for WLS12 EJB Timer invocation
 * 
 */
public class EjbWls12TimerInvocationHandler extends EjbWlsInvocationHandler {

}
