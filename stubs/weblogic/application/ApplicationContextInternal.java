// Stand-in for the WebLogic Server class of that name (the host application server), which no
// registry serves: only what the agent's WebLogic extractor calls.
package weblogic.application;

/**
 * The deployed application that a web module belongs to.
 */
public interface ApplicationContextInternal {

    /** @return the file the application was deployed from, e.g. "shop.ear" */
    String getApplicationFileName();
}
