package oracle.apmaas.agent.runtime.helper;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.utility.StringUtil;

/**
 * Names operations with ids that every agent computes alike, so caller and callee agree on them.
 */
public final class OperationHelper {

    private OperationHelper() {
    }

    /**
     * Sets {@code info.operationId} from the deployment and operation names and, for a remote
     * operation, its target host and port. An empty operation name is marked unknown.
     */
    public static void computeOperationId(InvocationInfo info, boolean remote) {
        // This only sets the flag; the empty or null name is still hashed into the key as it is.
        if (StringUtil.isEmpty(info.operationName)) {
            info.unknownOperationName = true;
        }
        // String concatenation turns a null name into "null", so a null name and the literal name
        // "null" get the same id. Only the top 64 bits of the MD5-based UUID are kept.
        String key = info.deploymentName + "|" + info.operationName;
        if (remote) {
            // For example: "shop|checkout|db:1521".
            key += "|" + info.targetHost + ":" + info.targetPort;
        }
        // a name-based UUID is a hash that stays the same across processes and agents
        info.operationId = new ObjectId(
                UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).getMostSignificantBits());
    }
}
