// Stand-in for the WebLogic Server class of that name (the host application server), which no
// registry serves: only what the agent's WebLogic extractor calls.
package weblogic.servlet.internal;

/**
 * A web module of a deployment.
 */
public class WebAppModule {
    private final String type;

    public WebAppModule(String type) {
        this.type = type;
    }

    /** @return the module's type, e.g. "war" */
    public String getType() {
        return type;
    }
}
