/*
 * Turns the settings under one prefix into exclusion lists, compiled URL patterns, ordered mapping
 * and replacement rules, ADF option and parameter keys, and header groups, all fixed at
 * construction. isExcluded answers the context-root, framework and class filters; getConfiguration
 * ignores its arguments and hands back this same object, so every request is checked and named by
 * one scope.
 */
package oracle.apmaas.common.agentToEngine.configuration.agent.servlet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationManager;

/**
 * A servlet-style configuration read from the settings under one prefix ("Servlet.", "AKKA.",
 * "BrowserAgent."). It has a single scope, so it is its own scope configuration.
 */
public class ServletConfiguration implements IServletConfiguration, IScopeConfiguration {
    private final List<String> excludedContextRoots;
    private final List<String> excludedFrameworks;
    private final List<String> excludedClasses;
    private final List<String> excludedExtensions;
    private final List<Pattern> excludedPatterns = new ArrayList<Pattern>();
    private final Map<Pattern, String> patternMappings;
    private final Map<Pattern, String> patternReplacements;
    private final List<String> adfOptions;
    private final List<String> partitionByParameter;
    /**
     * Filled from "headerGroups": groups split on ";" and names on ",", with empty groups dropped.
     */
    private final List<List<String>> headerGroups = new ArrayList<List<String>>();

    public ServletConfiguration(Properties settings, String prefix) {
        excludedContextRoots = ConfigurationManager.getList(settings, prefix + "excludedContextRoots");
        excludedFrameworks = ConfigurationManager.getList(settings, prefix + "excludedFrameworks");
        excludedClasses = ConfigurationManager.getList(settings, prefix + "excludedClasses");
        excludedExtensions = ConfigurationManager.getList(settings, prefix + "excludedExtensions");
        for (String pattern : ConfigurationManager.getList(settings, prefix + "excludedPatterns")) {
            excludedPatterns.add(Pattern.compile(pattern));
        }
        patternMappings = ConfigurationManager.getRules(settings, prefix + "patternMappings");
        patternReplacements = ConfigurationManager.getRules(settings, prefix + "patternReplacements");
        adfOptions = ConfigurationManager.getList(settings, prefix + "adfOptions");
        partitionByParameter = ConfigurationManager.getList(settings, prefix + "partitionByParameter");
        // "a,b;;c" gives [[a,b],[c]]; a missing setting splits to one empty group, which is
        // dropped, leaving no groups.
        for (String group : settings.getProperty(prefix + "headerGroups", "").split(";")) {
            List<String> names = ConfigurationManager.split(group);
            if (!names.isEmpty()) {
                headerGroups.add(names);
            }
        }
    }

    @Override
    public boolean isExcluded(String contextRoot, String framework, String className) {
        // Exact matches only; getList never yields a null entry, so a null root or framework is
        // never excluded here.
        if (excludedContextRoots.contains(contextRoot) || excludedFrameworks.contains(framework)) {
            return true;
        }
        for (String excluded : excludedClasses) {
            // && binds tighter than ||; "com.x.*" keeps its dot, so it covers "com.x.A" and
            // "com.x.sub.B" but not "com.xy.A".
            if (excluded.equals(className) || excluded.endsWith(".*") && className != null
                    && className.startsWith(excluded.substring(0, excluded.length() - 1))) {
                return true;
            }
        }
        return false;
    }

    @Override
    public IScopeConfiguration getConfiguration(String urlPath, String framework, String contextRoot) {
        return this;
    }

    @Override
    public boolean excludeExtension(String urlPath) {
        // With no '/' the whole path is the segment; "/a/b.tar.GZ" yields segment "b.tar.GZ" and
        // extension "gz", compared ignoring case.
        String segment = urlPath.substring(urlPath.lastIndexOf('/') + 1);
        int dot = segment.lastIndexOf('.');
        // A trailing dot gives an empty extension, which never matches, since getList drops empty
        // entries.
        if (dot < 0) {
            return false;
        }
        String extension = segment.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (String excluded : excludedExtensions) {
            if (excluded.toLowerCase(Locale.ROOT).equals(extension)) {
                return true;
            }
        }
        return false;
    }

    private static String url(String urlPath, String queryString) {
        // A null or empty query yields the path alone, so "/a" with "" is tested as "/a", not
        // "/a?".
        return queryString == null || queryString.isEmpty() ? urlPath : urlPath + "?" + queryString;
    }

    @Override
    public boolean patternMatch(String urlPath, String queryString) {
        String url = url(urlPath, queryString);
        for (Pattern pattern : excludedPatterns) {
            // The whole URL must match, so pattern "/admin" does not exclude "/admin/x" unless
            // written "/admin.*".
            if (pattern.matcher(url).matches()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String patternMapping(String urlPath, String queryString) {
        String url = url(urlPath, queryString);
        for (Map.Entry<Pattern, String> mapping : patternMappings.entrySet()) {
            Matcher matcher = mapping.getKey().matcher(url);
            // Mappings are tried in configured order and the first full match wins.
            if (matcher.matches()) {
                // the match covers the whole URL, so the replacement alone is the name, with its
                // group references filled in
                StringBuffer name = new StringBuffer();
                // "/order/([0-9]+)=>Order $1" on "/order/7" yields "Order 7".
                matcher.appendReplacement(name, mapping.getValue());
                return name.toString();
            }
        }
        return null;
    }

    @Override
    public String patternReplacement(String operationName) {
        for (Map.Entry<Pattern, String> replacement : patternReplacements.entrySet()) {
            // Rules run in order, each on the previous output, so a later rule sees what earlier
            // ones produced.
            operationName = replacement.getKey().matcher(operationName).replaceAll(replacement.getValue());
        }
        return operationName;
    }

    @Override
    public boolean isAdfOptionsActive() {
        return !adfOptions.isEmpty();
    }

    @Override
    public String applyAdfOptions(Map userActivity, String operationName) {
        // A null activity map leaves the name unchanged.
        if (userActivity == null) {
            return operationName;
        }
        StringBuilder name = new StringBuilder(operationName);
        for (String key : adfOptions) {
            Object value = userActivity.get(key);
            // Only String values are appended; absent keys or other types are skipped, so option
            // "view" with {view=home} turns "Op" into "Op [view=home]".
            if (value instanceof String) {
                name.append(" [").append(key).append('=').append(value).append(']');
            }
        }
        return name.toString();
    }

    @Override
    public boolean isPartitionByParameterActive() {
        return !partitionByParameter.isEmpty();
    }

    @Override
    public String partitionByParameter(Map parameters, String operationName) {
        if (parameters == null) {
            return operationName;
        }
        StringBuilder name = new StringBuilder(operationName);
        for (String parameter : partitionByParameter) {
            Object value = parameters.get(parameter);
            // One value is shown bare, several as a list: {id=["3"]} gives "Op [id=3]",
            // {id=["3","4"]} gives "Op [id=[3, 4]]", and an empty array gives "Op [id=[]]".
            if (value instanceof Object[]) {
                Object[] values = (Object[]) value;
                value = values.length == 1 ? values[0] : Arrays.toString(values);
            }
            if (value != null) {
                name.append(" [").append(parameter).append('=').append(value).append(']');
            }
        }
        return name.toString();
    }

    @Override
    public List<List<String>> getHeaderGroups() {
        // Hands out the list this object holds, not a copy.
        return headerGroups;
    }
}
