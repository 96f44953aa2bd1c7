package oracle.apmaas.agent.probe.soa.system;

/**
 * What the SOA instrumentation calls on every SOA handler.
 */
public interface SoaHandlerUtils {

    /**
     * Maps equivalent spellings of a URI to one form.
     */
    String canonicalize(String uri);
}
