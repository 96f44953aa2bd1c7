package oracle.apmaas.agent.probe.osb11g.system;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.context.BindingInfo;
import com.bea.wli.sb.service.Service;
import com.bea.wli.sb.service.ServiceCache;

/**
 * Helpers of the service bus handlers: contexts kept on host objects, the services' transport and
 * binding, and logging.
 */
public class OsbCommonUtils {
    /** Protocols whose calls another probe of the agent picks up on the same thread. */
    private static final List<String> SELF_SUPPORTED_PROTOCOLS = Arrays.asList("http", "https", "jms", "ejb", "jejb");

    /**
     * Contexts by host object. A host object is known by its identity, whatever its equals says,
     * and its contexts go when it does.
     */
    private static final Map<Key, Map<String, Object>> contexts = new HashMap<Key, Map<String, Object>>();
    /**
     * Keys whose host object has been collected land here, and the next setContext drops their
     * entries.
     */
    private static final ReferenceQueue<Object> released = new ReferenceQueue<Object>();

    private static final class Key extends WeakReference<Object> {
        private final int hash;

        Key(Object target, ReferenceQueue<Object> queue) {
            super(target, queue);
            // The hash is taken while the object is reachable, so a Key stays in its bucket after
            // its referent is collected.
            hash = System.identityHashCode(target);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            // A cleared key equals only itself, so a queued stale key removes exactly its own
            // entry. Live keys compare by identity.
            return other == this || other instanceof Key && get() != null && ((Key) other).get() == get();
        }
    }

    protected OsbCommonUtils() {
    }

    /**
     * @param weak contexts live as long as their host object (every caller passes true)
     * @return the context stored on the host object under the key, null when there is none
     */
    public static Object getContext(Object target, String key, boolean weak) {
        // A null target finds nothing, since a Key without a referent matches no other Key.
        synchronized (contexts) {
            // This lookup key has no queue, so it is never enqueued and never removes anything.
            Map<String, Object> values = contexts.get(new Key(target, null));
            return values == null ? null : values.get(key);
        }
    }

    /** Stores nothing on a null target, since no lookup could find it. */
    public static void setContext(Object target, String key, boolean weak, Object value) {
        if (target == null) {
            return;
        }
        synchronized (contexts) {
            // Purges the entries of collected host objects first, so the map does not keep growing
            // with dead keys.
            for (Object stale; (stale = released.poll()) != null;) {
                contexts.remove(stale);
            }
            Key entry = new Key(target, released);
            // For a known object the stored Key and map are kept and the new Key is dropped. If
            // that dropped Key is enqueued later, its removal matches nothing.
            if (!contexts.containsKey(entry)) {
                contexts.put(entry, new HashMap<String, Object>());
            }
            contexts.get(entry).put(key, value);
        }
    }

    public static void removeContext(Object target, String key, boolean weak) {
        synchronized (contexts) {
            Map<String, Object> values = contexts.get(new Key(target, null));
            if (values != null) {
                values.remove(key);
            }
        }
    }

    /** Logs the message under the name of the method that calls this one. */
    public static void logCallerInfo(Logger logger, Level level, String message, Throwable thrown) {
        if (logger.isLoggable(level)) {
            // Frame 0 is this method and frame 1 is the method that called it.
            StackTraceElement caller = new Throwable().getStackTrace()[1];
            logger.logp(level, caller.getClassName(), caller.getMethodName(), message, thrown);
        }
    }

    public static Service getService(Ref ref) {
        return ref == null ? null : ServiceCache.getInstance().get(ref);
    }

    /** @return the id of the service's transport, e.g. "http"; null for an unknown service */
    public static String getTransportProtocol(Ref ref) {
        Service service = getService(ref);
        return service == null ? null : service.getTransportProtocol();
    }

    /** @return the type of the service's request binding, null for an unknown service */
    public static BindingInfo.Type getBindingType(Ref ref) {
        Service service = getService(ref);
        // A service without binding info gives null rather than an exception.
        return service == null || service.getBindingInfo() == null ? null : service.getBindingInfo().getType();
    }

    public static boolean isSelfSupportedProtocol(String protocol) {
        // The match is case-sensitive, so "HTTP" in capitals is not found. A null protocol gives
        // false.
        return SELF_SUPPORTED_PROTOCOLS.contains(protocol);
    }

    public static boolean isSBProtocol(String protocol) {
        return "sb".equals(protocol);
    }
}
