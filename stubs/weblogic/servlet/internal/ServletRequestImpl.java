// Stand-in for the WebLogic Server class of that name (the host application server), which no
// registry serves: only what the agent's WebLogic extractor calls.
package weblogic.servlet.internal;

import javax.servlet.http.HttpServletRequest;

/**
 * The container's own request, beneath any wrappers an application puts around it.
 */
public abstract class ServletRequestImpl implements HttpServletRequest {

    public abstract WebAppServletContext getContext();

    /** @return the servlet that serves the request */
    public abstract ServletStubImpl getServletStub();
}
