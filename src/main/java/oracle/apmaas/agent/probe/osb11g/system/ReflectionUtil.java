package oracle.apmaas.agent.probe.osb11g.system;

import java.lang.reflect.Method;

/**
 * Calls methods of host objects that the probe cannot link against.
 */
public final class ReflectionUtil {

    private ReflectionUtil() {
    }

    /**
     * @return what the public method without parameters returns, null when the call fails
     */
    public static Object invokeMethod(Object target, String methodName) {
        try {
            // getMethod finds only public methods, inherited ones included. A null target throws
            // here, which also ends in null.
            Method method = target.getClass().getMethod(methodName);
            return method.invoke(target);
        } catch (Exception e) {
            return null;
        }
    }
}
