package oracle.apmaas.agent.instrumentation;

/**
 * The agent's settings, read from system properties on every call so a changed property applies at
 * once. A value that does not parse gives the default.
 */
public final class GlobalDefinitions {

    private GlobalDefinitions() {
    }

    public static String getProperty(String name, String defaultValue) {
        return System.getProperty(name, defaultValue);
    }

    public static long getLong(String name, long defaultValue) {
        String value = System.getProperty(name);
        try {
            // Surrounding blanks are trimmed, so " 42 " reads as 42. An unset property gives the
            // default without any attempt to parse it.
            return value == null ? defaultValue : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static boolean getBoolean(String name, boolean defaultValue) {
        String value = System.getProperty(name);
        // Only true or false count, in any case. Values such as "yes", "1" or an empty string give
        // the default.
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        return defaultValue;
    }
}
