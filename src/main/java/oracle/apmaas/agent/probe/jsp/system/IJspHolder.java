package oracle.apmaas.agent.probe.jsp.system;

import java.util.Map;
import java.util.Set;

/**
 * What the JSP instrumentation asks when it injects the browser agent into a page.
 */
public interface IJspHolder {

    String getAgentId();

    String getAgentVersionKey();

    String getCollectorUrl();

    /**
     * True keeps the browser agent out of this page. The headers are passed by name.
     */
    boolean isExcluded(String contextRoot, String urlPath, String queryString, String className,
            Map<String, String> headers);

    Set<String> getDefinedHeaders();

    String getBaseAddress();

    boolean isAgentInitialized();
}
