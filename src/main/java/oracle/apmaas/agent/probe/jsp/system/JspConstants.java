package oracle.apmaas.agent.probe.jsp.system;

/**
 * Constants of the JSP probe.
 */
public interface JspConstants {
}
