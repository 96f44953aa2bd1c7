package oracle.apmaas.common.agentToEngine.configuration.agent.servlet;

import java.util.List;
import java.util.Map;

/**
 * Filters and naming rules for the requests of one scope. A URL pattern is tested against the whole
 * of the URL path, or of path + "?" + query string when there is a query string.
 */
public interface IScopeConfiguration {

    /** @return true when the extension of the path's last segment is excluded */
    boolean excludeExtension(String urlPath);

    /** @return true when the URL matches an excluded pattern */
    boolean patternMatch(String urlPath, String queryString);

    /** @return the name of the first mapping whose pattern matches the URL, null when none does */
    String patternMapping(String urlPath, String queryString);

    /** @return the operation name after the replacement rules */
    String patternReplacement(String operationName);

    /**
     * In ServletConfiguration, false means applyAdfOptions returns the name unchanged.
     */
    boolean isAdfOptionsActive();

    /** @return the name with " [key=value]" for each ADF option that the user activity holds */
    String applyAdfOptions(Map userActivity, String operationName);

    /**
     * In ServletConfiguration, false means partitionByParameter returns the name unchanged.
     */
    boolean isPartitionByParameterActive();

    /** @return the name with " [name=value]" for each partitioning parameter of the request */
    String partitionByParameter(Map parameters, String operationName);

    /** @return the groups of header names that partition the operation, never null */
    List<List<String>> getHeaderGroups();
}
