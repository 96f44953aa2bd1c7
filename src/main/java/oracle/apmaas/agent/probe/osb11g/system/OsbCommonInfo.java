package oracle.apmaas.agent.probe.osb11g.system;

/**
 * State that the service bus instrumentation shares with the handlers.
 */
public interface OsbCommonInfo {

    /** Set by the instrumentation when the call on this thread is a publish (fire and forget). */
    ThreadLocal<Boolean> isPublish = new ThreadLocal<Boolean>();
}
