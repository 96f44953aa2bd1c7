package oracle.apmaas.agent.runtime.context;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationManager;
import oracle.apmaas.common.utility.container.ContainerInformation;

/**
 * The agent's process-wide objects.
 */
public final class SingletonManager {
    /** Names the class of the container information that a start-up probe registers. */
    public static final String CONTAINER_PROPERTY = "oracle.apmaas.container.ContainerInformation";

    private static final Logger s_logger = Trace.getLogger(Trace.FunctionalArea.ACTION);
    private static final ConfigurationManager configurationManager = new ConfigurationManager();
    private static InstanceCache instanceCache;
    private static ContainerInformation containerInfo;

    private SingletonManager() {
    }

    public static ConfigurationManager getConfigurationManager() {
        return configurationManager;
    }

    /** @return the instance cache, read again while the agent identity is not known */
    public static synchronized InstanceCache getInstanceCache() {
        // A new cache is made on every call until one holds an agent identity. From then on the
        // same cache is returned.
        if (instanceCache == null || instanceCache.agentIdentity == null) {
            instanceCache = new InstanceCache();
        }
        return instanceCache;
    }

    /**
     * @return the container information registered by a start-up probe, made at the first call
     *         after the registration and kept; null before
     */
    public static synchronized ContainerInformation getContainerInfo() {
        String className = System.getProperty(CONTAINER_PROPERTY);
        // The property is read on each call, so a registration made after start-up is still seen.
        // A failed attempt leaves the field null and is retried at the next call.
        if (containerInfo == null && className != null) {
            try {
                // The named class needs a public no-argument constructor. Any failure, including a
                // class that is not a ContainerInformation, is logged and gives null.
                containerInfo = (ContainerInformation) Class.forName(className).newInstance();
            } catch (Exception e) {
                s_logger.log(Level.WARNING, "Cannot make the container information " + className, e);
            }
        }
        return containerInfo;
    }

    public static boolean isAgentInitialized() {
        return getInstanceCache().agentIdentity != null;
    }
}
