package oracle.apmaas.agent.instrumentation.util;

/**
 * Facts about the host process that the start-up probes find out.
 */
public final class PropertiesUtil {

    /** Set once the Jetty start-up probe has run; read from other threads. */
    public static volatile boolean isJetty;

    /**
     * The class holds only static state, and this constructor keeps it from being created.
     */
    private PropertiesUtil() {
    }
}
