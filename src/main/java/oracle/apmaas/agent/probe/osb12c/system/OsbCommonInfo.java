package oracle.apmaas.agent.probe.osb12c.system;

/**
 * State that the service bus instrumentation shares with the handlers; as in the first generation.
 */
public interface OsbCommonInfo extends oracle.apmaas.agent.probe.osb11g.system.OsbCommonInfo {
}
