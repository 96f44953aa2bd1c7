package oracle.apmaas.agent.runtime.context;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.common.agentToEngine.base.ObjectId;

/**
 * The agent instance's identity, which the engine hands out when the agent registers; here it is
 * read from system properties. An identity that is not set, or not a number, is null.
 */
public class InstanceCache {
    public String tenantId = GlobalDefinitions.getProperty("oracle.apmaas.agent.tenant", null);
    public ObjectId agentIdentity = key("oracle.apmaas.agent.id");
    public ObjectId agentVersionKey = key("oracle.apmaas.agent.versionKey");

    private static ObjectId key(String property) {
        try {
            // An unset property reaches parseLong as null, which throws NumberFormatException, so
            // it gives null just like "12a". Blanks are not trimmed here, so " 42" also gives
            // null.
            return new ObjectId(Long.parseLong(GlobalDefinitions.getProperty(property, null)));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
