/*
 * Groups path-format rules by entry point: every "PathFormat.X" key becomes the ordered
 * regex=>replacement rules of entry point X, and format runs them one after another, each on the
 * previous result.
 */
package oracle.apmaas.common.agentToEngine.configuration.agent.servlet;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Pattern;

import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationManager;

/**
 * The {@code PathFormat.<ENTRY_POINT>} settings: a list of {@code regex=>replacement} rules that are
 * applied in order.
 */
public class PathFormatConfiguration implements IPathFormatConfiguration {
    private static final String PREFIX = "PathFormat.";

    private final Map<String, Map<Pattern, String>> rules = new HashMap<String, Map<Pattern, String>>();

    public PathFormatConfiguration(Properties settings) {
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith(PREFIX)) {
                // Key "PathFormat.servlet" stores its rules under "servlet"; property keys are
                // unique, so an entry point gets one rule list.
                rules.put(key.substring(PREFIX.length()), ConfigurationManager.getRules(settings, key));
            }
        }
    }

    @Override
    public String format(String path, String unused, String entryPoint) {
        Map<Pattern, String> entryPointRules = rules.get(entryPoint);
        if (entryPointRules != null) {
            for (Map.Entry<Pattern, String> rule : entryPointRules.entrySet()) {
                // Each rule rewrites every match; rules "/[0-9]+=>/ID" then "ID=>N" turn "/a/12"
                // into "/a/ID", then "/a/N".
                path = rule.getKey().matcher(path).replaceAll(rule.getValue());
            }
        }
        return path;
    }
}
