package oracle.apmaas.common.agentToEngine.configuration.agent.servlet;

/**
 * Rewrites URL paths, per entry point, before they name an operation.
 */
public interface IPathFormatConfiguration {

    /**
     * @param path URL path
     * @param unused not read
     * @param entryPoint name of the entry point whose rules apply
     * @return the path after the entry point's rules, unchanged when it has none
     */
    String format(String path, String unused, String entryPoint);
}
