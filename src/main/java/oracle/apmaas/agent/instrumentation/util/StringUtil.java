package oracle.apmaas.agent.instrumentation.util;

/**
 * String helpers of the instrumentation side.
 */
public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        // Delegates to the common utility so both sides judge emptiness alike.
        return oracle.apmaas.common.utility.StringUtil.isEmpty(value);
    }
}
