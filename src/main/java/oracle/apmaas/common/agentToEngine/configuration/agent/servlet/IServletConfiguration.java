package oracle.apmaas.common.agentToEngine.configuration.agent.servlet;

/**
 * Which web requests are traced and how they are named (Servlet, AKKA and BrowserAgent
 * configurations).
 */
public interface IServletConfiguration {

    /**
     * @return true when the context root, the framework or the class (or its package) is excluded
     */
    boolean isExcluded(String contextRoot, String framework, String className);

    /**
     * @return the scope configuration that applies to the request
     */
    IScopeConfiguration getConfiguration(String urlPath, String framework, String contextRoot);
}
