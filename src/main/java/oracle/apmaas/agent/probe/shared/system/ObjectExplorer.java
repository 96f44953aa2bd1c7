package oracle.apmaas.agent.probe.shared.system;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;

/**
 * Calls methods of a container object by reflection, for classes that the probe cannot link
 * against. The resolved method is kept per {@link EnumMethodKey}, so it is looked up once.
 */
public class ObjectExplorer {

    /** The methods called through an explorer. */
    public enum EnumMethodKey {
        javax_servlet_http_HttpServletResponse_getStatus,
        org_apache_coyote_Response_getStatus,
        org_apache_catalina_connector_RequestFacade__getRealPath,
        com_ibm_ws_webcontainer_srt_SRTServletRequest__getRealPath,
        com_ibm_ws_webcontainer_srt_SRTServletResponse__getStatusCode
    }

    private static final Logger logger = Trace.getLogger(Trace.FunctionalArea.ACTION);
    /**
     * Shared by all explorers and keyed only by EnumMethodKey, so one key must always name the
     * same method of the same class.
     */
    private static final Map<EnumMethodKey, Method> methods = new ConcurrentHashMap<EnumMethodKey, Method>();

    private final Object target;

    public ObjectExplorer(Object target) {
        this.target = target;
    }

    /** @return true when the object is exactly of that class */
    public boolean verifyClassName(String className) {
        // Only the exact class name matches; a subclass or proxy does not.
        return target != null && target.getClass().getName().equals(className);
    }

    public String invokeMethodToString(String methodName, Object[] args, Class<?>[] types, EnumMethodKey key) {
        Object result = invoke(methodName, null, null, args, types, key);
        return result instanceof String ? (String) result : null;
    }

    public Integer invokeMethodToInteger(String methodName, Object[] args, Class<?>[] types, EnumMethodKey key) {
        return invokeMethodToInteger(methodName, null, null, args, types, key);
    }

    /**
     * Calls the method as the class {@code className}, loaded through {@code loader}, declares it.
     */
    public Integer invokeMethodToInteger(String methodName, String className, ClassLoader loader, Object[] args,
            Class<?>[] types, EnumMethodKey key) {
        Object result = invoke(methodName, className, loader, args, types, key);
        // A result of any other type, such as a Long, also gives null.
        return result instanceof Integer ? (Integer) result : null;
    }

    /**
     * @return what the method returns, null when any step fails
     */
    private Object invoke(String methodName, String className, ClassLoader loader, Object[] args, Class<?>[] types,
            EnumMethodKey key) {
        try {
            Method method = methods.get(key);
            if (method == null) {
                // Types are taken from the arguments' runtime classes, so a primitive or supertype
                // parameter is not found that way; pass types for those. A null argument fails and
                // gives null.
                if (types == null && args != null) {
                    types = new Class<?>[args.length];
                    for (int i = 0; i < args.length; i++) {
                        types[i] = args[i].getClass();
                    }
                }
                // The named class is loaded through the given loader without running its static
                // initializers.
                Class<?> type = className == null ? target.getClass() : Class.forName(className, false, loader);
                method = type.getMethod(methodName, types);
                // Two threads may resolve one key at once; the later put only replaces an equal
                // method.
                methods.put(key, method);
            }
            // A null args array calls a method that takes no parameters.
            return method.invoke(target, args);
        } catch (Exception e) {
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Failed to call " + methodName + " on " + target, e);
            }
            return null;
        }
    }
}
