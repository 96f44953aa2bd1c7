package oracle.apmaas.agent.probe.osb11g.system;

/**
 * Type of the service bus handlers, by which the instrumentation knows them.
 */
public interface IOsbHandlerBase {
}
