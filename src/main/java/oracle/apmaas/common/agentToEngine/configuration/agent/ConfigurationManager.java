package oracle.apmaas.common.agentToEngine.configuration.agent;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.common.agentToEngine.configuration.agent.servlet.BrowserAgentConfiguration;
import oracle.apmaas.common.agentToEngine.configuration.agent.servlet.PathFormatConfiguration;
import oracle.apmaas.common.agentToEngine.configuration.agent.servlet.ServletConfiguration;

/**
 * Holds the configurations that the agent's engine sends, read here from the properties file named
 * by the system property {@value #FILE_PROPERTY}. A key starts with the name of its
 * {@link ConfigurationTypeEnum}. The file is read again when its path or modification time
 * changes, so new settings apply without a restart.
 */
public class ConfigurationManager {
    public static final String FILE_PROPERTY = "oracle.apmaas.agent.configuration";

    private static final Logger s_logger = Trace.getLogger(Trace.FunctionalArea.ACTION);

    private String loadedPath;
    private long loadedModified;
    private Properties settings;
    private final Map<ConfigurationTypeEnum, Object> configurations =
            new EnumMap<ConfigurationTypeEnum, Object>(ConfigurationTypeEnum.class);

    /**
     * @return the configuration of that type, or null when the file has none
     */
    public synchronized Object getConfiguration(ConfigurationTypeEnum type) {
        // Every call checks the file's path and time under the lock, so a changed file applies at
        // the next lookup.
        reload();
        // containsKey rather than a null test, so a missing configuration is cached as null too
        // and is not rebuilt until the next reload.
        if (!configurations.containsKey(type)) {
            configurations.put(type, build(type));
        }
        return configurations.get(type);
    }

    private Object build(ConfigurationTypeEnum type) {
        // settings is null when the property is unset, the file is absent or the read failed.
        if (settings == null || !hasKeys(type)) {
            return null;
        }
        switch (type) {
        case PathFormat:
            return new PathFormatConfiguration(settings);
        case BrowserAgent:
            return new BrowserAgentConfiguration(settings);
        default:
            // Servlet and AKKA share this class, each reading its own key prefix.
            return new ServletConfiguration(settings, type.name() + ".");
        }
    }

    private boolean hasKeys(ConfigurationTypeEnum type) {
        for (String key : settings.stringPropertyNames()) {
            if (key.startsWith(type.name() + ".")) {
                return true;
            }
        }
        return false;
    }

    private void reload() {
        String path = System.getProperty(FILE_PROPERTY);
        // File.lastModified gives 0 for a missing file.
        long modified = path == null ? 0 : new File(path).lastModified();
        // The ternary binds last. With no property, the only check is that none was loaded before;
        // with one, both path and time must match.
        if (path == null ? loadedPath == null : path.equals(loadedPath) && modified == loadedModified) {
            return;
        }
        loadedPath = path;
        loadedModified = modified;
        // The cache is cleared before reading, so a failed read also drops the old configurations,
        // and they rebuild as null.
        configurations.clear();
        settings = null;
        // A missing file is remembered with time 0. Once it appears, its time differs and it is
        // read.
        if (path == null || modified == 0) {
            return;
        }
        Properties read = new Properties();
        try (InputStream in = new FileInputStream(path)) {
            read.load(in);
            // settings is set only after a full load, so a failed read never leaves half the keys
            // in place.
            settings = read;
        } catch (IOException e) {
            s_logger.log(Level.WARNING, "Cannot read the agent configuration " + path, e);
        }
    }

    /**
     * @return the comma separated entries of a setting, trimmed, empty ones left out; an empty list
     *         when the setting is missing
     */
    public static List<String> getList(Properties settings, String key) {
        return split(settings.getProperty(key, ""));
    }

    /**
     * @return the comma separated entries of the text, trimmed, empty ones left out
     */
    public static List<String> split(String value) {
        List<String> list = new ArrayList<String>();
        // The value must not be null. For example, " a, ,b," gives [a, b].
        for (String entry : value.split(",")) {
            if (!entry.trim().isEmpty()) {
                list.add(entry.trim());
            }
        }
        return list;
    }

    /**
     * @return the "from=>to" entries of a list setting as {from, to} pairs
     */
    public static List<String[]> getPairs(Properties settings, String key) {
        List<String[]> pairs = new ArrayList<String[]>();
        for (String entry : getList(settings, key)) {
            // The split is at the first "=>", so "a=>b=>c" gives {"a", "b=>c"}. Entries are split
            // on commas first, so neither side can hold a comma: a regex such as "x{1,3}" is cut
            // in two.
            int arrow = entry.indexOf("=>");
            if (arrow < 0) {
                s_logger.warning("Not a from=>to pair in " + key + ": " + entry);
                continue;
            }
            pairs.add(new String[] {entry.substring(0, arrow).trim(), entry.substring(arrow + 2).trim()});
        }
        return pairs;
    }

    /**
     * @return the "regex=>replacement" entries of a list setting, in their order
     */
    public static Map<Pattern, String> getRules(Properties settings, String key) {
        Map<Pattern, String> rules = new LinkedHashMap<Pattern, String>();
        for (String[] rule : getPairs(settings, key)) {
            // A bad regex throws PatternSyntaxException out of the configuration build. Pattern
            // keeps identity equality, so a regex listed twice gives two rules, both kept in
            // order.
            rules.put(Pattern.compile(rule[0]), rule[1]);
        }
        return rules;
    }
}
