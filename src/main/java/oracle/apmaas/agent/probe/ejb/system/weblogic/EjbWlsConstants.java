package oracle.apmaas.agent.probe.ejb.system.weblogic;

import oracle.apmaas.agent.probe.ejb.system.EjbConstants;

/**
 * Constants of the EJB probe for WebLogic.
 */
public interface EjbWlsConstants extends EjbConstants {
}
