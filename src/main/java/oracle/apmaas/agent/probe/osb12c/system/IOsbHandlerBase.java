package oracle.apmaas.agent.probe.osb12c.system;

/**
 * Type of the second generation service bus handlers, by which the instrumentation knows them.
 */
public interface IOsbHandlerBase extends oracle.apmaas.agent.probe.osb11g.system.IOsbHandlerBase {
}
