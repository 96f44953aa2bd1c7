package oracle.apmaas.agent.runtime.helper;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.agentToEngine.base.ObjectId;

/**
 * Facts about this agent and the servers it talks to.
 */
public final class AgentHelper {

    private AgentHelper() {
    }

    /** @return "host:port", or the host alone when there is no port */
    public static String createServerName(String host, int port) {
        // Any negative port means none. Port 0 is still appended: ("db", 1521) gives "db:1521",
        // ("db", 0) gives "db:0", ("db", -1) gives "db".
        return port < 0 ? host : host + ":" + port;
    }

    public static ObjectId getAgentIdentity() {
        return SingletonManager.getInstanceCache().agentIdentity;
    }

    public static String getCollectorUrl(String defaultUrl) {
        return GlobalDefinitions.getProperty("oracle.apmaas.agent.collectorUrl", defaultUrl);
    }
}
