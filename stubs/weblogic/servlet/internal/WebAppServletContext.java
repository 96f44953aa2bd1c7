// Stand-in for the WebLogic Server class of that name (the host application server), which no
// registry serves: only what the agent's WebLogic extractor calls.
package weblogic.servlet.internal;

import weblogic.application.ApplicationContextInternal;

/**
 * The context of a web application: its application and module.
 */
public class WebAppServletContext {
    private final String applicationName;
    private final ApplicationContextInternal applicationContext;
    private final WebAppModule webAppModule;

    public WebAppServletContext(String applicationName, ApplicationContextInternal applicationContext,
            WebAppModule webAppModule) {
        this.applicationName = applicationName;
        this.applicationContext = applicationContext;
        this.webAppModule = webAppModule;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public ApplicationContextInternal getApplicationContext() {
        return applicationContext;
    }

    public WebAppModule getWebAppModule() {
        return webAppModule;
    }
}
