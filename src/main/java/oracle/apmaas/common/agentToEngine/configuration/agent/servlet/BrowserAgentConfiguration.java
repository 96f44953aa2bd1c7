/*
 * Builds the browser-agent settings from the servlet rules under the "BrowserAgent." prefix, then
 * adds header rules from the "BrowserAgent.requestHeaders" pairs, each header name mapped to a
 * compiled regex. A request is excluded as soon as any defined header is absent or fails its
 * pattern; with no header rules, headers exclude nothing.
 */
package oracle.apmaas.common.agentToEngine.configuration.agent.servlet;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationManager;

/**
 * The "BrowserAgent." settings: the servlet rules plus {@code requestHeaders}, a list of
 * {@code name=>regex} that a request's headers must match.
 */
public class BrowserAgentConfiguration extends ServletConfiguration implements IBrowserAgentConfiguration {
    private final Map<String, Pattern> requestHeaders = new LinkedHashMap<String, Pattern>();

    public BrowserAgentConfiguration(Properties settings) {
        super(settings, "BrowserAgent.");
        for (String[] header : ConfigurationManager.getPairs(settings, "BrowserAgent.requestHeaders")) {
            requestHeaders.put(header[0], Pattern.compile(header[1]));
        }
    }

    @Override
    public boolean isExcludedByRequestHeaders(Map<String, String> headers) {
        for (Map.Entry<String, Pattern> header : requestHeaders.entrySet()) {
            String value = headers.get(header.getKey());
            // A missing header counts like a mismatch, and matches() needs the whole value:
            // pattern "abc" rejects "xabc".
            if (value == null || !header.getValue().matcher(value).matches()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public Set<String> getDefinedHeaders() {
        // The keys come in configured order, as the map is linked.
        return requestHeaders.keySet();
    }
}
