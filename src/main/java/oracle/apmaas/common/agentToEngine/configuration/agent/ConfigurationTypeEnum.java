package oracle.apmaas.common.agentToEngine.configuration.agent;

/**
 * Types of configuration; each names the prefix of its keys in the configuration file.
 */
public enum ConfigurationTypeEnum {
    /**
     * Constant names are the key prefixes verbatim, so renaming one changes which keys it reads.
     */
    PathFormat, Servlet, BrowserAgent, AKKA
}
