package oracle.apmaas.agent.probe.ejb.system;

/**
 * Constants of the EJB probe.
 */
public interface EjbConstants {
}
