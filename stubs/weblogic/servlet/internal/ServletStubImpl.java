// Stand-in for the WebLogic Server class of that name (the host application server), which no
// registry serves: only what the agent's WebLogic extractor calls.
package weblogic.servlet.internal;

import javax.servlet.ServletContext;

/**
 * The container's handle on one servlet of a web application.
 */
public class ServletStubImpl {
    private final String className;
    private final ServletContext context;

    public ServletStubImpl(String className, ServletContext context) {
        this.className = className;
        this.context = context;
    }

    public String getClassName() {
        return className;
    }

    public ServletContext getContext() {
        return context;
    }
}
