// Stand-in for the WebLogic Server class of that name (the host application server), which no
// registry serves: only what the agent's WebLogic extractor uses.
package weblogic.servlet.jsp;

/**
 * Thrown when a requested JSP file does not exist.
 */
public class JspFileNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public JspFileNotFoundException(String message) {
        super(message);
    }
}
