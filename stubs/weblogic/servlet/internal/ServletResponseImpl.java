// Stand-in for the WebLogic Server class of that name (the host application server), which no
// registry serves: only what the agent's WebLogic extractor calls.
package weblogic.servlet.internal;

import javax.servlet.http.HttpServletResponse;

/**
 * The container's own response, beneath any wrappers an application puts around it.
 */
public abstract class ServletResponseImpl implements HttpServletResponse {
}
